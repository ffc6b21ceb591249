/*
 * Encrypts and decrypts this provider's bodies with AES/ECB/PKCS5Padding, using UTF-8 text and
 * Base64 cipher text. Both methods build a new Cipher per call, and any failure is thrown.
 */
package cn.com.talrolor.sms.channel.http.template.shengbaiZK;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request and answer bodies of this provider: AES/ECB/PKCS5Padding under a one-time key of 16
 * characters, in Base64.
 */
public class AESUtil {

	public static String strEncodBase64(String key, String content) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(StandardCharsets.UTF_8)));
	}

	public static String base64StrDecode(String key, String content) throws Exception {
		// Base64 is decoded first and the bytes are then decrypted. A wrong key usually fails on
		// the padding check, and that error is thrown.
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(content)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// AES takes only keys of 16, 24 or 32 bytes. Any other UTF-8 length makes init throw.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}
}
