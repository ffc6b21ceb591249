/*
 * Builds random strings from 62 letters and digits using one shared SecureRandom.
 */
package cn.com.talrolor.sms.channel.util;

import java.security.SecureRandom;

public class RandomNum {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	/** A random string of length letters and digits. */
	public static String getRandomNickname(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the 62, and a length of 0 gives "".
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
