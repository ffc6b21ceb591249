/*
 * Builds a video part whose content ID doubles as its content location, with video/mp4 as the
 * fallback type.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms;

import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.Entry;

import org.apache.commons.lang3.StringUtils;

public class Video extends Entry {
    private static final byte[] DEFAULT_VIDEO_CONTENT_TYPE = ContentType.encodeContentType("video/mp4");

    /**
     * A null or whitespace-only type takes the shared video/mp4 encoding; any other type is
     * encoded on each call.
     */
    public Video(String contentId, byte[] data, String contentType) {
        setContentID(contentId);
        setContentLocation(contentId);
        setData(data);
        if (StringUtils.isBlank(contentType)) {
            setContentType(DEFAULT_VIDEO_CONTENT_TYPE);
        } else {
            setContentType(ContentType.encodeContentType(contentType));
        }
    }

    /**
     * Always uses the shared video/mp4 encoding.
     */
    public Video(String contentId, byte[] data) {
        setContentID(contentId);
        setContentLocation(contentId);
        setData(data);
        setContentType(DEFAULT_VIDEO_CONTENT_TYPE);
    }
}
