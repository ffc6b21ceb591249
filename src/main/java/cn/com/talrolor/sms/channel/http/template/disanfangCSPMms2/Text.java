/*
 * A text part whose content ID also serves as its location, always typed as plain text.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

public class Text extends Entry {
	private static final byte[] TEXT_CONTENT_TYPE = ContentType.encodeContentType(ContentType.TEXT_PLAIN.getContentType());
	public Text(String contentId, byte[] data) {
		super();
		setContentID(contentId);
		setContentLocation(contentId);
		setContentType(TEXT_CONTENT_TYPE);
		setData(data);
	}
}
