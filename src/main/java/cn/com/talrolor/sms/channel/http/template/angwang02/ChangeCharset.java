/*
 * Gives the message text in the hex form that this provider takes, using lower-case digits.
 */
package cn.com.talrolor.sms.channel.http.template.angwang02;

import org.apache.commons.codec.binary.Hex;

/**
 * Message text in the form this provider takes it: the encoded bytes as hex.
 */
public class ChangeCharset {

	/** Two lower-case hex digits per byte, e.g. GBK "短" gives "b6cc". */
	public static String encodeHex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}
}
