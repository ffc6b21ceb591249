/*
 * Maps content-type strings to one-byte codes and turns a type string into the header bytes that
 * MmsEncoder writes at the start of each part. fromContentType finds the constant by a
 * case-insensitive match. encodeContentType uses that match to choose between a short code and a
 * spelled-out, length-prefixed string.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import java.nio.charset.StandardCharsets;

/**
 * 文件格式枚举
 */
public enum ContentType {
    /**
     * Codes run from 0x00 to 0x35 in declaration order. All are below 0x80, so encodeContentType
     * can add 0x80 to set the top bit and the result still fits one byte.
     */
    WILDCARD("*/*", 0x00),
    TEXT_WILDCARD("text/*", 0x01),
    TEXT_HTML("text/html", 0x02),
    TEXT_PLAIN("text/plain", 0x03),
    TEXT_HDML("text/x-hdml", 0x04),
    TEXT_TTML("text/x-ttml", 0x05),
    TEXT_VCALENDAR("text/x-vCalendar", 0x06),
    TEXT_VCARD("text/x-vCard", 0x07),
    TEXT_WAP_WML("text/vnd.wap.wml", 0x08),
    TEXT_WAP_WMLSCRIPT("text/vnd.wap.wmlscript", 0x09),
    TEXT_WAP_CHANNEL("text/vnd.wap.channel", 0x0a),
    MULTIPART_WILDCARD("multipart/*", 0x0b),
    MULTIPART_MIXED("multipart/mixed", 0x0c),
    MULTIPART_FORM_DATA("multipart/form-data", 0x0d),
    MULTIPART_BYTERANGES("multipart/byteranges", 0x0e),
    MULTIPART_ALTERNATIVE("multipart/alternative", 0x0f),
    APPLICATION_WILDCARD("application/*", 0x10),
    APPLICATION_JAVA_VM("application/java-vm", 0x11),
    APPLICATION_WWW_FORM_URLENCODED("application/x-www-form-urlencoded", 0x12),
    APPLICATION_HDMLC("application/x-hdmlc", 0x13),
    APPLICATION_WAP_WMLC("application/vnd.wap.wmlc", 0x14),
    APPLICATION_WAP_WMLSCRIPTC("application/vnd.wap.wmlscriptc", 0x15),
    APPLICATION_WAP_CHANNELC("application/vnd.wap.channelc", 0x16),
    APPLICATION_WAP_UAPROF("application/vnd.wap.uaprof", 0x17),
    APPLICATION_WAP_WTLS_CA_CERTIFICATE("application/vnd.wap.wtls-ca-certificate", 0x18),
    APPLICATION_WAP_WTLS_USER_CERTIFICATE("application/vnd.wap.wtls-user-certificate", 0x19),
    APPLICATION_X509_CA_CERT("application/x-x509-ca-cert", 0x1a),
    APPLICATION_X509_USER_CERT("application/x-x509-user-cert", 0x1b),
    IMAGE("image/*", 0x1c),
    IMAGE_GIF("image/gif", 0x1d),
    IMAGE_JPEG("image/jpeg", 0x1e),
    IMAGE_TIFF("image/tiff", 0x1f),
    IMAGE_PNG("image/png", 0x20),
    IMAGE_WBMP("image/vnd.wap.wbmp", 0x21),
    APPLICATION_MULTIPART("application/vnd.wap.multipart.*", 0x22),
    APPLICATION_MULTIPART_MIXED("application/vnd.wap.multipart.mixed", 0x23),
    APPLICATION_MULTIPART_FORMDATA("application/vnd.wap.multipart.form-data", 0x24),
    APPLICATION_MULTIPART_BYTERANGES("application/vnd.wap.multipart.byteranges", 0x25),
    APPLICATION_MULTIPART_ALTERNATIVE("application/vnd.wap.multipart.alternative", 0x26),
    APPLICATION_XML("application/xml", 0x27),
    TEXT_XML("text/xml", 0x28),
    APPLICATION_WBXML("application/vnd.wap.wbxml", 0x29),
    APPLICATION_X_X968_CROSS_CERT("application/x-x968-cross-cert", 0x2a),
    APPLICATION_X_X968_CA_CERT("application/x-x968-ca-cert", 0x2b),
    APPLICATION_X_X968_USER_CERT("application/x-x968-user-cert", 0x2c),
    TEXT_VND_WAP_SI("text/vnd.wap.si", 0x2d),
    APPLICATION_VND_WAP_SIC("application/vnd.wap.sic", 0x2e),
    TEXT_VND_WAP_SL("text/vnd.wap.sl", 0x2f),
    APPLICATION_VND_WAP_SLC("application/vnd.wap.slc", 0x30),
    TEXT_VND_WAP_CO("text/vnd.wap.co", 0x31),
    APPLICATION_VND_WAP_COC("application/vnd.wap.coc", 0x32),
    APPLICATION_VND_WAP_MULTIRELATIVE("application/vnd.wap.multipart.related", 0x33),
    APPLICATION_VND_WAP_SIA("application/vnd.wap.sia", 0x34),
    TEXT_VND_WAP_CONNECTIVITYXML("text/vnd.wap.connectivity-xml", 0x35);

