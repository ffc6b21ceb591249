/*
 * Builds a text part whose content ID also serves as its content location; the plain-text type is
 * encoded once at class load and given to every instance.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms;

import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.Entry;

public class Text extends Entry {
    private static final byte[] TEXT_CONTENT_TYPE = ContentType.encodeContentType(ContentType.TEXT_PLAIN.getContentType());

    public Text(String contentId, byte[] data) {
        setContentID(contentId);
        setContentLocation(contentId);
        setContentType(TEXT_CONTENT_TYPE);
        setData(data);
    }
}
