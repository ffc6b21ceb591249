/*
 * Encrypts and decrypts with DES and Base64, and returns null instead of throwing. Callers must
 * check for null, since an error, a key that is too short or bad Base64 all end the same way.
 */
package cn.com.talrolor.sms.channel.http.template.wocheng;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DES/ECB/PKCS5Padding of UTF-8 text under the first 8 bytes of key; the cipher text in Base64. A
 * failure is logged and gives null.
 */
public class DESUtil {
	private static Logger log = LoggerFactory.getLogger(DESUtil.class);

	public static String encrypt(String key, String data) {
		try {
			// Every exception is caught and logged, the encryption failure included, and null is
			// returned.
			return Base64.encodeBase64String(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			log.error("encrypt_" + e.getMessage(), e);
			return null;
		}
	}

	public static String decrypt(String key, String data) {
		try {
			// A cipher text that does not decrypt under this key, such as one that fails the
			// padding check, also comes back as null.
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(data)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.error("decrypt_" + e.getMessage(), e);
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses only the first 8 key bytes, so keys that share those 8 bytes act the
		// same. A key shorter than 8 bytes throws, and the caller turns that into null.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return cipher;
	}
}
