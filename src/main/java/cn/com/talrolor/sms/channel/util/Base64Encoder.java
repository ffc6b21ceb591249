/*
 * Converts bytes, or strings as UTF-8, to and from standard Base64 text through java.util.Base64;
 * the encoder never adds line breaks.
 */
package cn.com.talrolor.sms.channel.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 (RFC 4648) of bytes, and of strings in UTF-8.
 */
public class Base64Encoder {

	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/**
	 * The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
	 * wrapped input still decodes.
	 */
	public static byte[] decode(String data) {
		return Base64.getMimeDecoder().decode(data);
	}

	public static String encodeString(String str) {
		return String.valueOf(encode(str.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decodeString(String str) {
		return new String(decode(str), StandardCharsets.UTF_8);
	}
}
