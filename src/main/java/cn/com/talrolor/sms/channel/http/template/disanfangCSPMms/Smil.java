/*
 * Builds the SMIL part of an MMS body, whose content ID and application/smil content-type bytes
 * are fixed and computed once when the class loads.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms;

import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.Entry;

public class Smil extends Entry {
	private static final byte[] SMIL_CONTENT_TYPE = ContentType.encodeContentType("application/smil");
	private static final String SMIL_CONTENT_ID = "\"<mms.smil>";
	public Smil(byte[] data) {
		setContentID(SMIL_CONTENT_ID);
		setContentType(SMIL_CONTENT_TYPE);
		setData(data);
	}
}
