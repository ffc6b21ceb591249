/*
 * Keeps an in-memory map from sign text to sign id, loaded from
 * sync_file_path/mms_signid/<channelid>/sign. The constructor derives the paths, loads the map
 * once and starts its own thread, so creating a handler begins polling every 60 seconds. Each pass
 * reloads when sign.done is newer than the last accepted load and sign and sign.tmp have equal
 * lengths; with no sign.done, it reloads on every pass. A reload builds a new map and swaps the
 * reference instead of editing the old one.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxin;

import cn.com.talrolor.sms.channel.util.CustomMessage;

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

public class SpInfoHandler extends Thread {
	private static Logger log = LoggerFactory.getLogger(SpInfoHandler.class);
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	public static String SP_PREFIX = "apisp_";
	private String sp_file = "/data/sms/xiaowo/sign";
	private String sp_file_done = "/data/sms/xiaowo/sign.dome";
	private String sp_file_tmp = "/data/sms/xiaowo/sign.tmp";
	/**
	 * Holds the time of sign.done at the last accepted reload; starting at 0 makes any existing
	 * done file count as new on the first pass.
	 */
	private long lastmodify = 0L;

	private Map<String, String> spInfoMap = new ConcurrentHashMap<String, String>();
	private static Logger logger = LoggerFactory.getLogger(SpInfoHandler.class);
	private String channelid;

	public SpInfoHandler(String channelid) {
		String file_path = CustomMessage.getString("sync_file_path") + File.separator + "mms_signid" + File.separator
				+ channelid + File.separator;
		this.sp_file = (file_path + "sign");
		this.sp_file_tmp = (file_path + "sign.tmp");
		this.sp_file_done = (file_path + "sign.done");
		// Must follow the path assignments above, since readFile reads sp_file; the thread started
		// below reads the file again on its first pass.
		this.spInfoMap = readFile();
		this.channelid = channelid;
		logger.info("-----------xiaowo signid start-----------");
		start();
	}

	public void process() {
		try {
			File done_file = new File(this.sp_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > this.lastmodify) {
					log.info("sp_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify "
							+ new Date(this.lastmodify));
					File file_tmp = new File(this.sp_file_tmp);
					File file = new File(this.sp_file);
					// Equal lengths of sign and sign.tmp are taken as a complete copy; if they
					// differ, lastmodify stays, so the next pass checks again.
					if (file.length() == file_tmp.length()) {
						this.spInfoMap = readFile();
						this.lastmodify = done_lastmodify;
					}
				}
			} else {
				// With no sign.done, the file is reread on every pass and lastmodify does not
				// advance.
				this.spInfoMap = readFile();
				log.info("sp_file_done no exists");
			}
			log.info("channelid:" + this.channelid + ",xiaowoTemplateSize:" + this.spInfoMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		// Polls forever at one-minute intervals; an interrupt is printed and the loop keeps going.
		while (true) {
			process();
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// each line is "signid,signtext"; the map is keyed by sign text
	private Map<String, String> readFile() {
		LineNumberReader read = null;
		Map<String, String> spMap = new ConcurrentHashMap<String, String>();
		try {
			log.info("read sp_file:" + this.sp_file);
			File file = new File(this.sp_file);
			// A missing sign file gives an empty map, which replaces the current one.
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// Splitting at the first comma only keeps later commas in the sign text, so
					// 12,A,B maps A,B to 12. Lines without a comma are skipped, and a repeated
					// sign text keeps the last id.
					String[] template = line.split(",", 2);
					if ((template.length > 1) && (template[0] != null) && (template[1] != null)) {
						spMap.put(template[1], template[0]);
					}
				}
				log.info("sp info size:" + spMap.size());
			}
		} catch (Exception e) {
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

	/**
	 * Returns the current map object; a later reload swaps in a new one rather than changing this
	 * one.
	 */
	public Map<String, String> getSpInfoMap() {
		return this.spInfoMap;
	}

	public void setSpInfoMap(Map<String, String> spInfoMap) {
		this.spInfoMap = spInfoMap;
	}
}
