/*
 * Converts image files to and from Base64 text. encodeImage reads a whole file into one byte array
 * and hands it to Base64Encoder. The two-argument decodeImage turns Base64 text into bytes through
 * the one-argument overload, writes them to a file, and reports the file's size. Failures are
 * logged, not thrown: encoding still goes on to the encoder call, and decoding returns 0.
 */
package cn.com.talrolor.sms.channel.http.template.mmsbaiwu;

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
 * 进行图片文件的base64编码与解码操作
 *
 */
public class ImageBase64Util {
	
	/**
	 * One logger shared by every static method here, used only to record failures before the stack
	 * trace is printed.
	 */
	private static Logger logger = LoggerFactory.getLogger(ImageBase64Util.class);
	
	/**
	 * 对图片文件进行base64编码
	 * @param imageUrl 图片路径
	 * @return 编码字符串
	 */
	public static String encodeImage(String imageUrl) {
		InputStream in = null;  
		byte[] imageByte = null;  
		try {  
			in = new FileInputStream(new File(imageUrl));  
			// The buffer is sized from available(), and the file is filled by a single read into
			// it, so the whole image is held in memory at once.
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
	 * 对base64字符串进行解码并输出文件
	 * @param imageCode 编码字符串
	 * @param imageUrl 文件输出路径
	 */
	public static long decodeImage(String imageCode, String imageUrl) {
		if( StringUtil.isNullOrEmpty(imageCode) || StringUtil.isNullOrEmpty(imageUrl) ) {
			return 0;
		}
		File targetFile = new File(imageUrl);  
		// Missing parent directories are created before the FileOutputStream opens, because
		// opening a stream in a directory that does not exist fails.
		if( !targetFile.getParentFile().exists() ){
			targetFile.getParentFile().mkdirs();
		}
		try {
			byte[] imageByte = decodeImage(imageCode);  
			InputStream in = new ByteArrayInputStream(imageByte);  
			OutputStream out = new FileOutputStream(targetFile);  
			// The data is copied in 1024-byte chunks. For example, 2500 decoded bytes are written
			// as 1024, 1024 and 452 bytes, and the loop ends when read returns -1.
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
			return 0;
		}
		// The size is read from disk after both streams are closed, so it reflects what was
		// actually written.
		return targetFile.length();
	}
	
	/**
	 * 解码方法
	 * @param imageCode 编码字符串
	 * @return 字节数组
	 */
	public static byte[] decodeImage(String imageCode) {
		return Base64Encoder.decode(imageCode);
	}
	
	public static void main(String[] args) {
		String imageCode = "iVBORw0KGgoAAAANSUhEUgAAASwAAAEsCAYAAAB5fY51AAAGqUlEQVR42u3dsbHjMABDQfbftN2AU1kgsG/G+UkE9yLNPx9JuqTjFUgCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkoAlScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkoAlScCSJGBJAlbKv/r4/frJXsr3AiwDBJa9AMsADdBe7AVYBggsewGWARogsOwFWAZogPZiL8DyA5a9AMsADRBY9gIsAzRAe7EXYPkBy16AVTDAtQvXcoHtxfMCywCBZS/AciDAApb7ASwDBJa9eF5geV5g2QuwHAiwgOV+AMsAgWUvnhdYwAKWvQDLgQALWO4HsAwQWPYCLAeSfjGBZS9v7gVYBggsYAELWMYILHsBFrCABSxgAcsAgQUsYAHLAIFlL8ACFrCABSxgGSCwgAUsYBkgsOwFWMACFrCABSwDzHnetfO1F2ABC1jAAhawDBBY9gIsYAELWPYCLGABC1jAApYBAstegAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7ARawXDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAKW9yxgAQtYwBKwgAUsYAELWMDyngUsYAELWMACFrCABSxgAQtYwBKwgNr96UbLJy0+4QEWsIAFLGAJWMACFrCABSxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCWwEr/dMMfb+i+mD71ARawgAUsAQtYwAIWsIAFLGABC1jAAhawBCxgAQtYwAIWsIAFLGABC1jAErCABSxgAQtYwAIWsID1/AVZu+i6c6d2ACxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMASsIAFLGABC1jAApaABSxgAUvAAhawgAUsYLWC5ROUO+EFObCABSxgAQtYwHIxvRdgAQtYwAIWsIAFLGABC1jAApb3AixgAQtYwAIWsIAFLGABC1jA8l6ABSxgAQtYS2B53v9cuHSgW86jOGB5XmABC1jAAhaw7B5YwAIWsIDlAnteYAELWMACFrDsHljAAhawgOUCe15gAQtYDg5YwLJ7YAELWMACVsEF9glK1gVZ++McPs0BFrCABSxgAQtYwAIWsIAFLGABC1h+wAIWsIAFLGABC1jAAhawgAUsP2ABC1jAAhawgAUsYAELWMBaAkvSZMCSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApYkYEkSsCQByyuQBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApakxr58uJuKllsKDAAAAABJRU5ErkJggg==";
		System.out.println(imageCode);
		// The returned file length is ignored here. The call only shows a decode-and-write run
		// against a fixed path.
		ImageBase64Util.decodeImage(imageCode, "D:\\test2.jpg");
	}
}
