/*
 * Tells whether a string is null or holds only characters that trim removes.
 */
package cn.com.talrolor.sms.channel.util;

public class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
