/*
 * Converts image files to and from Base64 text through Base64Encoder. encodeImage reads a whole
 * file into memory and encodes it. The two-argument decodeImage decodes through the one-argument
 * overload, creates any missing parent directories, and streams the bytes into the target file.
 * Errors are logged rather than thrown, and decodeImage reports failure as 0.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3New2;

import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageBase64Util {

	private static Logger logger = LoggerFactory.getLogger(ImageBase64Util.class);

	/**
	 * @Title base64编码图片文件
	 */
	public static String encodeImage(String imageUrl) {
		InputStream in = null;
		byte[] imageByte = null;
		try {
			in = new FileInputStream(new File(imageUrl));
			// For a FileInputStream, available() gives the bytes left in the file; the array is
			// sized from it and filled by a single read call.
			imageByte = new byte[in.available()];
			in.read(imageByte);
			in.close();
		} catch (Exception e) {
			logger.error("Base64编码图片文件出现异常");
			e.printStackTrace();
		}
		return String.valueOf(Base64Encoder.encode(imageByte));
	}

	/**
	 * @Title base64解码储存图片文件
	 */
	public static long decodeImage(String imageCode, String imageUrl) {
		// Returns 0 without touching the disk when either argument is null or empty.
		if (StringUtil.isNullOrEmpty(imageCode) || StringUtil.isNullOrEmpty(imageUrl)) {
			return 0;
		}
		File targetFile = new File(imageUrl);
		File parentDir = targetFile.getParentFile();
		// Only missing parents are created; a bare file name has no parent and is written relative
		// to the working directory.
		if (parentDir != null && !parentDir.exists()) {
			parentDir.mkdirs();
		}
		try {
			// Decoding runs inside the try, so if the decoder throws, the error is logged and the
			// method returns 0.
			byte[] imageByte = decodeImage(imageCode);
			InputStream in = new ByteArrayInputStream(imageByte);
			OutputStream out = new FileOutputStream(targetFile);
			byte[] buf = new byte[1024];
			int len = 0;
			// Copies in chunks of up to 1024 bytes until read reports the end of the decoded
			// array.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			logger.error("Base64解码图片文件出现异常");
			e.printStackTrace();
			return 0;
		}
		// Returns the size on disk of the written file, which is the decoded byte count; four
		// Base64 characters carry three bytes, so 400 characters without padding give 300.
		return targetFile.length();
	}

	/**
	 * @Title base64解码图片
	 */
	public static byte[] decodeImage(String imageCode) {
		// The two-argument overload gets the bytes it writes from this call.
		return Base64Encoder.decode(imageCode);
	}

	public static void main(String[] args) {
		String imageCode = "iVBORw0KGgoAAAANSUhEUgAAASwAAAEsCAYAAAB5fY51AAAGqUlEQVR42u3dsbHjMABDQfbftN2AU1kgsG/G+UkE9yLNPx9JuqTjFUgCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkoAlScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkoAlScCSJGBJAlbKv/r4/frJXsr3AiwDBJa9AMsADdBe7AVYBggsewGWARogsOwFWAZogPZiL8DyA5a9AMsADRBY9gIsAzRAe7EXYPkBy16AVTDAtQvXcoHtxfMCywCBZS/AciDAApb7ASwDBJa9eF5geV5g2QuwHAiwgOV+AMsAgWUvnhdYwAKWvQDLgQALWO4HsAwQWPYCLAeSfjGBZS9v7gVYBggsYAELWAYILHsBFrCABSxgAcsAgQUsYAHLAIFlL8ACFrCABSxgGSCwgAUsYBkgsOwFWMACFrCABSwDzHnetfO1F2ABC1jAAhawDBBY9gIsYAELWPYCLGABC1jAApYBAstegAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7ARawXDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAKW9yxgAQtYwBKwgAUsYAELWMDyngUsYAELWMACFrCABSxgAQtYwBKwgNr96UbLJy0+4QEWsIAFLGAJWMACFrCABSxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCWwEr/dMMfb+i+mD71ARawgAUsAQtYwAIWsIAFLGABC1jAAhawBCxgAQtYwAIWsIAFLGABC1jAErCABSxgAQtYwAIWsID1/AVZu+i6c6d2ACxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCABSxgyUXyHwPwgSVgAUvAErCABSwBC1jAApaABSwBS8ACFrAELGABC1gCFrAELAELWMASsIAlYKVfuJZPLVr+eIM/pgEsYAELWMACFrCABSxgAcsPWMACFrCABSxgAQtYwAIWsIDlByxgAQtYwAIWsIAFLGABC1jAAhawgAUsYN0HVs0p+fQlChi7B5aDAxaw7B5YwAIWsIAFLGABy+6B5eCABSy7BxawgAUsYDk4YAHL7oHl4IAFLGABy/MCC1jAcnDAApbdA+u+C9fyKU36+1v7NMenPsACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawgAUsYAELWMACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawWgBUzzSABSxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMASsIAFLGABC1jAApaABSxgAUvAAhawgAUsYLWC5ROUO+EFObCABSxgAQtYwHIxvRdgAQtYwAIWsIAFLGABC1jAApb3AixgAQtYwAIWsIAFLGABC1jA8l6ABSxgAQtYS2B53v9cuHSgW86jOGB5XmABC1jAAhaw7B5YwAIWsIDlAnteYAELWMACFrDsHljAAhawgOUCe15gAQtYDg5YwLJ7YAELWMACVsEF9glK1gVZ++McPs0BFrCABSxgAQtYwAIWsIAFLGABC1h+wAIWsIAFLGABC1jAAhawgAUsP2ABC1jAAhawgAUsYAELWMBaAkvSZMCSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApYkYEkSsCQByyuQBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApakxr58uJuKllsKDAAAAABJRU5ErkJggg==";
		System.out.println(imageCode);
		// Writes the decoded sample to a fixed Windows path.
		decodeImage(imageCode, "D:\\test2.jpg");
	}
}
