/*
 * Converts image files to and from Base64 text through Base64Encoder. encodeImage reads a whole
 * file into one byte array and encodes it. The two-argument decodeImage decodes through the
 * one-argument overload, creates missing parent directories, streams the bytes into the target
 * file and returns the file's size. Exceptions are logged and not rethrown; decoding reports them
 * as 0. main writes an embedded string to a fixed path.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210330;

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
 * Base64 图片加密解密
 */
public class ImageBase64Util {
	private static Logger logger = LoggerFactory.getLogger(ImageBase64Util.class);
	
	/**
	 * 读取图片base64编码
	 * @param imageUrl
	 * @return
	 */
	public static String encodeImage(String imageUrl) {
	    // Declared outside the try so the stream exists before the file is opened; an exception
	    // thrown after opening skips the close call.
	    InputStream in = null;
	    byte[] imageByte = null;
	    
	    try {
	    	in = new FileInputStream(new File(imageUrl));
	        // On a freshly opened FileInputStream, available() gives the bytes remaining in the
	        // file, so the array is sized to the whole file.
	        imageByte = new byte[in.available()];
	        in.read(imageByte);
	        in.close();
		} catch (Exception e) {
			logger.error("Base64编码图片文件出现异常");
			e.printStackTrace();
		}
	    // If opening or reading throws before the array is created, imageByte is still null when
	    // it reaches the encoder; String.valueOf turns the encoder's result into text.
	    return String.valueOf(Base64Encoder.encode(imageByte));
	}

	/**
	 * 将BASE64编码字符串转换为图片并且保存到指定的位置
	 * @param imageCode
	 * @param imageUrl 图片文件路径
	 */
	public static long decodeImage(String imageCode, String imageUrl) {
        // Either argument null or empty returns 0 without touching the file system; 0 is also what
        // a failed decode returns below.
        if(StringUtil.isNullOrEmpty(imageCode) || StringUtil.isNullOrEmpty(imageUrl))
            return 0;
        File targetFile = new File(imageUrl);
        // getParentFile is null for a bare file name such as "a.jpg", hence the null check; mkdirs
        // creates every missing level of the path.
        File parentFile = targetFile.getParentFile();
        if(parentFile != null && !parentFile.exists()){
        	parentFile.mkdirs();
        }
        
        try {
            byte[] imageByte = decodeImage(imageCode);
            InputStream in = new ByteArrayInputStream(imageByte);
            OutputStream out = new FileOutputStream(targetFile);
            // Copies in 1024-byte chunks; read returns -1 once the array is exhausted, which ends
            // the loop.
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
        	// Any decode or write exception returns 0, so a caller sees the same value as for
        	// empty input.
        	return 0;
        }
        // FileOutputStream truncates an existing file and the loop writes each decoded byte once,
        // so this length equals the decoded array's length.
        return targetFile.length();
    }
	
	/**
	 * Thin wrapper over Base64Encoder.decode; the file-writing overload above calls it.
	 */
	public static byte[] decodeImage(String imageCode) {
        return Base64Encoder.decode(imageCode);
    }

	/**
	 * Demonstration entry point that prints the embedded string and writes its decoded bytes to a
	 * fixed Windows path.
	 */
	public static void main(String[] args){
		String imageCode =  "iVBORw0KGgoAAAANSUhEUgAAASwAAAEsCAYAAAB5fY51AAAGqUlEQVR42u3dsbHjMABDQfbftN2AU1kgsG/G+UkE9yLNPx9JuqTjFUgCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkoAlScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkgQsScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkgQsScCSJGBJAlbKv/r4/frJXsr3AiwDBJa9AMsADdBe7AVYBggsewGWARogsOwFWAZogPZiL8DyA5a9AMsADRBY9gIsAzRAe7EXYPkBy16AVTDAtQvXcoHtxfMCywCBZS/AciDAApb7ASwDBJa9eF5geV5g2QuwHAiwgOV+AMsAgWUvnhdYwAKWvQDLgQALWO4HsAwQWPYCLAeSfjGBZS9v7gVYBggsYAELWMAyQGDZC7CABSxgAQtYBggsYAELWAYILHsBFrCABSxgAcsAgQUsYAHLAIFlL8ACFrCABSxgGWDO867dr70ACyxgAQtYwDJAYNkLsIAFLGDZC7CABSxgAQtYBggsewEWsIAFLHsBFrCABSxgAcsAgWUvwAIWsIAFLGABa+15vT9gAcsAgWUvwAKWCwcsewEWsIDl/QELWAYILHsBFrBcOGABC1jAApb3ByxgGSCw7AVYwHLhgAUsYAELWN4fsIDVUvqFa3leewGWAwEWsNwPYBkgsOwFWA4EWMCyF2A5EGABy/0AlgECy16A5UCABSx7AZYDARaw3A9gGSCw7AVYDgRYwHI/gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrCMAFbCMBSxgAQtYwAKWgAUsYAELWMACFrCAJWAJWAIWsIAlYAlYAhawgCVgCVjAApaAJWAJWMACloAlYAlYAhawBCwBC1jAErAELAELWMASsAQsAQtYAhawBCwBS8ACloAlYAkYAhawgCVgCVjAEjAELGABCxgAQsAQtYwBIwBCxgAQsYAELAAhawgAUsAAtYAhawgCVgAQtYwAIWsIAlYAELWMASsIAFLGAJWMACFrCABSxgAQtYwAIWsAQsAAELWMASsAAELGABS8ASsIAFLGABC1gAQsAAAFjAAhawAC1hAAhawAC1hAAhawAK1hAAhawgAUsYLWC5ROUO+EFObCABSxgAQtYwHIxvRdgAQtYwAIWsIAFLGABC1jAApb3AixgAQtYwAIWsIAFLGABC1jA8l6ABSxgAQtYS2B53v9cuHSgW86jOGB5XmABC1jAAhaw7B5YwAIWsIDlAnteYAELWMACFrDsHljAAhawgOUCe15gAQtYDg5YwLJ7YAELWMACVsEF9glK1gVZ++McPs0BFrCABSxgAQtYwAIWsIAFLGABC1h+wAIWsIAFLGABC1jAAhawgAUsP2ABC1jAAhawgAUsYAELWMBaAkvSZMCSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApakxr58uJuKllsKDAAAAABJRU5ErkJggg==";
		System.out.println(imageCode);
		decodeImage(imageCode,"D:\\test2.jpg");
       
    }
}
