/*
 * Keeps a map from template text to template id, loaded from template.txt in the mastemplate
 * folder under the configured sync path. Creating the eager static instance loads the file and
 * starts a thread that calls process once a minute without end. A reload happens when the done
 * marker is newer than the last accepted one and template.txt matches the tmp file in size, or on
 * every pass while the done marker is absent. Each reload swaps in a new map instead of editing
 * the old one.
 */
package cn.com.talrolor.sms.channel.http.template.mas;

import cn.com.talrolor.sms.channel.util.CustomMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SpInfoHandler extends Thread{
	private static Logger log = Logger.getLogger(SpInfoHandler.class);
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	public static String SP_PREFIX = "apisp_";
	private static Map<String,String> spInfoMap = new ConcurrentHashMap<String,String>();
	private static String file_path = CustomMessage.getString("sync_file_path") + File.separator + "mastemplate" + File.separator;
	private static String sp_file =  file_path +"template.txt";
	private static String sp_file_done = file_path + "sp_file.done";
	private static String sp_file_tmp = file_path + "sp_file.tmp";
	private static long lastmodify = 0;
	private static SpInfoHandler instance=new SpInfoHandler();
	
	public static SpInfoHandler getInstance() {
		return instance;
	}
	
	public SpInfoHandler(){
		spInfoMap = readFile();
		start();
	}
	public void run(){
		while(true){
			
			process();
			
			try {
				// An interrupt only prints the trace, and the loop carries on.
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}
	public void process(){
		try {
			File done_file = new File(sp_file_done);
			if(done_file.exists()){
				long done_lastmodify = done_file.lastModified();
				// A reload is triggered only when the done file has a newer timestamp. lastmodify
				// moves forward only with a reload, so differing sizes are checked again on the
				// next pass.
				if(done_lastmodify > lastmodify){
					log.info("sp_file_done new modify time "+new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					File file_tmp = new File(sp_file_tmp);
					File file = new File(sp_file);
					// reload only when the template file matches the tmp copy in size
					if(file.length() == file_tmp.length()){
						spInfoMap = readFile();
						lastmodify = done_lastmodify;
					}
				}
			}else{
				// Without a done marker the file is read again on every pass, and lastmodify is
				// left unchanged.
				spInfoMap = readFile();
				log.info("sp_file_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static Map<String,String>  readFile(){
		LineNumberReader read = null;
		Map<String,String> spMap = new ConcurrentHashMap<String,String>();
		try{
			log.info("read sp_file:"+sp_file);
			File file = new File(sp_file);
			// A missing file yields an empty map, which then replaces the current one.
			if(file.exists()){
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// The limit of 2 keeps commas in the text: "T1,Hi, there" maps "Hi, there" to
					// "T1". Lines without a comma are skipped, and a repeated text keeps the id
					// from its last line.
					String[] template = line.split(",",2);
					if (template.length == 2 && template[0] != null && template[1] != null)
						spMap.put(template[1], template[0]);
				}
				log.info("sp info size:" + spMap.size());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				if (read != null) read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return spMap;
	}

	public static Map<String, String> getSpInfoMap() {
		return spInfoMap;
	}

	public static void setSpInfoMap(Map<String, String> spInfoMap) {
		SpInfoHandler.spInfoMap = spInfoMap;
	}
	
	
}
