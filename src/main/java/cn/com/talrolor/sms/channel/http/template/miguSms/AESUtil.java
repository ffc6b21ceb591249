/*
 * Encrypts and decrypts strings with AES in GCM mode using hex-encoded keys. Encryption returns
 * one hex string: a random 16-byte IV followed by the ciphertext. Decryption splits that string
 * back apart at 32 hex characters to recover the IV. The string overloads decode the hex key and
 * delegate to the byte overloads, which build the key and a GCMParameterSpec with a 128-bit tag.
 * Failures are logged, not thrown: the hex-key encrypt returns an empty string and the other
 * methods return null.
 */
package cn.com.talrolor.sms.channel.http.template.miguSms;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESUtil {

	private static Logger log = LoggerFactory.getLogger(AESUtil.class);
    /**
     * All members are static, and this private constructor stops instances from being made.
     */
    private AESUtil() {

    }

    /**
     * 加密字符串
     * @param source 需要加密的字符串
     * @param workKey 十六进制编码的密钥
     * @return 加密后的字符串
     */
    public static String encrypt(String source, String workKey, String algorithm) {
        try {
            // Hex.decodeHex throws on odd-length or non-hex keys, and the catch turns that into an
            // empty string. A 32-character hex key gives 16 bytes, which selects AES-128.
            return encrypt(source, Hex.decodeHex(workKey), algorithm);
        } catch (Exception e) {
        	log.error("Failed to aes encrypt, the work key is not hex encoded! " + e.getMessage(), e);
        }

        return "";
    }

    public static String encrypt(String source, byte[] workKey, String algorithm) {
        //产生 IV 向量 与 密文在消息体中
        byte[] iv = genenaIv();
        byte[] encodeBytes = encrypt(source, iv, workKey, algorithm);

        String ivStr = Hex.encodeHexString(iv);
        String encodeSource = Hex.encodeHexString(encodeBytes);
        // Output layout is 32 hex characters of IV, then the ciphertext hex. GCM appends the
        // 16-byte tag, so an 11-digit number gives 27 bytes (54 hex characters), for 86 characters
        // in all.
        return ivStr + encodeSource;
    }

    /**
     * 加密 : AES
     */
    public static byte[] encrypt(String source, byte[] iv, byte[] workKey, String algorithm) {
        try {
            SecretKeySpec skey = new SecretKeySpec(workKey, "AES");
            // The transformation must be a GCM one, because the cipher is initialised with a
            // GCMParameterSpec. Callers in this package pass AES/GCM/NoPadding.
            Cipher cipher = Cipher.getInstance(algorithm);

            //设置GCM参数，以及iv
            GCMParameterSpec paramSpec = new GCMParameterSpec(128, iv);
            //设置Cipher对象为加密模式
            cipher.init(Cipher.ENCRYPT_MODE, skey, paramSpec);
            //调用加密
            return cipher.doFinal(source.getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
        	log.error("Failed to AES encode!" + e.getMessage(), e);
        }

        // Null signals failure, so callers must check for it.
        return null;
    }

    /**
     * 解密字符串
     * @param encrypted 需要解密的字符串
     * @param workKey 十六进制编码的密钥
     * @return 解密后的字符串
     */
    public static String decrypt(String encrypted, String workKey, String algorithm) {

        //将 IV 向量 与 密文在消息体中分离
        String ivStr = encrypted.substring(0, 32);
        // The first 32 hex characters are the 16-byte IV written by encrypt. Input shorter than
        // that makes substring throw before the try block, so the exception reaches the caller.
        String encodeSource = encrypted.substring(32);

        try {
            byte[] bytes = decrypt(encodeSource, Hex.decodeHex(ivStr), workKey, algorithm);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
        	 log.error("Failed to AES decode!" + e.getMessage(), e);
        }

        return null;
    }

    /**
     * 解密 : AES
     */
    public static byte[] decrypt(String source, byte[] iv, String workKey, String algorithm) {
        try {
            SecretKeySpec skey = new SecretKeySpec(Hex.decodeHex(workKey), "AES");
            Cipher cipher = Cipher.getInstance(algorithm);

            //设置GCM参数，以及iv
            GCMParameterSpec paramSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, skey, paramSpec);
            // doFinal checks the GCM tag. A wrong key, wrong IV or altered ciphertext throws, and
            // the method returns null.
            return cipher.doFinal(Hex.decodeHex(source));
        } catch (Exception e) {
        	log.error("Failed to AES decode!" + e.getMessage(), e);
        }

        return null;
    }

    /**
     * 随机生成向量IV，16字节
     * @return 16字节向量IV
     */
    public static byte[] genenaIv() {
        // decrypt relies on this IV being exactly 16 bytes, which is 32 hex characters.
        byte[] iv = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(iv);

        return iv;
    }

}
