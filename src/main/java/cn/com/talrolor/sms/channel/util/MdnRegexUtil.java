/*
 * Holds three precompiled, anchored patterns, one per carrier, shared through a single instance;
 * Pattern objects can be used from any thread.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.regex.Pattern;

/**
 * The mobile number ranges of the three carriers of mainland China (11 digits, an optional 86 in
 * front): China Mobile (yd), China Unicom (lt), China Telecom (dx).
 */
public class MdnRegexUtil {
	private static final MdnRegexUtil instance = new MdnRegexUtil();

	/**
	 * After the 1 comes a three-digit prefix, then seven more digits, making 11 digits in all:
	 * 13912345678 matches, and so does 8613912345678.
	 */
	private final Pattern yd = Pattern.compile(
			"^(86)?1(3[5-9]\\d|34[0-8]|4[78]\\d|5[0-27-9]\\d|65\\d|7[28]\\d|8[2-478]\\d|9[578]\\d)\\d{7}$");
	/**
	 * Here a two-digit prefix follows the 1, then eight more digits.
	 */
	private final Pattern lt = Pattern.compile("^(86)?1(3[0-2]|4[56]|5[56]|6[67]|7[156]|8[56]|96)\\d{8}$");
	private final Pattern dx = Pattern.compile(
			"^(86)?1(33\\d|349|49\\d|53\\d|7[347]\\d|8[019]\\d|9[0139]\\d)\\d{7}$");

	public static MdnRegexUtil getInstance() {
		return instance;
	}

	public Pattern getYd() {
		return yd;
	}

	public Pattern getLt() {
		return lt;
	}

	public Pattern getDx() {
		return dx;
	}
}
