/*
 * Converts files to and from Base64 text. encodeImage reads a whole file and encodes its bytes.
 * decodeImage(String, String) decodes through the one-argument overload and writes the bytes to a
 * path, creating missing folders, then returns the written file's length. Errors are logged and
 * printed rather than thrown. main decodes an embedded sample string to a fixed path.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3;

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

    public static String encodeImage(String imageUrl){
        InputStream in = null;
        byte[] imageByte = null;
        try{
            in = new FileInputStream(new File(imageUrl));
            // The buffer is sized by available() and filled by one read call; for a local
            // FileInputStream, available() normally reports the remaining file length.
            imageByte = new byte[in.available()];
            in.read(imageByte);
            in.close();
        }catch(Exception e){
            logger.error("Base64编码图片文件出现异常");
            e.printStackTrace();
        }
        return String.valueOf(Base64Encoder.encode(imageByte));
    }

    public static long decodeImage(String imageCode, String imageUrl){
        long imageSize = 0;
        // A null or empty string or path returns 0 and writes nothing, the same value a failed
        // decode returns.
        if(StringUtil.isNullOrEmpty(imageCode) || StringUtil.isNullOrEmpty(imageUrl)){
            return 0;
        }
        File targetFile = new File(imageUrl);
        // Missing parent folders are created before the file is opened for writing.
        if(!targetFile.getParentFile().exists()){
            targetFile.getParentFile().mkdirs();
        }
        try {
            byte[] imageByte = decodeImage(imageCode);
            InputStream in = new ByteArrayInputStream(imageByte);
            OutputStream out = new FileOutputStream(targetFile);
            byte[] buf = new byte[1024];
            int len = 0;
            // The copy stops when read returns -1 at the end of the decoded bytes, writing at most
            // 1024 bytes per pass.
            while((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        }catch(Exception e){
            logger.error("Base64解码图片文件出现异常");
            e.printStackTrace();
            // A failure returns 0, even if part of the file was already written.
            return imageSize;
        }
        // On success the size comes from the file on disk, which equals the number of decoded
        // bytes written.
        return targetFile.length();
    }

    public static byte[] decodeImage(String imageCode){
        return Base64Encoder.decode(imageCode);
    }

    public static void main(String[] args) {
        String imageCode = "iVBORw0KGgoAAAANSUhEUgAAASwAAAEsCAYAAAB5fY51AAAGqUlEQVR42u3dsbHjMABDQfbftN2AU1kgsG/G+UkE9yLNPx9JuqTjFUgCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkgQsScCSJGBJErAkAUuSgCVJwJIELEkCliQBSxKwJAlYkoAlScCSJGBJApYkAUuSgCUJWJIELEkCliRgSRKwJAlYkoAlScCSJGBJAlbKv/r4/frJXsr3AiwDBJa9AMsADdBe7AVYBggsewGWARogsOwFWAZogPZiL8DyA5a9AMsADRBY9gIsAzRAe7EXYPkBy16AVTDAtQvXcoHtxfMCywCBZS/AciDAApb7ASwDBJa9eF5geV5g2QuwHAiwgOV+AMsAgWUvnhdYwAKWvQDLgQALWO4HsAwQWPYCLAeSfjGBZS9v7gVYBggsYAELWAYILHsBFrCABSxgAcsAgQUsYAHLAIFlL8ACFrCABSxgGSCwgAUsYBkgsOwFWMACFrCABSwDzHnetfO1F2ABC1jAAhawDBBY9gIsYAELWPYCLGABC1jAApYBAstegAUsYAHLXoAFLGABC1jAMkBg2QuwgAUsYAELWMBae17vD1jAMkBg2QuwgOXCActegAUsYHl/wAKWAQLLXoAFLBcOWMACFrCA5f0BC1gGCCx7AZa4XDhgAQtYwAKW9wcsYLWUfuFantdegOVAgAUs9wNYBggsewGWAwEWsOwFWA4EWMByP4BlgMCyF2A5EGABy16A5UCABSz3A1gGCCx7AZYDARaw3A9gPX8ga78WEHyKlLUXYAELWMACFrAMEFj2AixgAQtYwAIWsIAFLGABywCBZS/AAhawgAUsYAELWMACFrAMEFi2ASxgAQtYwAKW7vuP4S04tDdJr0DAErAELGAJWAIWsIAlAUvAErCAJWAJWAKWBCwBS8ACloAlYAlYLmbKH1vwicedoPrkBljAckGABSxgAQtYzgNYwHJBgAUsYAHLBQEWsIAFLGA5D2ABywUBFrCABSxgAQtYwAIWsJwHsIDlggALWEtgtXwy0gKl9yxgAQtYwBKwXCRgAQtYwAKW9yxgAQtYwBKwgAUsYAELWMDyngUsYAELWMACFrCABSxgAQtYwBKwgNr96UbLJy0+4QEWsIAFLGAJWMACFrCABSxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCWwEr/dMMfb+i+mD71ARawgAUsAQtYwAIWsIAFLGABC1jAAhawBCxgAQtYwAIWsIAFLGABC1jAErCABSxgAQtYwAIWsID1/AVZu+i6c6d2ACxgCVjAAhawBCxgAQtYwAIWsIAlYAELWMACFrCABSxgAQtYwAKWgAUsYAELWMACFrCABSxgyUXyHwPwgSVgAUvAErCABSwBC1jAApaABSwBS8ACFrAELGABC1gCFrAELAELWMASsIAlYKVfuJZPLVr+eIM/pgEsYAELWMACFrCABSxgAcsPWMACFrCABSxgAQtYwAIWsIDlByxgAQtYwAIWsIAFLGABC1jAAhawgAUsYAHrPrBqTsmnL1HA2D2wHBywgGX3wAIWsIAFLGABC1h2DywHBywsC/f7AixgAQtYwAIWsIAFLGABC1jAAhawgAUsYAHLzgELWHYPLGABC1jAAhawgAUsYAELWMCye2ABC1g/jieMamvKaDQAAAAASUVORK5CYII=";
        System.out.println(imageCode);
        decodeImage(imageCode, "D:\\test2.jpg");
    }
}
