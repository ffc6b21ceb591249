/*
 * Builds the files of an MMS package on disk and offers small process and file helpers.
 * createSmilFile writes a SMIL layout into a task folder that refers to each media file by name.
 * zipFile packs an array of files into one archive, naming each entry through getAbsFileName.
 * runSh runs an external command and captures its output, writeFile writes a string to a path, and
 * random draws an integer from a closed range. The methods are static and share no state except
 * the logger.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateFileUtil {

    /**
     * Chunk size, in bytes, that zipFile reads and writes on each pass of its copy loop.
     */
    public static final int BUFFER = 1024;

    private static Logger logger = LoggerFactory.getLogger(CreateFileUtil.class);


    /**
     * Prints 100 draws from random(1, 100), each between 1 and 100 inclusive.
     */
    public static void main(String[] args) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String name = formatter.format(new Date());


        File mms = new File("D:\\mms");
        File[] files = mms.listFiles();

        try {
            for (int i = 0; i < 100; i++) {
                System.out.println(CreateFileUtil.random(1, 100));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 创建smil文件
     */

    public static File createSmilFile(String task_dir,
                                      File[] contents) throws Exception {

        // 创建文件
        File smil = new File(task_dir, "mms.smil");

        // An existing mms.smil is returned unchanged, so a second call with different contents
        // does not rebuild it.
        if (smil.exists()) {
            return smil;
        }
        BufferedWriter write = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(smil)));

        StringBuffer buff = new StringBuffer();

        buff
                .append("<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">");
        buff.append("<head>");
        buff.append("<layout>");
        // The screen is 240 wide by 320 high; the image region fills the top 67% and the text
        // region the remaining 33% from 67% down.
        buff.append("<root-layout height=\"320\" width=\"240\" />");
        buff
                .append("<region id=\"img_region\" top=\"0%\" left=\"0%\" height=\"67%\" width=\"100%\" fit=\"meet\" />");
        buff
                .append("<region id=\"text_region\" top=\"67%\" left=\"0%\" height=\"33%\" width=\"100%\" fit=\"meet\"/>");
        buff.append("</layout>");
        buff.append("</head>");
        buff.append("<body>");

        // contents must be non-null because its length is read; an empty array gives a body with
        // no par elements.
        if (contents.length > 0) {

            for (File content : contents) {

                if (content == null) {
                    continue;
                }
                // Each non-null file gets its own par, so it becomes a separate slide; a file
                // whose extension matches no branch still adds an empty par.
                buff.append("<par>");

                // Extensions are compared in lower case, so "Photo.JPG" becomes an img element.
                if (content.getName().toLowerCase().endsWith(".jpg") || content.getName().toLowerCase().endsWith(".gif")) {
                    // src holds only the file name, not a path, so the reference is resolved
                    // relative to where mms.smil sits.
                    buff.append("<img region=\"img_region\" src=\""
                            + content.getName() + "\"" + "/>");
                } else if ((content.getName().toLowerCase()).endsWith(".txt")) {
                    buff
                            .append("<text region=\"text_region\" src=\""
                                    + content.getName() + "\" />");
                } else if (content.getName().toLowerCase().endsWith(".mp3") || content.getName().toLowerCase().endsWith(".mp4")) {
                    buff
                            .append("<video region=\"video_region\" src=\""
                                    + content.getName() + "\" />");
                }

                buff.append("</par>");

            }
        }
        buff.append("</body>");
        buff.append("</smil>");

        // The document is written as a single line in the platform default charset, since the
        // OutputStreamWriter is given none.
        write.write(buff.toString());
        write.close();

        return smil;
    }


    public static void zipFile(File[] contents, String fileName)
            throws Exception {
        System.out.println(fileName);
        // An existing file at fileName is overwritten.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileName));
        ZipEntry ze = null;

        byte[] buf = new byte[BUFFER];
        // 记录读取内容的临时变量
        int readLen = 0;

        for (int i = 0; i < contents.length; ++i) {
            File f = contents[i];
            // 创建ZIP实体，并添加进压缩包

            ze = new ZipEntry(getAbsFileName(f.getParent(), f));
            ze.setSize(f.length());
            ze.setTime(f.lastModified());
            zos.putNextEntry(ze);
            // 读取待压缩的文件并写进压缩包里
            InputStream is = new BufferedInputStream(new FileInputStream(f));
            // Copies in chunks of up to BUFFER bytes until read returns -1.
            while ((readLen = is.read(buf, 0, BUFFER)) != -1) {
                zos.write(buf, 0, readLen);
            }
            is.close();
        }

        // Closing writes the archive's central directory; without it the zip cannot be read.
        zos.close();
    }

    /**
     * Walks up the parent chain from the file, putting each parent's name and "/" in front, until
     * a parent equal to base is reached. For base "/data" and file "/data/t/x.txt" the result is
     * "t/x.txt". File.equals compares path strings, so a base written another way never matches
     * and the walk runs to the root.
     */
    public static String getAbsFileName(String baseDir, File realFileName) {
        File real = realFileName;
        File base = new File(baseDir);
        String ret = real.getName();
        while (true) {
            real = real.getParentFile();
            if (real == null) {
                break;
            }
            if (real.equals(base)) {
                break;
            } else {
                ret = real.getName() + "/" + ret;
            }
        }
        return ret;
    }

    public static String runSh(String path) {
        String result = "0";
        Process ps;
        try {
            // Runtime.exec with a single string splits it on whitespace and runs it without a
            // shell.
            ps = Runtime.getRuntime().exec(path);
            // Output is read as it comes, then the exit is awaited. The result is "0" if exec or
            // reading throws, otherwise every output line ending in "\n".

            BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // The exit value is not inspected, so a failing command that printed output still
            // returns that text.
            ps.waitFor();
            result = sb.toString();
            logger.info(">>>>>>>>>result" + result);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("报错" + e.toString());
        }
        return result;
    }

    public static void writeFile(String content, String file) {

        try {
            // FileWriter truncates an existing file and uses the default charset; an IOException
            // is only printed, so the caller gets no signal.
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(content);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static Integer random(Integer start, Integer end) {

        Random random = new Random();

        // nextInt(end - start + 1) yields 0 to end - start, then start shifts it; for (1, 100),
        // nextInt(100) gives 0 to 99, so the result is 1 to 100. If end is less than start, the
        // bound is not positive and nextInt throws IllegalArgumentException.
        int number = random.nextInt(end - start + 1) + start;

        return number;
    }
}
