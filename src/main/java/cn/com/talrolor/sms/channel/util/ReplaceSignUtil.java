/*
 * Finds or strips 【…】 signatures by where the brackets stand, and accepts null input.
 */
package cn.com.talrolor.sms.channel.util;

/**
 * The signature of a message: the 【name】 it carries. Each answers "" where there is none.
 */
public class ReplaceSignUtil {

	/** The 【signature】 at the head of content, brackets included. */
	public static String hasSign(String content) {
		if (content == null || !content.startsWith("【")) {
			return "";
		}
		int end = content.indexOf("】");
		// "【A】hi" gives "【A】"; a 【 with no 】 after it gives "".
		return end < 0 ? "" : content.substring(0, end + 1);
	}

	/** The first 【signature】 that content holds, wherever it stands, brackets included. */
	public static String getContainsSign(String content) {
		int begin = content == null ? -1 : content.indexOf("【");
		int end = begin < 0 ? -1 : content.indexOf("】", begin);
		// "x【B】y" gives "【B】"; the 】 must come after the first 【.
		return end < 0 ? "" : content.substring(begin, end + 1);
	}

	/** content without the signature at its head. */
	public static String getRemoveSignContent(String content) {
		// "【A】hi" becomes "hi", and text with no signature at its head comes back unchanged.
		return content == null ? null : content.substring(hasSign(content).length());
	}
}
