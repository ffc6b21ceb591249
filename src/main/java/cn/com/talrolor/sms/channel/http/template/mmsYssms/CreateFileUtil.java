/*
 * Static helpers that prepare multimedia message files on local disk and run external commands.
 * createSmilFile writes a fixed-layout SMIL descriptor into a task directory, with one par block
 * per image, text or audio/video file. zipFile packs a file array into one archive and names each
 * entry with getAbsFileName. runSh, writeFile and random stand alone, and the class shares no
 * state beyond the logger and the BUFFER constant.
 */
package cn.com.talrolor.sms.channel.http.template.mmsYssms;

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
	 * Chunk size in bytes used when copying each file's content into the zip stream.
	 */
	public static final int BUFFER = 1024;
	private static Logger logger = LoggerFactory.getLogger(CreateFileUtil.class);

	/**
	 * Prints 100 random integers, each between 1 and 100 inclusive.
	 */
	public static void main(String[] args) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = formatter.format(new Date());
		File mms = new File("D:\\mms");
		File[] fs = mms.listFiles();
		try {
			for (int i = 0; i < 100; i++) {
				System.out.println(random(1,100));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 为多个文件生成smil文件,smil文件名为mms.smil
	 * 
	 * @param task_dir
	 * @param contents
	 * @return
	 * @throws Exception
	 */
	public static File createSmilFile(String task_dir,File[] contents) throws Exception {
		File smil = new File(task_dir, "mms.smil");
		// An existing mms.smil is returned untouched, so its body is not rebuilt even when
		// contents differ from what it lists.
		if(smil.exists()){
			return smil;
		}
		// 生成smil文件
		BufferedWriter write = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(smil)));
		StringBuffer buff = new StringBuffer();
		buff.append("<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">");
		buff.append("<head>");
		buff.append("<layout>");
		// The screen is 240 wide by 320 high; the image region takes the top 67% and the text
		// region the remaining 33% below it.
		buff.append("<root-layout height=\"320\" width=\"240\" />");
		buff.append("<region id=\"img_region\" top=\"0%\" left=\"0%\" height=\"67%\" width=\"100%\" fit=\"meet\" />");
		buff.append("<region id=\"text_region\" top=\"67%\" left=\"0%\" height=\"33%\" width=\"100%\" fit=\"meet\"/>");
		buff.append("</layout>");
		buff.append("</head>");
		buff.append("<body>");
		// An empty array yields a body with no par elements.
		if(contents.length >0 ){
			for (File content : contents) {
				// Null entries are skipped entirely; a file with any other extension still
				// produces an empty par pair.
				if(content!=null){
					buff.append("<par>");
					// Extension checks are case-insensitive, so PHOTO.JPG is treated like
					// photo.jpg.
					if (content.getName().toLowerCase().endsWith(".jpg") || content.getName().toLowerCase().endsWith(".gif")) {
						buff.append("<img region=\"img_region\" src=\"" + content.getName() + "\"/>");
					} else if (content.getName().toLowerCase().endsWith(".txt")) {
						buff.append("<text region=\"text_region\" src=\"" + content.getName() + "\" />");
					} else if (content.getName().toLowerCase().endsWith(".mp3") || content.getName().toLowerCase().endsWith(".mp4")) {
						// Both mp3 and mp4 files become video elements.
						buff.append("<video region=\"video_region\" src=\"" + content.getName() + "\" />");
					}
					buff.append("</par>");
				}
			}
		}
		buff.append("</body>");
		buff.append("</smil>");
		// OutputStreamWriter was built without a charset, so the text is encoded in the platform
		// default charset.
		write.write(buff.toString());
		write.close();
		return smil;
	}

	/**
	 * 把多个文件打包成zip文件
	 * @param contents
	 * @param fileName
	 * @throws Exception
	 */
	public static void zipFile(File[] contents, String fileName) throws Exception {
		System.out.println(fileName);
		// FileOutputStream replaces any existing file at fileName.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileName));
		ZipEntry ze = null;
		byte[] buf = new byte[BUFFER];
		int readLen = 0;
		// 遍历待压缩的文件,分别添加到压缩包中
		for (int i = 0; i < contents.length; i++) {
			File f = contents[i];
			// 创建ZipEntry对象,并放入ZipOutputStream中
			ze = new ZipEntry(getAbsFileName(f.getParent(), f));
			// Size and timestamp come from the file's metadata before its bytes are written.
			ze.setSize(f.length());
			ze.setTime(f.lastModified());
			zos.putNextEntry(ze);
			// 读取待压缩的文件并写进压缩包里
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			// Each pass writes exactly readLen bytes, so the final partial chunk is copied without
			// padding.
			while ((readLen = is.read(buf, 0, BUFFER)) != -1) {
				zos.write(buf, 0, readLen);
			}
			is.close();
		}
		// Closing the stream writes the archive's central directory; without it the zip is
		// unreadable.
		zos.close();
	}

	/**
	 * 给定根目录，返回另一个文件名相对于根目录的路径 . 例如： c:\base\test\2\aa.java
	 * getAbsFileName("c:\base", f) 返回：test/2/aa.java
	 */
	public static String getAbsFileName(String baseDir, File realFileName) {
		// Walks up the parent chain, prepending each directory name and "/", until a parent equals
		// base. For base c:\base and c:\base\test\2\aa.java the result goes aa.java, then
		// 2/aa.java, then test/2/aa.java, and the next parent matches. File.equals compares
		// abstract paths, so a relative base never matches an absolute file path.
		File real = realFileName;
		File base = new File(baseDir);
		String ret = real.getName();
		while (true) {
			real = real.getParentFile();
			// The root was passed without meeting base, so every directory name above the file has
			// been prepended.
			if (real == null)
				break;
			if (real.equals(base))
				break;
			else {
				ret = real.getName() + "/" + ret;
			}
		}
		return ret;
	}

	/*
	 * 执行命令并返回其输出，path为要执行的命令
	 */
	public static String runSh(String path) {
		// "0" is returned whenever exec, reading or waiting throws; otherwise the result is
		// standard output with a newline after every line.
		String result = "0";
		try {
			// Runtime.exec(String) splits the command on whitespace and runs it without a shell,
			// so pipes and redirects are not interpreted.
			Process ps = Runtime.getRuntime().exec(path);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			// Waits only after all output has been read; the exit status is not examined.
			ps.waitFor();
			result = sb.toString();
			logger.info(">>>>>>>>>result"+ result);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("报错"+ e.toString());
		}
		return result;
	}
	
	// 写文件
	public static void writeFile(String content, String file) {
		try {
			// FileWriter truncates an existing file and uses the platform default charset; an
			// IOException is printed, not rethrown.
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(content);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static Integer random(Integer start, Integer end) {  
	    Random random = new Random();  
	    // Bounds are inclusive: random(1,100) calls nextInt(100), which yields 0..99, then adds 1.
	    // If end is less than start the bound is not positive, and nextInt throws
	    // IllegalArgumentException.
	    int number = random.nextInt(end - start + 1) + start;  
	    return number;  
	}  
}
