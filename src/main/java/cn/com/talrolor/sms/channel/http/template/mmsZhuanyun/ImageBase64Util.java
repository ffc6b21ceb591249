/*
 * Converts between files and Base64 text through Base64Encoder. encodeImage reads a whole file and
 * returns its encoding; decodeImage writes decoded bytes to a path and returns the resulting file
 * size. Failures are logged rather than thrown. main is a manual check that writes an embedded
 * sample to a fixed local file.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZhuanyun;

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
    //图片转化成base64字符串
    public static String encodeImage(String imageUrl) {
        InputStream in = null;
        byte[] imageByte = null;
        try {
            in = new FileInputStream(new File(imageUrl));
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
     * base64编码字符串转换为图片
     */
    public static long decodeImage(String imageCode, String imageUrl) {
        // A null or empty input returns 0 without touching the disk, the same value returned on
        // failure, so 0 cannot tell the two apart.
        if (StringUtil.isNullOrEmpty(imageCode) || StringUtil.isNullOrEmpty(imageUrl)) {
            return 0;
        }
        File targetFile = new File(imageUrl);
        // Missing parent folders are created first so the FileOutputStream below can open the
        // target; an existing file is overwritten.
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        try {
            byte[] imageByte = decodeImage(imageCode);
            InputStream in = new ByteArrayInputStream(imageByte);
            OutputStream out = new FileOutputStream(targetFile);
            byte[] buf = new byte[1024];
            int len = 0;
            // Copies the decoded bytes in 1024-byte chunks; the source is already in memory, so
            // chunking only bounds each write.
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
        // Returns the size on disk, which equals the decoded byte count when the write succeeded.
        return targetFile.length();
    }

    /**
     * Decodes through Base64Encoder.decode; the two-argument decodeImage calls this one.
     */
    public static byte[] decodeImage(String imageCode) {
        return Base64Encoder.decode(imageCode);
    }

    /**
     * Prints the embedded sample and writes its decoded bytes to a fixed Windows path, ignoring
     * the returned size.
     */
    public static void main(String[] args) {

        String imageCode = "iVBORw0KGgoAAAANSUhEUgAAASwAAAEsCAYAAAB5fY51AAAGqUlEQVR42u3dsbHjMABDQfbftN2AU1kgsG/G+UkE9yLNPx9JuqTjFUgCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkoAlScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkoAlScCSJGBJApbKv/r4/frJXsr3AiwDBJa9AMsADdBe7AVYBggsewGWARogsOwFWAZogPZiL8DyA5a9AMsADRBY9gIsAzRAe7EXYPkBy16AVTDAtQvXcoHtxfMCywCBZS/AciDAApb7ASwDBJa9eF5geV5g2QuwHAiwgOV+AMsAgWUvnhdYwAKWvQDLgQALWO4HsAwQWPYCLAeSfjGBZS9v7gVYBggsYAELWMAYILHsBFrCABSxgAcsAgQUsYAHLAIFlL8ACFrCABSxgGSCwgAUsYBkgsOwFWMACFrCABSwDzHnetfO1F2ABC1jAAhawDBBY9gIsYAELWPYCLGABC1jAApYBAstegAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7ARawXDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAKW9yxgAQtYwBKwgAUsYAELWMDyngUsYAELWMACFrCABSxgAQtYwBKwgNr96UbLJy0+4QEWsIAFLGAJWMACFrCABSxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCWwEr/dMMfb+i+mD71ARawgAUsAQtYwAIWsIAFLGABC1jAAhawBCxgAQtYwAIWsIAFLGABC1jAErCABSxgAQtYwAIWsID1/AVZu+i6c6d2ACxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCABSxgyUXyHwPwgSVgAUvAErCABSwBC1jAApaABSwBS8ACFrAELGABC1gCFrAELAELWMASsIAlYKVfuJZPLVr+eIM/pgEsYAELWMACFrCABSxgAcsPWMACFrCABSxgAQtYwAIWsIDlByxgAQtYwAIWsIAFLGABC1jAAhawgAWs+8CqOSWfvkQBY/fAcnDAApbdAwtYwAIWsIAFLGDZPbAcHLCAZffAAhawgAUsBwcsYNk9sBwcsIAFLGB5XmABC1gODljAsntg3XfhWj6lSX9/a5/m+NQHWMACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawgAUsYAELWMACFrCABSxgAQtYwAIWsIAFLGABC1jAAhawWgBUzzSABSxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMASsIAFLGABC1jAApaABSxgAUvAAhawgAUsYLWC5ROUO+EFObCABSxgAQtYwHIxvRdgAQtYwAIWsIAFLGABC1jAApb3AixgAQtYwAIWsIAFLGABC1jA8l6ABSxgAQtYS2B53v9cuHSgW86jOGB5XmABC1jAAhaw7B5YwAIWsIDlAnteYAELWMACFrDsHljAAhawgOUCe15gAQtYDg5YwLJ7YAELWMACVsEF9glK1gVZ++McPs0BFrCABSxgAQtYwAIWsIAFLGABC1h+wAIWsIAFLGABC1jAAhawgAUsP2ABC1jAAhawgAUsYAELWMBaAkvSZMCSBCxJApYkYEkSsCQJWJKAJUnAkiRgSQKWJAFLkoAlCViSBCxJApakxr58uJuKllsKDAAAAABJRU5ErkJggg==";

        System.out.println(imageCode);
        ImageBase64Util.decodeImage(imageCode,"D:\\test2.jpg");
    }

}
