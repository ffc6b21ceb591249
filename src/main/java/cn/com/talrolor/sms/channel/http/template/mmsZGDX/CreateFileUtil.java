/*
 * Static file helpers for building multimedia packages. createSmilFile writes a SMIL layout that
 * references content files by name, and zipFile packs files under names produced by
 * getAbsFileName. Further helpers run an external command and return its output, overwrite or
 * append text files, and pick a random integer in an inclusive range.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX;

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
	   * Chunk size in bytes for copying file data into the zip.
	   */
	  public static final int BUFFER = 1024;
	  private  static Logger logger =  LoggerFactory.getLogger(CreateFileUtil.class);
	  /**
	   * Writes a fixed line to a fixed path, overwriting when the folder D:\mms is absent and
	   * appending when it exists.
	   */
	  public static void main(String[] args){
		  SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
		   formatter.format(new Date());
		  File mms = new File("D:\\mms");
		  try {
			  if (!mms.exists()) {
				writeFile("1213212\r\n", "D:\\mms.txt");
			}else{
				  writeFile2("1213212\r\n", "D:\\mms.txt");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }
	 
	
	  public static File createSmilFile(String task_dir, File contents[]) throws Exception {
	    File smil = new File(task_dir, "mms.smil");
	    // An existing mms.smil is returned as is and never regenerated, so later calls with
	    // different contents keep the first layout.
	    if (smil.exists()){
	      return smil;
	    }
	    // OutputStreamWriter without a charset uses the platform default encoding.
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
	    // Each non-null file becomes one <par> frame referenced by bare name, so the files must
	    // sit beside the SMIL in the package. Extensions are matched case-insensitively; any other
	    // extension yields an empty <par></par>.
	    if (contents.length>0) {
	    		for (File content : contents) {
	    			if (content != null) {
	    				buff.append("<par>"); 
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
	    	}
         
	    buff.append("</body>");
	    buff.append("</smil>");
	    write.write(buff.toString());
	    write.close();
	    return smil;
	}
	
	public static void zipFile(File[] contents,String fileName) throws Exception
	{
		 System.out.println(fileName);
		 ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileName));
		 ZipEntry ze = null;     
		 byte[] buf = new byte[BUFFER]; 
		 int readLen = 0;   
		for (int i = 0; i < contents.length; i++) {        
			File f = contents[i];       
				// Since the base passed is the file's own parent, the entry name is just the file
				// name, for example /tmp/a/b.jpg becomes "b.jpg".
				ze = new ZipEntry(getAbsFileName(f.getParent() , f));        
				ze.setSize(f.length());   
				ze.setTime(f.lastModified()); 
				zos.putNextEntry(ze); 
				InputStream is = new BufferedInputStream(new FileInputStream(f));  
				while ((readLen = is.read(buf, 0, BUFFER)) != -1) {    
					zos.write(buf, 0, readLen);          
				}            
				is.close(); 
		}
		 zos.close();    
	}
	
	/**
	 * Walks up the parents, prefixing each name with "/", until reaching baseDir. For example,
	 * base "/data" and file "/data/x/y.txt" give "x/y.txt". Parents are compared with File.equals,
	 * on the path as written rather than its canonical form. If baseDir is never reached, the walk
	 * runs to the root.
	 */
	public static String getAbsFileName(String baseDir, File realFileName) {        
		File real = realFileName;  
		File base = new File(baseDir); 
		String ret = real.getName();  
		while (true)
		{            
			real = real.getParentFile();      
			if (real == null) {           
				break;    
			}
			if (real.equals(base)) {
				break;
			}
			else {
				ret = real.getName() + "/" + ret;    
			}       
		}       
		return ret; 
		}
	
	/**
	 * Runtime.exec splits the string on whitespace into command and arguments. Only standard
	 * output is collected, with each line ending in "\n", and the exit code is not checked. If
	 * starting or reading fails, the result stays "0".
	 */
	public static String runSh(String path){
		String result = "0";
		try {
			  Process ps = Runtime.getRuntime().exec(path);
			  BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
			  StringBuffer sb = new StringBuffer();
			  String line;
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
	/**
	 * Overwrites the file; IOExceptions are printed, not rethrown, so callers cannot detect a
	 * failed write.
	 */
	public static void writeFile(String content, String file){
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(content);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}    
	}
	
	/**
	 * Same as writeFile but appends to an existing file.
	 */
	public static void writeFile2(String content, String file){
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(file,true));
			out.write(content);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}    
	}
	
	
	public static Integer random(Integer start , Integer end){
		  Random random = new Random();
		  // Both ends are inclusive: start 1 and end 6 give nextInt(6), which is 0 to 5, plus 1,
		  // which is 1 to 6. If end is less than start, the bound is zero or negative and nextInt
		  // throws IllegalArgumentException.
		  int number = random.nextInt(end-start+1)+start;
		  return number;
	}

}
