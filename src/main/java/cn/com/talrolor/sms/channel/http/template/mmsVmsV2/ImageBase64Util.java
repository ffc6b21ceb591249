/*
 * Converts between files on disk and Base64 text. encodeImage reads a whole file into a byte array
 * and passes it to Base64Encoder. The two-argument decodeImage calls the one-argument overload for
 * the bytes, copies them to the target path in 1 KB chunks and returns the written file's length.
 * Errors are logged and not rethrown. encodeImage still calls the encoder after a caught read
 * error. The file-writing decode returns 0 for an empty argument or any failure. main decodes a
 * built-in sample string to a fixed path.
 */
package cn.com.talrolor.sms.channel.http.template.mmsVmsV2;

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

/**
 * @ClassName: ImageBase64Util
 * @Description: 图片文件转为Base64编码、和Base64编码转为图片文件工具类
 */
public class ImageBase64Util {
	private static Logger logger = LoggerFactory.getLogger(ImageBase64Util.class);

	/**
	 * 图片文件转为Base64编码
	 * 
	 * @Title: encodeImage
	 * @Description: 图片文件转为Base64编码
	 * @param imageUrl
	 *            图片文件完全地址
	 * @return String
	 */
	public static String encodeImage( String imageUrl) {
		InputStream in = null;
		byte[] imageByte = null;
		try {
			in = new FileInputStream(new File(imageUrl));
			// The buffer is sized with available() right after opening, so the single read below
			// targets everything left in the file.
			imageByte = new byte[in.available()];
			in.read(imageByte);
			in.close();
		} catch (Exception e) {
			logger.error("Base64编码图片文件出现异常");
			e.printStackTrace();
		}

		// This line also runs after a caught read error; imageByte is then null when the stream
		// never opened.
		return java.lang.String.valueOf(Base64Encoder.encode(imageByte));
	}

	/**
	 * 将Base64编码转为图片文件
	 * 
	 * @Title: decodeImage
	 * @Description: 将Base64编码转为图片文件
	 * @param imageCode
	 *            Base64编码
	 * @param imageUrl
	 *            生成文件完全地址
	 * @return long 生成文件的大小，失败时为0
	 */
	public static long decodeImage(String imageCode, String imageUrl) {
		// An empty code or path returns 0 before any directory is created, the same value used for
		// a failed write.
		if (StringUtil.isNullOrEmpty(imageCode) || StringUtil.isNullOrEmpty(imageUrl)) {
			return 0L;
		}

		File targetFile = new File(imageUrl);

		// 判断目标文件所在的目录是否存在
		if (!targetFile.getParentFile().exists()) {
			// 如果目标文件所在的目录不存在，则创建父目录
			targetFile.getParentFile().mkdirs();
		}

		try {
			// Decoding happens inside the try, so a decoder exception also ends in the 0 return
			// below.
			byte[] imageByte = decodeImage(imageCode);
			InputStream in = new ByteArrayInputStream(imageByte);
			OutputStream out = new FileOutputStream(targetFile);

			// read returns -1 once the decoded array is used up, which ends the loop. An empty
			// decoded array writes nothing and leaves an empty file.
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			out.close();
			in.close();
		} catch (Exception e) {
			logger.error("Base64解码图片文件出现异常");
			e.printStackTrace();
			return 0L;
		}

		// The size is read back from disk after the stream is closed. An empty decode therefore
		// also returns 0, the same value as failure.
		return targetFile.length();
	}

	/**
	 * 将Base64编码解码成byte数组
	 * 
	 * @Title: decodeImage
	 * @Description: 将Base64编码解码成byte数组
	 * @param imageCode
	 * @return byte[]
	 */
	public static byte[] decodeImage(String imageCode) {
		// Delegates straight to Base64Encoder.decode, with none of the empty-argument checks that
		// the two-argument overload makes.
		return Base64Encoder.decode(imageCode);
	}

	/**
	 * Prints the embedded sample string and then writes its decoded bytes to a fixed file; the
	 * returned size is ignored.
	 */
	public static void main(String[] args) {
		String imageCode = "iVBORw0KGgoAAAANSUhEUgAAASwAAAEsCAYAAAB5fY51AAAGqUlEQVR42u3dsbHjMABDQfbftN2AU1kgsG/G+UkE9yLNPx9JuqTjFUgCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkoAlScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkoAlScCSJGBJAlbKv/r4/frJXsr3AiwDBJa9AMsADdBe7AVYBggsewGWARogsOwFWAZogPZiL8DyA5a9AMsADRBY9gIsAzRAe7EXYPkBy16AVTDAtQvXcoHtxfMCywCBZS/AciDAApb7ASwDBJa9eF5geV5g2QuwHAiwgOV+AMsAgWUvnhdYwAKWvQDLgQALWO4HsAwQWPYCLAeSfjGBZS9v7gVYBggsYAELWAYILHsBFrCABSxgAcsAgQUsYAHLAIFlL8ACFrCABSxgGSCwgAUsYBkgsOwFWMACFrCABSwDzHnetfO1F2ABC1jAAhawDBBY9gIsYAELWPYCLGABC1jAApYBAstegAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7ARawXDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAKW9yxgAQtYwBKwgAUsYAELWMDyngUsYAELWMACFrCABSxgAQtYwBKwgNr96UbLJy0+4QEWsIAFLGAJWMACFrCABSxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCWwEr/dMMfb+i+mD71ARawgAUsAQtYwAIWsIAFLGABC1jAAhawBCxgAQtYwAIWsIAFLGABC1jAErCABSxgAQtYwAIWsID1/AVZu+i6c6d2ACxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCABSxgyUXyHwPwgSVgAUvAErCABSwBC1jAApaABSwBS8ACFrAELGABC1gCFrAELAELWMASsIAlYKVfuJZPLVr+eIM/pgEsYAELWMACFrCABSxgAcsPWMACFrCABSxgAQtYwAIWsIDlByxgAQtYwAIWsIAFLGABC1jAAhawgAWs+8CqOSWfvkQBY/fAcnDAApbdAwtYwAIWsIAFLGDZPbAcHLCAZffAAhawgAUsBwcsYNk9sBwcsIAFLGB5XmABC1gODljAsntg3XfhWj6lSX9/a5/m+NQHWMACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawgAUsYAELWMACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawWgBUzzSABSxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMASsIAFLGABC1jAApaABSxgAUvAAhawgAUsYLWC5ROUO+EFObCABSxgAQtYwHIxvRdgAQtYwAIWsIAFLGABC1jAApb3AixgAQtYwAIWsIAFLGABC1jA8l6ABSxgAQtYS2B53v9cuHSgW86jOGB5XmABC1jAAhaw7B5YwAIWsIDlAnteYAELWMACFrDsHljAAhawgOUCe15gAQtYDg5YwLJ7YAELWMACVsEF9glK1gVZ++McPs0BFrCABSxgAQtYwAIWsIAFLGABC1h+wAIWsIAFLGABC1jAAhawgAUsP2ABC1jAAhawgAUsYAELWMBaAkvSZMCSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApYkYEkSsCQByyuQBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApakxr58uJuKllsKDAAAAABJRU5ErkJggg==";
		System.out.println(imageCode);
		decodeImage(imageCode, "D:\\test2.jpg");
	}
}
