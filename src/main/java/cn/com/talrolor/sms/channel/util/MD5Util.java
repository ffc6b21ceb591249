/*
 * Hashes a string's bytes with MD5 and writes the 16-byte digest as 32 lower-case hex characters.
 */
package cn.com.talrolor.sms.channel.util;

import java.security.MessageDigest;

/**
 * Lower-case hex MD5 of a string's bytes (UTF-8 unless a charset is named).
 */
public class MD5Util {

	public static String getMD5(String str) throws Exception {
		return getMD5(str, "UTF-8");
	}

	public static String getMD5(String str, String charset) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(str.getBytes(charset));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff stops negative bytes from sign-extending: byte -85 becomes 171 and
			// is written as "ab".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
