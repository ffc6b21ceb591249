/*
 * Converts image files to and from Base64 text through the project's Base64Encoder. encodeImage
 * reads a whole file into memory and returns the encoded text. decodeImage(String,String) hands
 * its text to the one-argument overload and copies the resulting bytes into a file, creating
 * missing parent directories first. It returns the file's length, or 0 for empty arguments or any
 * failure. main writes an embedded sample payload to a fixed local path.
 */
package cn.com.talrolor.sms.channel.http.template.mmsYssms;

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
	* base64编码，Gif同JPG  
	* @param imageUrl  
	* @return  
	*/   
	public static String encodeImage(String imageUrl) {    
		InputStream in = null;    
		byte[] imageByte = null;   
		try {       
			in = new FileInputStream(new File(imageUrl));       
			// The buffer is sized from available(), and a single read is then made into it.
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
	* base64解码  
	* @param imageCode  
	* @param imageUrl  
	* @return  
	*/   
	public static long decodeImage(String imageCode, String imageUrl) {    
		// Nothing touches the disk when StringUtil reports either argument as null or empty.
		if(StringUtil.isNullOrEmpty(imageCode) || StringUtil.isNullOrEmpty(imageUrl)){
			return 0;
		}
		File targetFile = new File(imageUrl);
		// A bare file name has no parent, so no directories are created in that case.
		if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
			targetFile.getParentFile().mkdirs();
		}
		try {
			byte[] imageByte = decodeImage(imageCode);
			InputStream in = new ByteArrayInputStream(imageByte);
			OutputStream out = new FileOutputStream(targetFile);
			// 一旦建立输入输出流,就可以使用read()和write()方法进行输入输出了。
			byte[] buf = new byte[1024];
			int len = 0;
			// ByteArrayInputStream returns -1 at the end of its bytes, which ends the 1024-byte
			// copy loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
	        in.close();    
		} catch (Exception e) {   
			logger.error("Base64解码图片文件出现异常");
			e.printStackTrace();    
			// Failure returns the same 0 as the empty-input case, so callers cannot tell the two
			// apart.
			return 0L;
		}     
		// The length of the file now on disk, equal to the number of decoded bytes written; 3
		// decoded bytes give 3.
		return targetFile.length();
	}
	
	/**
	 * Decoding is delegated entirely to Base64Encoder.
	 */
	public static byte[] decodeImage(String imageCode){    
		return Base64Encoder.decode(imageCode);
	}
	
	/**  
	* 方法入口 
	* @param args  
	*/   
	public static void main(String[] args) {    
		 // Sample Base64 payload used only by this manual test entry point.
		 String imageCode = "iVBORw0KGgoAAAANSUhEUgAAASwAAAEsCAYAAAB5fY51AAAGqUlEQVR42u3dsbHjMABDQfbftN2AU1kgsG/G+UkE9yLNPx9JuqTjFUgCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkoAlScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkoAlScCSJGBJAlbKv/r4/frJXsr3AiwDBJa9AMsADdBe7AVYBggsewGWARogsOwFWAZogPZiL8DyA5a9AMsADRBY9gIsAzRAe7EXYPkBy16AVTDAtQvXcoHtxfMCywCBZS/AciDAApb7ASwDBJa9eF5geV5g2QuwHAiwgOV+AMsAgWUvnhdYwAKWvQDLgQALWO4HsAwQWPYCLAeSfjGBZS9v7gVYBggsYAELWAYILHsBFrCABSxgAcsAgQUsYAHLAIFlL8ACFrCABSxgGSCwgAUsYBkgsOwFWMACFrCABSwDzHnetfO1F2ABC1jAAhawDBBY9gIsYAELWPYCLGABC1jAApYBAstegAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7ARawXDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAKW9yxgAQtYwBKwgAUsYAELWMDyngUsYAELWMACFrCABSxgAQtYwBKwgNr96UbLJy0+4QEWsIAFLGAJWMACFrCABSxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCWwEr/dMMfb+i+mD71ARawgAUsAQtYwAIWsIAFLGABC1jAAhawBCxgAQtYwAIWsIAFLGABC1jAErCABSxgAQtYwAIWsID1/AVZu+i6c6d2ACxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCABSxgyUXyHwPwgSVgAUvAErCABSwBC1jAApaABSwBS8ACFrAELGABC1gCFrAELAELWMASsIAlYKVfuJZPLVr+eIM/pgEsYAELWMACFrCABSxgAcsPWMACFrCABSxgAQtYwAIWsIDlByxgAQtYwAIWsIAFLGABC1jAAhawgAWs+8CqOSWfvkQBY/fAcnDAApbdAwtYwAIWsIAFLGDZPbAcHLCAZffAAhawgAUsBwcsYNk9sBwcsIAFLGB5XmABC1gODljAsntg3XfhWj6lSX9/a5/m+NQHWMACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawgAUsYAELWMACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawWgBUzzSABSxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMASsIAFLGABC1jAApaABSxgAUvAAhawgAUsYLWC5ROUO+EFObCABSxgAQtYwHIxvRdgAQtYwAIWsIAFLGABC1jAApb3AixgAQtYwAIWsIAFLGABC1jA8l6ABSxgAQtYS2B53v9cuHSgW86jOGB5XmABC1jAAhaw7B5YwAIWsIDlAnteYAELWMACFrDsHljAAhawgOUCe15gAQtYDg5YwLJ7YAELWMACVsEF9glK1gVZ++McPs0BFrCABSxgAQtYwAIWsIAFLGABC1h+wAIWsIAFLGABC1jAAhawgAUsP2ABC1jAAhawgAUsYAELWMBaAkvSZMCSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApYkYEkSsCQByyuQBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApakxr58uJuKllsKDAAAAABJRU5ErkJggg==";
		 System.out.println(imageCode);
		 decodeImage(imageCode, "D:\\test2.jpg");
	}
}
