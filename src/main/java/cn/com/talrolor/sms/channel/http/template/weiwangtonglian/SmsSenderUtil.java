/*
 * Builds the SHA-256 AccessKey for this provider's requests from the account, password, a random
 * number and the time in seconds.
 */
package cn.com.talrolor.sms.channel.http.template.weiwangtonglian;

import java.security.SecureRandom;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The AccessKey of this provider's requests: the hex SHA-256 of the request's account, password,
 * Random and Timestamp (and, for a send, its first number), as KEY=VALUE pairs joined by "&".
 */
public class SmsSenderUtil {
	/**
	 * A single shared SecureRandom, which Java allows to be used from several threads at once.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** A random number of up to 6 digits. */
	public static long getRandom() {
		// The value runs from 0 to 999999 and is not padded, so 42 is possible.
		return random.nextInt(1000000);
	}

	/** Seconds since the epoch. */
	public static long getCurrentTime() {
		// Integer division drops the milliseconds.
		return System.currentTimeMillis() / 1000;
	}

	public static String calcSendSmsSign(String accountId, String phone, String password, long random, long timestamp) {
		// The field order is fixed: AccountId, PhoneNos, Password, Random, Timestamp. For example,
		// "AccountId=a&PhoneNos=138&Password=p&Random=42&Timestamp=1700000000" is hashed to
		// lower-case hex.
		return DigestUtils.sha256Hex("AccountId=" + accountId + "&PhoneNos=" + phone + "&Password=" + password
				+ "&Random=" + random + "&Timestamp=" + timestamp);
	}

	public static String calcMoReportSign(String accountId, String password, long random, long timestamp) {
		// This is the same text as the send sign, but without PhoneNos.
		return DigestUtils.sha256Hex(
				"AccountId=" + accountId + "&Password=" + password + "&Random=" + random + "&Timestamp=" + timestamp);
	}
}
