/*
 * Encrypts text with AES/ECB/PKCS5Padding under a text key and gives the cipher text in Base64.
 */
package cn.com.talrolor.sms.channel.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with a key of 16, 24 or 32 characters; the cipher text in Base64.
 */
public class AesUtil {

	public static String aesEncrypt(String content, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes must number 16, 24 or 32. Any other length makes init throw, and
		// the exception reaches the caller.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return String.valueOf(Base64Encoder.encode(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8))));
	}
}
