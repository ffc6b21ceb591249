/*
 * Converts image files to Base64 text and back with the project's Base64Encoder. encodeImage reads
 * the whole file into memory and encodes it. decodeImage(String, String) decodes through the
 * one-argument overload and writes the bytes to disk in 1024-byte chunks, creating missing parent
 * folders first. Both methods log and print exceptions instead of throwing them. main decodes an
 * embedded sample to a fixed path.
 */
package cn.com.talrolor.sms.channel.http.template.mmsFuxin;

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
	 * 获取图片Base64码
	 * @param imageUrl
	 * @return
	 */
	public static String encodeImage(String imageUrl){
		InputStream in = null;
		byte[] imageByte = null;
		try {
			in = new FileInputStream(new File(imageUrl));
			// The array is sized from available(), so the whole file is held in memory at once
			// before encoding.
			imageByte = new byte[in.available()];
			in.read(imageByte);
			in.close();
		} catch (Exception e) {
			// Errors are only logged and printed, never rethrown, so callers see no exception from
			// this method.
			logger.error("Base64编码图片文件出现异常");
			e.printStackTrace();
		}
		// String.valueOf turns the encoder's result into the returned String.
		return String.valueOf(Base64Encoder.encode(imageByte));
	}
	
	/**
	 * Base64解码图片
	 * @param imageCode
	 * @param imageUrl
	 * @return 图片字节
	 */
	public static long decodeImage(String imageCode,String imageUrl){
		// A null or empty argument returns 0, the same value used when writing fails, so 0 means
		// nothing was written.
		if(StringUtil.isNullOrEmpty(imageCode) || StringUtil.isNullOrEmpty(imageUrl)){
			return 0L;
		}
		File targetFile = new File(imageUrl);
		// getParentFile is null for a bare file name such as "a.jpg", so folders are created only
		// when the path names a folder that does not exist yet.
		File parentFile = targetFile.getParentFile();
		if(parentFile != null && !parentFile.exists()){
			parentFile.mkdirs();
		}
		try {
			byte[] imageByte = decodeImage(imageCode);
			InputStream in = new ByteArrayInputStream(imageByte);
			OutputStream out = new FileOutputStream(targetFile);
			byte[] buf = new byte[1024];
			int len = 0;
			// Copies until read returns -1 at end of data; for example, 2500 decoded bytes are
			// written as 1024, 1024 and 452.
			while((len=in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			logger.error("Base64解码图片文件出现异常");
			e.printStackTrace();
			return 0L;
		}
		// On success the result is the size of the written file, which equals the number of
		// decoded bytes.
		return targetFile.length();
	}
	
	/**
	 * Base64解码图片
	 * @param imageCode
	 * @return
	 */
	public static byte[] decodeImage(String imageCode){
		return Base64Encoder.decode(imageCode);
	}
	
	/**
	 * 测试main
	 * @param args
	 */
	public static void main(String[] args) {
		// Sample payload for this test entry point, which prints it and writes the decoded bytes
		// to a fixed Windows path.
		String imageCode = "iVBORw0KGgoAAAANSUhEUgAAASwAAAEsCAYAAAB5fY51AAAGqUlEQVR42u3dsbHjMABDQfbftN2AU1kgsG/G+UkE9yLNPx9JuqTjFUgCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkoAlScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkoAlScCSJGBJAlbKv/r4/frJXsr3AiwDBJa9AMsADdBe7AVYBggsewGWARogsOwFWAZogPZiL8DyA5a9AMsADRBY9gIsAzRAe7EXYPkBy16AVTDAtQvXcoHtxfMCywCBZS/AciDAApb7ASwDBJa9eF5geV5g2QuwHAiwgOV+AMsAgWUvnhdYwAKWvQDLgQALWO4HsAwQWPYCLAeSfjGBZS9v7gVYBggsYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAKW9yxgAQtYwBKwgAUsYAELWMDyngUsYAELWMACFrCABSxgAQtYwBKwgNr96UbLJy0+4QEWsIAFLGAJWMACFrCABSxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCWwEr/dMMfb+i+mD71ARawgAUsAQtYwAIWsIAFLGABC1jAAhawBCxgAQtYwAIWsIAFLGABC1jAErCABSxgAQtYwAIWsID1/AVZu+i6c6d2ACxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCABSxgyUXyHwPwgSVgAUvAErCABSwBC1jAApaABSwBS8ACFrAELGABC1gCFrAELAELWMASsIAlYKVfuJZPLVr+eIM/pgEsYAELWMACFrCABSxgAcsPWMACFrCABSxgAQtYwAIWsIDlByxgAQtYwAIWsIAFLGABC1jAAhawgAWs+8CqOSWfvkQBY/fAcnDAApbdAwtYwAIWsIAFLGDZPbAcHLCAZffAAhawgAUsBwcsYNk9sBwcsIAFLGB5XmABC1gODljAsntg3XfhWj6lSX9/a5/m+NQHWMACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawgAUsYAELWMACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawWgBUzzSABSxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMASsIAFLGABC1jAApaABSxgAUvAAhawgAUsYLWC5ROUO+EFObCABSxgAQtYwHIxvRdgAQtYwAIWsIAFLGABC1jAApb3AixgAQtYwAIWsIAFLGABC1jA8l6ABSxgAQtYS2B53v9cuHSgW86jOGB5XmABC1jAAhaw7B5YwAIWsIDlAnteYAELWMACFrDsHljAAhawgOUCe15gAQtYDg5YwLJ7YAELWMACVsEF9glK1gVZ++McPs0BFrCABSxgAQtYwAIWsIAFLGABC1h+wAIWsIAFLGABC1jAAhawgAUsP2ABC1jAAhawgAUsYAELWMBaAkvSZMCSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApYkYEkSsCQByyuQBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApakxr58uJuKllsKDAAAAABJRU5ErkJggg==";
		System.out.println(imageCode);
		decodeImage(imageCode, "D:\\test2.jpg");
	}
}
