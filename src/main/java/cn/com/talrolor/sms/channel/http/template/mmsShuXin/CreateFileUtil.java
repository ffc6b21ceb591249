/*
 * Static file helpers for building MMS packages. One builds a SMIL layout file that points at
 * media files by name, and another zips a set of files. A third runs an external command and
 * returns what it prints, two write or append text to a file, and one draws a random integer from
 * an inclusive range. The methods share no state apart from the logger. zipFile names its entries
 * through getAbsFileName, and main only tries out the two write helpers.
 */
package cn.com.talrolor.sms.channel.http.template.mmsShuXin;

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

	public static final int BUFFER = 1024;
	private static Logger logger = LoggerFactory.getLogger(CreateFileUtil.class);

	/**
	 * Picks the write mode from whether the directory exists: overwrite if it is missing, append
	 * if it is present. The formatted timestamp is discarded.
	 */
	public static void main(String[] args) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		formatter.format(new Date());
		File mms = new File("D:\\mms");
		try {
			if (!mms.exists()) {
				writeFile("1213212" + "\r\n", "D:\\mms.txt");
			} else {
				writeFile2("1213212" + "\r\n", "D:\\mms.txt");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays out a 240x320 screen, with the image region on the top 67% and the text region on the
	 * bottom 33%. Each non-null file becomes one <par>, and src is the bare file name, so the
	 * media must sit beside the SMIL file.
	 */
	public static File createSmilFile(String task_dir, File[] contents) throws Exception {
		File smil = new File(task_dir, "mms.smil");
		// An existing mms.smil is returned untouched, even if contents differ, so delete it first
		// to regenerate.
		if (smil.exists())
			return smil;
		BufferedWriter write = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(smil)));
		StringBuffer buff = new StringBuffer();
		buff.append("<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">");
		buff.append("<head>");
		buff.append("<layout>");
		buff.append("<root-layout height=\"320\" width=\"240\" />");
		buff.append("<region id=\"img_region\" top=\"0%\" left=\"0%\" height=\"67%\" width=\"100%\" fit=\"meet\" />");
		buff.append("<region id=\"text_region\" top=\"67%\" left=\"0%\" height=\"33%\" width=\"100%\" fit=\"meet\"/>");
		buff.append("</layout>");
		buff.append("</head>");
		buff.append("<body>");
		// A null array throws before the loop. An empty array yields a body with no <par> at all.
		if (contents.length > 0) {
			for (File content : contents) {
				if (content == null)
					continue;
				buff.append("<par>");
				// Extensions are matched case-insensitively. A file with any other extension still
				// produces an empty <par></par>.
				if (content.getName().toLowerCase().endsWith(".jpg") || content.getName().toLowerCase().endsWith(".gif")) {
					buff.append("<img region=\"img_region\" src=\"" + content.getName() + "\"/>");
				} else if (content.getName().toLowerCase().endsWith(".txt")) {
					buff.append("<text region=\"text_region\" src=\"" + content.getName() + "\" />");
				} else if (content.getName().toLowerCase().endsWith(".mp3") || content.getName().toLowerCase().endsWith(".mp4")) {
					buff.append("<video region=\"video_region\" src=\"" + content.getName() + "\" />");
				}
				buff.append("</par>");
			}
		}
		buff.append("</body>");
		buff.append("</smil>");
		write.write(buff.toString());
		write.close();
		return smil;
	}

	public static void zipFile(File[] contents, String fileName) throws Exception {
		System.out.println(fileName);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileName));
		ZipEntry ze = null;
		byte[] buf = new byte[BUFFER];
		int readLen = 0;
		for (int i = 0; i < contents.length; i++) {
			File f = contents[i];
			// The base is the file's own parent, so the entry name is just the file name:
			// /tmp/a/b.jpg is stored as "b.jpg". Files from different folders that share a name
			// get the same entry name.
			ze = new ZipEntry(getAbsFileName(f.getParent(), f));
			ze.setSize(f.length());
			ze.setTime(f.lastModified());
			zos.putNextEntry(ze);

			// Each file is streamed in BUFFER-sized chunks into the entry just opened by
			// putNextEntry.
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			while ((readLen = is.read(buf, 0, BUFFER)) != -1) {
				zos.write(buf, 0, readLen);
			}
			is.close();
		}
		zos.close();
	}

	/**
	 * Walks up from the file, prepending each parent's name, until it reaches baseDir or the root.
	 * With baseDir "/data" and file /data/x/y.txt the result is "x/y.txt". File.equals compares
	 * path strings, so a relative base never matches an absolute file, and the walk runs to the
	 * root.
	 */
	public static String getAbsFileName(String baseDir, File realFileName) {
		File real = realFileName;
		File base = new File(baseDir);
		String ret = real.getName();
		while (true) {
			real = real.getParentFile();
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

	/**
	 * Returns "0" only if exec or reading fails. Otherwise it returns stdout with each line ended
	 * by "\n", which is "" when the command prints nothing. stderr is not read. exec(String)
	 * splits the command on whitespace.
	 */
	public static String runSh(String path) {
		String result = "0";
		try {
			Process ps = Runtime.getRuntime().exec(path);
			BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			// Stdout is drained before waitFor so the child cannot stall on a full output pipe.
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			ps.waitFor();
			result = sb.toString();
			logger.info(">>>>>>>>>result" + result);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("报错" + e.toString());
		}
		return result;
	}

	/*
	 * 文件写入
	 */
	public static void writeFile(String content, String file) {
		try {
			// 如果只是传递一个文件名称给FileWriter作为参数的话，那么java就会默认你传递的FileName是位于default folder或是project里面。
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(content);
			// Close the output stream
			out.close();
		} catch (IOException e) {// Catch exception if any
			e.printStackTrace();
		}
	}
	
	
	/*
	 * 文件写入
	 */
	public static void writeFile2(String content, String file) {
		try {
			// 如果只是传递一个文件名称给FileWriter作为参数的话，那么java就会默认你传递的FileName是位于default folder或是project里面。
			BufferedWriter out = new BufferedWriter(new FileWriter(file,true));
			out.write(content);
			// Close the output stream
			out.close();
		} catch (IOException e) {// Catch exception if any
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 随机
	 */
	public static Integer random(Integer start, Integer end) {
		Random random = new Random();
		int number = random.nextInt(end - start + 1) + start;
		return number;
	}

}
