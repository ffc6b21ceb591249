/*
 * Builds the files for an MMS package on disk. createSmilFile writes an mms.smil layout into a
 * task directory, with one slide per given media file. zipFile packs files into a zip archive,
 * naming each entry through getAbsFileName. runSh runs an external command and returns its
 * standard output, writeFile writes a string to a file, and random returns a bounded integer. The
 * methods share no state except the logger.
 */
package cn.com.talrolor.sms.channel.http.template.boruiMMS;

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
	 * Size of the copy buffer used by zipFile; each read moves at most 1024 bytes.
	 */
	public static final int BUFFER = 1024;

	private static Logger logger = LoggerFactory.getLogger(CreateFileUtil.class); 
	
	/**
	 * Prints 100 random integers between 1 and 100 to exercise random.
	 */
	public static void main(String [] args){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String newTime=formatter.format(new Date());
		File mms=new File("D:\\mms");
		
		File[] contents = mms.listFiles();
			try {
				for(int i = 0 ; i < 100 ; i ++ ){
					System.out.println(random(1,100));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}
	
	public static File createSmilFile(String task_dir, File[] contents) throws Exception {
		
		File smil = new File(task_dir , "mms.smil");
		
		// An existing mms.smil is returned untouched, so the contents passed on a later call
		// cannot change it.
		if(smil.exists()){
			return smil;
		}
		
		BufferedWriter write = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(smil)));
		
		StringBuffer buff = new StringBuffer();
		
		buff.append("<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">");
		buff.append("<head>");
		buff.append("<layout>");
		// Screen is 240 wide by 320 tall; the image region takes the top 67% and the text region
		// the bottom 33%.
		buff.append("<root-layout height=\"320\" width=\"240\" />");
		buff.append("<region id=\"img_region\" top=\"0%\" left=\"0%\" height=\"67%\" width=\"100%\" fit=\"meet\" />");
		buff.append("<region id=\"text_region\" top=\"67%\" left=\"0%\" height=\"33%\" width=\"100%\" fit=\"meet\"/>");
		buff.append("</layout>");
		buff.append("</head>");
		buff.append("<body>");
		
		// Each non-null file becomes its own par, so it shows as a separate slide; a file with any
		// other extension still yields an empty par.
		if(contents.length > 0 ){
			for(File content : contents){
				if(content != null){
					buff.append("<par>");
					// The extension match is case-insensitive, so PHOTO.JPG becomes an img
					// element.
					if(content.getName().toLowerCase().endsWith(".jpg")
					|| content.getName().toLowerCase().endsWith(".gif")
					){
						buff.append("<img region=\"img_region\" src=\""+content.getName()+"\"/>");
					}else if(content.getName().toLowerCase().endsWith(".txt")){
						buff.append("<text region=\"text_region\" src=\""+content.getName()+"\" />");
					}else if(content.getName().toLowerCase().endsWith(".mp3")
							|| content.getName().toLowerCase().endsWith(".mp4")
							){
						buff.append("<video region=\"video_region\" src=\""+content.getName()+"\" />");
					}
					buff.append("</par>");
				}
			}
		}
		
		buff.append("</body>");
		buff.append("</smil>");
		
		write.write(buff.toString());
		
		// close flushes the buffered document to disk.
		write.close();
		
		return smil;
	}
	
	public static void zipFile(File[] contents , String fileName) throws Exception{
		System.out.println(fileName);
		// Creates or truncates the archive at fileName.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileName));
		
		//创建压缩入口
		ZipEntry ze = null;
		byte buf[] = new byte[BUFFER];  //缓冲器
		int readLen = 0;  //缓冲器读出内容长度
		for(int i=0; i< contents.length ; i++){
			
			File f = contents[i];
			
			// The file's own parent is the base, so the name is just the file name, e.g.
			// /tmp/a/b.jpg gives b.jpg and entries are flat; each file needs a parent path.
			ze = new ZipEntry(getAbsFileName(f.getParent(), f) );
			ze.setSize(f.length());
			ze.setTime(f.lastModified());
			
			//写入新的 ZIP 文件条目，并将流定位到条目数据的开始处
			zos.putNextEntry(ze);
			
			//读取要压缩的原始文件
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			while((readLen = is.read(buf,0,BUFFER))!=-1) {
				zos.write(buf,0,readLen);
			}
			
			is.close();
		}
		
		zos.close();
	}

	/**
	 * Walks up from the file, putting each directory name and a slash in front until it reaches
	 * baseDir, e.g. base /data and file /data/x/y.txt give x/y.txt.
	 */
	public static String getAbsFileName(String baseDir , File realFileName){
		
		File real = realFileName;
		File base= new File(baseDir);
		String ret = real.getName();
		while(true){
			 real = real.getParentFile();
			 if(real== null)
				 break;
			 // File.equals compares path strings, so a relative baseDir never matches an absolute
			 // file path.
			 if(real.equals(base))
				 break;
			 else {
				 ret = real.getName()+"/"+ret;
			 }
		}
		return ret;
	}
	
	public static String runSh(String path){
		
		// "0" is returned when exec or reading fails.
		String result = "0";
		try {
			// 执行sh脚本
			Process ps = Runtime.getRuntime().exec(path);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			// Stdout is read to its end before waitFor, with a newline added after each line; the
			// exit code is not checked.
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			// wait
			ps.waitFor();
			result = sb.toString();
			logger.info(">>>>>>>>result"+result);
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("报错"+e.toString());
		}
		return result;
	}
	
	public static void writeFile(String content,String file){
		
		try {
			// FileWriter replaces any existing file; an IOException is printed and swallowed.
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(content);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static Integer random(Integer start,Integer end){
		
		Random random = new Random();
		// nextInt(n) yields 0 to n-1, so adding start gives start to end inclusive, e.g. (1,100)
		// gives 1 to 100; end below start throws IllegalArgumentException.
		int number = random.nextInt(end - start + 1) + start ;
		return number;
	}
}
