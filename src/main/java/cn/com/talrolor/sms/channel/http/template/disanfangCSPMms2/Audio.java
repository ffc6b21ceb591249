package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import org.apache.commons.lang3.StringUtils;

public class Audio extends Entry {
	private static final byte[] DEFAULT_AUDIO_CONTENT_TYPE = ContentType.encodeContentType("audio/amr");

	/**
	 * A blank type falls back to audio/amr. The ID is used as both Content-ID and
	 * Content-Location.
	 */
	public Audio(String contentId, byte[] data, String contentType) {
		setContentID(contentId);
		setContentLocation(contentId);
		setData(data);
		if (StringUtils.isBlank(contentType)) {
			setContentType(DEFAULT_AUDIO_CONTENT_TYPE);
		} else {
			setContentType(ContentType.encodeContentType(contentType));
		}
	}
}
