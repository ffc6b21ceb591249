/*
 * Builds MMS package files on disk and offers small helpers. createSmilFile writes a SMIL layout
 * that puts each image, text or audio/video file into its own par block, and zipFile packs a set
 * of files into one archive whose entry names come from getAbsFileName. writeFile stores a string
 * as a file, runSh runs a command and returns its output, and random picks an integer from an
 * inclusive range. All methods are static and share only the logger and the buffer size.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD3;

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
	 * Size in bytes of each chunk read from a source file and written into the archive.
	 */
	public static final int BUFFER = 1024;
	private static Logger logger = LoggerFactory.getLogger(CreateFileUtil.class);
	
	/**
	 * Prints 100 sample values from random(1, 100), each from 1 to 100 inclusive.
	 */
	public static void main(String[] args){
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	     String fileName=formatter.format(new Date());
	     File dirFile =new File("D:\\"+"mms");
	     File contentFiles[]=dirFile.listFiles();
		 try {
			 for(int i=0;i<100;i++){
				 System.out.println(random(1, 100));
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Returns task_dir/mms.smil and writes it only if it does not exist yet, so a later call with
	 * other contents gets the earlier file unchanged. contents must not be null, but null entries
	 * in it are skipped.
	 */
	public static File createSmilFile(String task_dir,File[] contents) throws Exception {
		File smil = new File(task_dir, "mms.smil");

		if(smil.exists()) {
			return smil;
		}
		
		// No charset is passed to OutputStreamWriter, so the platform default encoding is used.
		BufferedWriter write = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(smil)));
		
		StringBuffer buff = new StringBuffer();
		
		buff.append("<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">");
		buff.append("<head>");
		buff.append("<layout>");
		// The screen is 240 wide by 320 high: the image region takes the top 67% and the text
		// region the bottom 33%.
		buff.append("<root-layout height=\"320\" width=\"240\" />");
		buff.append("<region id=\"img_region\" top=\"0%\" left=\"0%\" height=\"67%\" width=\"100%\" fit=\"meet\" />");
		buff.append("<region id=\"text_region\" top=\"67%\" left=\"0%\" height=\"33%\" width=\"100%\" fit=\"meet\"/>");
		
		buff.append("</layout>");
		buff.append("</head>");
		buff.append("<body>");
		if(contents.length>0){
			for(File content:contents){
				if(content==null){
					continue;
				}
				buff.append("<par>");
				
				// The extension check is case-insensitive, so PHOTO.JPG becomes an img element; a
				// file with any other extension gets an empty par.
				if(content.getName().toLowerCase().endsWith(".jpg") || content.getName().toLowerCase().endsWith(".gif")) {
					buff.append("<img region=\"img_region\" src=\"" + content.getName() + "\"/>");
				} else if(content.getName().toLowerCase().endsWith(".txt")) {
					buff.append("<text region=\"text_region\" src=\"" + content.getName() + "\" />");
				} else if(content.getName().toLowerCase().endsWith(".mp3") || content.getName().toLowerCase().endsWith(".mp4")) {
					buff.append("<video region=\"video_region\" src=\"" + content.getName() + "\" />");
				}
				buff.append("</par>");
			}	
		}
		
		buff.append("</body>");
		buff.append("</smil>");
		
		// The whole document is written in one call, and close flushes the buffered writer;
		// without close the file could be left empty.
		write.write(buff.toString());
		write.close();
		
		return smil;
	}
	
	/**
	 * Writes each file in contents into a new archive at fileName, replacing any existing file.
	 * Each entry is named relative to that file's own parent, so getAbsFileName returns just the
	 * name, e.g. /tmp/a/b.jpg is stored as b.jpg.
	 */
	public static void zipFile(File[] contents,String fileName) throws Exception {
		System.out.println(fileName);
		    
			ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( fileName ) );
			ZipEntry ze = null;
			byte[] buf = new byte[BUFFER];
			int readLen = 0;

			File f = null;
			for(int i = 0; i < contents.length; i++) {
				f = contents[i];
				ze = new ZipEntry( getAbsFileName( f.getParent(), f ) );
				// Size and modification time come from the source file and are set before
				// putNextEntry opens the entry.
				ze.setSize( f.length() );
				ze.setTime( f.lastModified() );
				zos.putNextEntry( ze );

				InputStream is = new BufferedInputStream( new FileInputStream( f ) );
				// Only readLen bytes are written each time, so a short final chunk is not padded
				// to BUFFER.
				while((readLen = is.read( buf, 0 , BUFFER )) != -1) {
					zos.write( buf, 0 , readLen );
				}
				is.close();
		}
		zos.close();
	}
	 
	/**
	 * Walks up the parents of realFileName and prepends each name with a slash until a parent
	 * equals baseDir, e.g. base /data and file /data/x/y.txt give x/y.txt. File.equals compares
	 * abstract pathnames, so a relative baseDir never matches an absolute parent and the walk then
	 * runs to the top.
	 */
	public static String getAbsFileName( String baseDir, File realFileName ) { 
		
		File real = realFileName;
		File base = new File( baseDir );
		String ret = real.getName();

		while(true) {
			real = real.getParentFile();
			if(real == null) {
				break;
			}
			if(real.equals( base )) {
				break;
			} else {
				ret = real.getName() + "/" + ret;
			}
		}
		return ret;
	}
	
	
	/**
	 * Runs path through Runtime.exec and returns its standard output, one newline per line. The
	 * output is read to the end before waitFor. If the command cannot start or reading fails, the
	 * result is "0".
	 */
	public static String runSh(String path) { 
		String result="0";
		try {
			// 要执行的语句
			Process ps = Runtime.getRuntime().exec(path);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					ps.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			ps.waitFor();
			result = sb.toString();
			logger.info(">>>>>>>>>result"+result);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("报错"+e.toString());
		}
		return result;
	}
	
	 /**
	  * Replaces the file's content in the default charset; an IOException is only printed, so the
	  * caller gets no sign of failure.
	  */
	 public static void writeFile(String content,String file) {
	        try {
	            // write string to file
	            BufferedWriter out = new BufferedWriter(new FileWriter(file));
	            out.write(content);
	            out.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	 
	 /**
	  * nextInt(end-start+1) gives 0..end-start, and adding start moves it to start..end, e.g.
	  * (1,100) gives 1..100. end must be at least start, or nextInt throws.
	  */
	 public static Integer random(Integer start ,Integer end){
	     Random random = new Random(); 
	     int number =random.nextInt(end- start +1) + start;
	     return number;
	        }
	 
	 
}