    private final String contentType;
    private final int code;

    ContentType(String contentType, int code) {
        this.contentType = contentType;
        this.code = code;
    }

    /**
     * Scans every constant in turn and returns null when none matches; a null argument never
     * matches, because equalsIgnoreCase returns false for null.
     */
    public static ContentType fromContentType(String contentType) {
        for (ContentType type : ContentType.values()) {
            if (type.contentType.equalsIgnoreCase(contentType)) return type;
        }
        return null;
    }

    public String getContentType() {
        return contentType;
    }

    public int getCode() {
        return code;
    }

    /**
     * Known types become one byte, the code plus 0x80, so image/png (0x20) gives 0xA0. text/plain
     * alone gets four bytes: a 0x03 length, then 0x83, then two further bytes. Unknown types are
     * written as UTF-8 with a trailing 0 and a length prefix.
     */
    public static byte[] encodeContentType(String contentType) {
        ContentType contentTypeEnum = fromContentType(contentType);

        if (contentTypeEnum != null) {
            if (ContentType.TEXT_PLAIN == contentTypeEnum) {
                return new byte[]{
                        0x03,
                        (byte) (contentTypeEnum.getCode() + 0x80),
                        (byte) 0x81,
                        (byte) 0xea
                };
            }
            return new byte[]{(byte) (contentTypeEnum.getCode() + 0x80)};
        }

        byte[] contentTypeBytes = contentType.getBytes(StandardCharsets.UTF_8);

        byte[] res;
        // application/smil is 16 bytes long, so the array is 20 bytes. It holds 0x13 (the 19 bytes
        // that follow), the name at 1 to 16, a 0 at 17 and two more bytes at 18 and 19. The fixed
        // indexes fit only this string.
        if ("application/smil".equals(contentType)) {
            res = new byte[contentTypeBytes.length + 4];
            res[0] = 0x13;
            System.arraycopy(contentTypeBytes, 0, res, 1, contentTypeBytes.length);
            res[17] = 0x00;
            res[18] = (byte) 0x81;
            res[19] = (byte) 0xea;
        } else if (contentTypeBytes.length + 2 > 30) {
            byte[] uintvarLen = UIntVarEncoder.encode(contentTypeBytes.length + 1);
            res = new byte[contentTypeBytes.length + uintvarLen.length + 2];
            res[0] = 31;
            System.arraycopy(uintvarLen, 0, res, 1, uintvarLen.length);
            System.arraycopy(contentTypeBytes, 0, res, uintvarLen.length + 1, contentTypeBytes.length);
            res[res.length - 1] = 0x00;
        } else {
            // The length byte counts the name plus its 0 terminator: audio/amr (9 bytes) gives 10,
            // the 9 bytes, then 0, 11 bytes in all.
            res = new byte[contentTypeBytes.length + 2];
            res[0] = (byte) (contentTypeBytes.length + 1);
            System.arraycopy(contentTypeBytes, 0, res, 1, contentTypeBytes.length);
            res[res.length - 1] = 0x00;
        }
        return res;
    }
}
