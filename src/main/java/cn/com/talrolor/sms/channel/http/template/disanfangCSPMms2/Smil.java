/*
 * Wraps the filled-in SMIL bytes as a part with the application/smil type and a fixed content ID
 * that includes its leading quotation mark; no content location is set.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

/**
 * Smil
 */
public class Smil extends Entry {
    private static final byte[] SMIL_CONTENT_TYPE = ContentType.encodeContentType("application/smil");
    private static final String SMIL_CONTENT_ID = "\"<mms.smil>";

    public Smil(byte[] data) {
        setContentID(SMIL_CONTENT_ID);
        setContentType(SMIL_CONTENT_TYPE);
        setData(data);
    }
}
