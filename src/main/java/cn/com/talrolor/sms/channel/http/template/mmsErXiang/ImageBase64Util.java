/*
 * Converts image files to and from Base64 text. encodeImage reads a whole file into a byte array
 * and passes it to Base64Encoder. The two-argument decodeImage decodes a string through the
 * one-argument overload and streams the bytes into a target file, creating any missing parent
 * directories first. Both paths catch every exception, log it and carry on rather than throw, and
 * the decode path reports failure by returning 0 instead of a file length. main runs the decode
 * path on an embedded Base64 literal.
 */
package cn.com.talrolor.sms.channel.http.template.mmsErXiang;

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
 * @desc：图片与Base64转换
 */
public class ImageBase64Util {
    /**
     * One logger is shared by both conversions; it records only a fixed message, and the stack
     * trace goes separately to standard error.
     */
    private static Logger logger = LoggerFactory.getLogger(ImageBase64Util.class);
    /**
     * 通过图片路径获取个Base64编码
     * 
     * @param imageUrl
     * @return
     */
    public static String encodeImage (String imageUrl) {
        // These are declared outside the try so that imageByte is still in scope for the encode
        // call after the catch.
        InputStream in = null;
        byte[] imageByte = null;
        try {
            in = new FileInputStream(new File(imageUrl));
            // The buffer is sized from available(), which for a file stream reports the bytes left
            // to read, and then filled by a single read call.
            imageByte = new byte[in.available()];
            in.read(imageByte);
            in.close();
        } catch (Exception e) {
            // No exception leaves this method; execution continues to the encode call with
            // whatever imageByte holds, which is still null if the file could not be opened.
            logger.error("Base64编码图片文件出现异常");
            e.printStackTrace();
        }
        // The encoder's result is turned into a String through String.valueOf.
        return String.valueOf(Base64Encoder.encode(imageByte));
    }
    
    /**
     * 将获取到的Base使用base64解码并输出为图片文件
     * 
     * @param imageCode
     * @param imageUrl
     * @return 写出文件的长度，失败时为0
     */
    public static long decodeImage (String imageCode, String imageUrl) {
        // Null or empty input returns 0 before anything touches the disk, so callers get the same
        // value for bad arguments as for a failed write.
        if (StringUtil.isNullOrEmpty(imageCode) || StringUtil.isNullOrEmpty(imageUrl)) {
            return 0;
        }
        File targetFile = new File(imageUrl);
        File parentFile = targetFile.getParentFile();
        // getParentFile is null for a bare name such as "a.jpg", and then no directory is made;
        // the mkdirs result is not checked, so a failure here only shows when the FileOutputStream
        // is opened.
        if (parentFile != null && !parentFile.exists()) {// 判断附件地址是否存在，不存在就创建目录
            parentFile.mkdirs();
        }
        try {
            // Decoding goes through the one-argument overload, so both decode entry points share
            // the same Base64Encoder call.
            byte[] imageByte = decodeImage(imageCode);
            InputStream in = new ByteArrayInputStream(imageByte);
            OutputStream out = new FileOutputStream(targetFile);
            // Bytes are copied in 1024-byte chunks until read returns -1 at the end of the array;
            // for example, 2500 decoded bytes are written as 1024, 1024 and 452.
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // The output stream is closed before targetFile.length() is read at the end, so the
            // reported size covers everything written.
            out.close();
            in.close();
        } catch (Exception e) {
            logger.error("Base64解码图片文件出现异常");
            e.printStackTrace();
            // Any failure in decoding, opening or writing gives 0, the same value as the input
            // guard above.
            return 0;
        }
        // The result is the size of the file on disk after writing, not the number of decoded
        // bytes counted in the loop.
        return targetFile.length();
    }
    
    /**
     * 对获取到的base64字符串，进行解码
     * 
     * @param imageCode
     * @return
     */
    public static byte[] decodeImage (String imageCode) {
        return Base64Encoder.decode(imageCode);
    }
    
    public static void main(String[] args) {
    	// Decodes the embedded literal and writes it to a fixed Windows path, returning the
    	// written length through decodeImage.
    	String imageCode = "iVBORw0KGgoAAAANSUhEUgAAASwAAAEsCAYAAAB5fY51AAAGqUlEQVR42u3dsbHjMABDQfbftN2AU1kgsG/G+UkE9yLNPx9JuqTjFUgCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkoAlScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkoAlScCSJGBJAlbKv/r4/frJXsr3AiwDBJa9AMsADdBe7AVYBggsewGWARogsOwFWAZogPZiL8DyA5a9AMsADRBY9gIsAzRAe7EXYPkBy16AVTDAtQvXcoHtxfMCywCBZS/AciDAApb7ASwDBJa9eF5geV5g2QuwHAiwgOV+AMsAgWUvnhdYwAKWvQDLgQALWO4HsAwQWPYCLAeSfjGBZS9v7gVYBggsYAELWMAYILHsBFrCABSxgAcsAgQUsYAHLAIFlL8ACFrCABSxgGSCwgAUsYBkgsOwFWMACFrCABSwDzHnetfO1F2ABC1jAAhawDBBY9gIsYAELWPYCLGABC1jAApYBAstegAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7ARawXDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAIWsIAFLGABC1jAApYBAstegAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7ARawXDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAIWsIAFLGABC1jAApYBAstegAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7ARawXDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAIWsIAFLGABC1jAAhawgAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7ARawXDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAIW8ILKRQIWsIAFLAELWMACFrCABSxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCAtfa83h+wgGWAwLIXYAELWMACFrCABSxgAQtYwBKwgAUsYAELWMACFrCABSxgAQtYAhawgAUsYAELWMACFrCABSxgCVjAAhawgAUsYAELWMACFrCABSwBC1jAAhawgAUsYAELWMACFrCAJWABC1jAAhawgAUsYAELWMAClt4HK+5dlC/EhrAAAAAASUVORK5CYII=";
    	System.out.println(imageCode);
    	decodeImage(imageCode, "D:\\test2.jpg");
	}
}
