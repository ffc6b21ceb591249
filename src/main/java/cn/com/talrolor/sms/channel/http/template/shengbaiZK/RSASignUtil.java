/*
 * Handles this provider's RSA encryption with PKCS#1 v1.5 padding: public-key and private-key
 * encryption, private-key decryption, and the sorted key=value text that the sign covers. Keys are
 * Base64 of X.509 or PKCS#8 bytes. Each call parses its key and builds a new Cipher.
 */
package cn.com.talrolor.sms.channel.http.template.shengbaiZK;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5 padding) with Base64 keys: X.509 public keys, PKCS#8 private keys. The texts
 * are UTF-8, the cipher texts Base64.
 */
public class RSASignUtil {

	public static String encryptByPublicKey(String data, String publicKey) throws Exception {
		// The MIME decoder skips characters outside the Base64 alphabet, so keys split over
		// several lines still decode.
		return encrypt(data, KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey))));
	}

	/**
	 * Encrypting with the private key lets anyone with the public key decrypt the result.
	 * Otherwise it is the same path as encryptByPublicKey.
	 */
	public static String encryptByPrivateKey(String data, String privateKey) throws Exception {
		return encrypt(data, privateKey(privateKey));
	}

	public static String decryptByPrivateKey(String data, String privateKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey(privateKey));
		// The input is MIME-decoded, so line breaks in the Base64 are skipped.
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
	}

	/** The fields in key order as key=value pairs joined by "&": the text that the sign covers. */
	public static String getString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			// The separator goes only between pairs. For example, {b:"2", a:"1"} gives "a=1&b=2",
			// and an empty map gives "".
			sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sb.toString();
	}

	private static Key privateKey(String privateKey) throws Exception {
		return KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
	}

	private static String encrypt(String data, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS#1 v1.5 limits the input to the key size in bytes minus 11, such as 245 bytes for a
		// 2048-bit key. Longer data makes doFinal throw. The output uses the basic encoder, so it
		// has no line breaks.
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}
}
