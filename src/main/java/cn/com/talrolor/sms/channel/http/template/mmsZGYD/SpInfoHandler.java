/*
 * Keeps a map of signatures to ids loaded from the channel's sign file and reloads it from a
 * background thread every minute. The static instance is created when the class loads, and its
 * constructor does the first load and starts the thread. Readers get the map through getSpInfoMap,
 * and each reload swaps in a new map rather than changing the old one.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:每分钟检查并读取签名文件
 */
public class SpInfoHandler extends Thread {

	private static Logger log = LoggerFactory.getLogger(SpInfoHandler.class);
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	public static String SP_PREFIX = "apisp_";
	private static Map<String,String> spInfoMap = new ConcurrentHashMap<String,String>();

	/**
	 * This field and lastmodify must stay declared above instance: the constructor runs during
	 * static initialization and would otherwise see them unset.
	 */
	private static String sp_file = SystemMessage.getString("miguZGYD") + File.separator + "sign";
	private static String sp_file_done ="/data/sms/xiaowo/sign.dome";
	private static String sp_file_tmp = "/data/sms/xiaowo/sign.tmp";

	/**
	 * Modification time of the done file at the last accepted reload.
	 */
	private static long lastmodify = 0L;

	private static SpInfoHandler instance = new SpInfoHandler();

	public static SpInfoHandler getInstance(){
		return instance;
	}

	/**
	 * Every construction starts its own polling thread in addition to the shared instance's.
	 */
	public SpInfoHandler(){
		spInfoMap = readFile();
		start();
	}

	/**
	 * With the done file present, the sign file is reloaded only when the done file is newer and
	 * the sign file is as long as the tmp file. lastmodify advances only with a reload, so a
	 * length mismatch is checked again the next minute. Without the done file, the sign file is
	 * reloaded every minute.
	 */
	public void process(){
		try {

			File done_file = new File(sp_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if(done_lastmodify>lastmodify){
					log.info("sp_file_done new modify time "+new Date(done_lastmodify) +",lastmodify "+new Date(lastmodify));
					File file_tmp = new File(sp_file_tmp);
					File file = new File(sp_file);
					if(file.length()==file_tmp.length()){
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

	@Override
	public void run() {
		// Polls forever; an interrupt is only printed and the loop goes on.
		while(true){
			process();
			try {
				Thread.sleep(1 * 60 * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each line is split at its first comma, with the part after it as key and the part before as
	 * value. For example, "123,【Sign】" maps 【Sign】 to 123, and a line without a comma is skipped.
	 * A missing file or read error yields an empty map.
	 */
	private static Map<String,String> readFile(){
		LineNumberReader read = null;
		Map<String,String> spMap = new ConcurrentHashMap<String,String>();
		try {
			log.info("read sp_file:"+sp_file);
			File file = new File(sp_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					String[] template = line.split(",", 2);
					if(template.length == 2 && template[0] != null && template[1] != null){
						spMap.put(template[1], template[0]);
					}
				}
				log.info("sp info size:" + spMap.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return spMap;
	}

	/**
	 * Returns the current map; a later reload replaces it without affecting callers holding this
	 * one.
	 */
	public static Map<String, String> getSpInfoMap() {
		return spInfoMap;
	}

	public static void setSpInfoMap(Map<String, String> spInfoMap) {
		SpInfoHandler.spInfoMap = spInfoMap;
	}
}
