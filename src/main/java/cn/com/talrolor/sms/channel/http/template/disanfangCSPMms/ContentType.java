/*
 * Maps MIME content-type strings to small numeric codes and encodes a content type as bytes for an
 * MMS part header. A listed type becomes its code plus 0x80. text/plain gets a longer fixed
 * four-byte form. An unlisted type is written as its UTF-8 text, with a length prefix before it
 * and a zero byte after it. Smil uses this to build its application/smil header.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms;

import java.nio.charset.StandardCharsets;

/**
 * 定义ContentType
 * 
 */
public enum ContentType {
	/**
	 * Codes run from 0 to 0x35 in declaration order. The leading-zero literals 00 to 07 are octal,
	 * but for these digits they equal their decimal values.
	 */
	WILDCARD("*/*", 00),
	TEXT_WILDCARD("text/*", 01),
	TEXT_HTML("text/html", 02),
	TEXT_PLAIN("text/plain", 03),
	TEXT_HDML("text/x-hdml", 04),
	TEXT_TTML("text/x-ttml", 05),
	TEXT_VCALENDAR("text/x-vCalendar", 06),
	TEXT_VCARD("text/x-vCard", 07),
	TEXT_WAP_WML("text/vnd.wap.wml", 8),
	TEXT_WAP_WMLSCRIPT("text/vnd.wap.wmlscript", 9),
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
     * A linear, case-insensitive scan. It returns null for an unlisted type, and also for a null
     * argument, because equalsIgnoreCase(null) is false.
     */
    public static ContentType fromContentType(String contentType) {
        for (ContentType type : values()) {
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
    
    public static byte[] encodeContentType(String contentType) {
    	ContentType contentTypeEnum = fromContentType(contentType);
    	if (contentTypeEnum != null) {
    		// text/plain, code 3, gives 0x03, 0x83, 0x81, 0xEA. The leading 0x03 matches the count
    		// of bytes that follow it.
    		if (TEXT_PLAIN == contentTypeEnum) {
    			// text/plain
                return new byte[]{0x03, (byte) (contentTypeEnum.getCode() + 0X80),
                		(byte)0x81, (byte)0xEA};
    		} else {
    			// For example, image/jpeg, code 0x1e, is written as the single byte 0x9e.
    			return new byte[]{(byte) (contentTypeEnum.getCode() + 0X80)};
    		}
    	}
    	
    	// Only unlisted types reach this point. A null contentType throws a NullPointerException
    	// here.
    	byte[] contentTypeBytes = contentType.getBytes(StandardCharsets.UTF_8);
    	byte[] res;
    	if ("application/smil".equals(contentType)) {
    		// "application/smil" is 16 UTF-8 bytes, so the array holds 20 bytes: the marker, the
    		// text at indexes 1 to 16, then indexes 17 to 19. The fixed indexes depend on that
    		// exact length.
    		res = new byte[contentTypeBytes.length + 4];
    		res[0] = 0x13; // long header
    		System.arraycopy(contentTypeBytes, 0, res, 1, contentTypeBytes.length);
    		res[17] = 0x00; // null
    		res[18] = (byte) 0x81;
    		res[19] = (byte) 0xEA;
    	} else {
    		// Text of 29 bytes or more takes the 31 marker plus an UIntVarEncoder length before
    		// the text.
    		if (contentTypeBytes.length + 2 > 30) {
        		// The length value counts the text plus its trailing zero. For example, 29 bytes
        		// of text encode 30. The array holds the marker, the length bytes, the text and
        		// the zero.
        		byte[] uintvarLen = UIntVarEncoder.encode(contentTypeBytes.length + 1);
        		res = new byte[uintvarLen.length + contentTypeBytes.length + 2];
        		res[0] = 31;
        		System.arraycopy(uintvarLen, 0, res, 1, uintvarLen.length);
        		System.arraycopy(contentTypeBytes, 0, res, uintvarLen.length + 1, contentTypeBytes.length);
        		res[res.length - 1] = 0;
        	} else {
        		// For example, a 10-byte type gives 12 bytes: the first byte is 11 (the text plus
        		// its zero), then the text, then 0.
        		res = new byte[contentTypeBytes.length + 2];
        		res[0] = (byte) (contentTypeBytes.length + 1); // short header
        		System.arraycopy(contentTypeBytes, 0, res, 1, contentTypeBytes.length);
        		res[res.length - 1] = 0;
        	}
    	}
		return res;
    }
}
