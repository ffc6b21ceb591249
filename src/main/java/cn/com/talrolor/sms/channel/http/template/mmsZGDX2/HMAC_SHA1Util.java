/*
 * Signs requests with HMAC-SHA1 of the request text, using the app secret as the key. The result
 * is given in hex.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX2;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/** HMAC-SHA1 of the request fields, keyed with the app secret. */
public class HMAC_SHA1Util {

	/** Lower-case hex HMAC-SHA1 of data's UTF-8 bytes with key's UTF-8 bytes. */
	public static String HMAC_SHA1(String data, String key) {
		// The String constructor of HmacUtils takes the key's UTF-8 bytes, and hmacHex hashes the
		// UTF-8 bytes of data.
		return new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmacHex(data);
	}
}
