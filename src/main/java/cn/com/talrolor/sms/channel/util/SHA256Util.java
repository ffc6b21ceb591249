/*
 * Computes the SHA-256 digest of a string through Commons Codec and returns it as lower-case hex
 * text.
 */
package cn.com.talrolor.sms.channel.util;

import org.apache.commons.codec.digest.DigestUtils;

public class SHA256Util {

	/** Lower-case hex SHA-256 of the string's UTF-8 bytes. */
	public static String getSHA256(String str) {
		return DigestUtils.sha256Hex(str);
	}
}
