/*
 * Builds an image part whose content ID doubles as its content location. Without a given type it
 * is image/png, encoded once as the single byte 0xA0.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import org.apache.commons.lang3.StringUtils;

public class Image extends Entry {
    private static final byte[] DEFAULT_IMAGE_CONTENT_TYPE = ContentType.encodeContentType(ContentType.IMAGE_PNG.getContentType());

    public Image(String contentId, byte[] data, String contentType) {
        setContentID(contentId);
        setContentLocation(contentId);
        setData(data);
        // A null or whitespace-only type takes the default; any other type is encoded on each
        // call.
        if (StringUtils.isBlank(contentType)) {
            setContentType(DEFAULT_IMAGE_CONTENT_TYPE);
        } else {
            setContentType(ContentType.encodeContentType(contentType));
        }
    }

    public Image(String contentId, byte[] data) {
        setContentID(contentId);
        setContentLocation(contentId);
        setData(data);
        setContentType(DEFAULT_IMAGE_CONTENT_TYPE);
    }
}
