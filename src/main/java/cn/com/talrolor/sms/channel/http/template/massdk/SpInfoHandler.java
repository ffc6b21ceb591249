/*
 * Keeps a map from template message text to template ID, loaded from template.txt under the
 * sync_file_path folder and reloaded by a background thread once a minute. A static instance is
 * built during class initialisation, so the first use of the class, such as SmsConnection calling
 * getSpInfoMap, reads the file and starts the thread. Each reload builds a new map and swaps the
 * reference, so a caller holding the old map keeps a complete snapshot.
 */
package cn.com.talrolor.sms.channel.http.template.massdk;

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

/*
 * 云MAS _sdk_api 通道 签名
 * 模板文件放在sync_file_path
 */
public class SpInfoHandler extends Thread {
	private static Logger log = Logger.getLogger(SpInfoHandler.class);
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
 	public static String SP_PREFIX = "apisp_";
	private static Map<String, String> spInfoMap = new ConcurrentHashMap<String, String>();
	private static String file_path = CustomMessage.getString("sync_file_path") + File.separator + "mastemplate" + File.separator;
	
	private static String sp_file = file_path + "template.txt";
	private static String sp_file_done = file_path + "sp_file.done";
	private static String sp_file_tmp = file_path + "sp_file.tmp";
	/**
	 * Starts at 0 so any existing done file counts as newer on the first pass.
	 */
	private static long  lastmodify = 0l;
	private static  SpInfoHandler instance  = new SpInfoHandler();
	
	public static SpInfoHandler getInstance(){
		return instance;
	}
	
	/**
	 * Every construction reads the file and starts another polling thread.
	 */
	public SpInfoHandler(){
		spInfoMap = readFile();
		this.start();
	}
	
	/**
	 * With no done file, the file is reread every pass. Otherwise it is reread only when the done
	 * file is newer than last seen and template.txt matches sp_file.tmp in length. lastmodify
	 * advances only with a reload, so a length mismatch is checked again on the next pass.
	 */
	public void process() {
		try {
			/**  check  sp_file & sp_file_done **/				
			File done_file = new File(sp_file_done);
			if( done_file.exists() ){
				long done_lastmodify = done_file.lastModified();
				if( done_lastmodify > lastmodify ){
					log.info("sp_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify) );
					File file_tmp = new File (sp_file_tmp);
					File file = new File(sp_file);
					// File.length() is 0 for a missing file, so with no sp_file.tmp the reload
					// happens only if template.txt is empty or missing too; e.g. 2048 bytes
					// against 2048 reloads, and against 1024 it waits.
					if( file.length() == file_tmp.length() ){
						spInfoMap = readFile();
						lastmodify = done_lastmodify;
					}
				}
			}else{
				spInfoMap = readFile();
				log.info("sp_file_done no exists");
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run(){
		// An interrupt is only logged; the loop continues with the next pass.
		while(true){
			process();
			try {
				Thread.sleep(1*60*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static Map<String, String> readFile() {
			LineNumberReader read = null;
			Map<String, String> spMap = new ConcurrentHashMap<String, String>();
			try {
				log.info("read sp_file:" + sp_file);
				File file = new File(sp_file);
				// A missing template.txt yields an empty map, which replaces the current one, so
				// every send then finds no template.
				if (file.exists()) {
					read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
					String line = null;
					String[] template = null;
					while ((line = read.readLine()) != null) {
						// each line: templateId,content
						template = line.split(",",2);
						if ((template.length > 1) && (template[0] != null) && (template[1] != null)) {
							// A text repeated on later lines keeps the last ID.
							spMap.put(template[1], template[0]);
						}
					}
					log.info("sp info size:" + spMap.size());
				}
			} catch (Exception e) {
				// An error partway through the file returns the lines read so far.
				e.printStackTrace();
			} finally {
				try {
					if (read != null)
						read.close();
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
