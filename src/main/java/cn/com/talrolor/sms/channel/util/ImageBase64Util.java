package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Hex;

/**
 * A file's bytes as text, for the providers that take attachments inline.
 */
public class ImageBase64Util {

	/** The file's bytes in Base64. */
	public static String encodeImage(String path) throws IOException {
		return String.valueOf(Base64Encoder.encode(Files.readAllBytes(new File(path).toPath())));
	}

	/** The file's bytes in upper-case hex. */
	public static String fileToHexString(String path) throws IOException {
		return Hex.encodeHexString(Files.readAllBytes(new File(path).toPath())).toUpperCase();
	}
}
