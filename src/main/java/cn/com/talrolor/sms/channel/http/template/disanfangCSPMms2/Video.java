/*
 * A video part whose content ID also serves as its location. The three-argument constructor
 * encodes the given content type, and the two-argument one always uses video/mp4.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import org.apache.commons.lang3.StringUtils;

public class Video extends Entry {
	private static final byte[] DEFAULT_VIDEO_CONTENT_TYPE = ContentType.encodeContentType("video/mp4");
	public Video(String contentId, byte[] data, String contentType) {
		super();
		setContentID(contentId);
		setContentLocation(contentId);
		setData(data);
		// A null, empty or whitespace-only content type falls back to video/mp4.
		if (StringUtils.isBlank(contentType)) {
			setContentType(DEFAULT_VIDEO_CONTENT_TYPE);
		} else {
			setContentType(ContentType.encodeContentType(contentType));
		}
	}

	public Video(String contentId, byte[] data) {
		super();
		setContentID(contentId);
		setContentLocation(contentId);
		setData(data);
		setContentType(DEFAULT_VIDEO_CONTENT_TYPE);
	}
	
}
