/*
 * Keeps an in-memory map from signature text to signature id, loaded from a per-channel "sign"
 * file and refreshed by its own thread. The constructor derives the file paths from sync_file_path
 * and the channel id, loads the map once, and then starts the thread. The thread's run loop calls
 * process once a minute without end. process installs a freshly read map rather than changing the
 * current one, so a caller holding the map from getSpInfoMap keeps a complete snapshot.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxinOne;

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
	 * Modification time of sign.done at the last accepted reload; starting at 0 makes any existing
	 * sign.done count as newer on the first pass.
	 */
	private long lastmodify = 0L;
	private Map<String, String> spInfoMap = new ConcurrentHashMap<String, String>();
	private static Logger logger = LoggerFactory
			.getLogger(SpInfoHandler.class);
	private String channelid;

	/**
	 * With sync_file_path "/s" and channel "7", the files are /s/mms_signid/7/sign, sign.tmp and
	 * sign.done. The thread starts only after the first load has filled the map.
	 */
	public SpInfoHandler(String channelid) {
		String file_path = CustomMessage.getString("sync_file_path")
				+ File.separator + "mms_signid" + File.separator + channelid
				+ File.separator;
		sp_file = file_path + "sign";
		sp_file_tmp = file_path + "sign.tmp";
		sp_file_done = file_path + "sign.done";
		spInfoMap = readFile();
		this.channelid = channelid;
		logger.info("-----------xiaowo signid start-----------");
		start();
	}

	/**
	 * Reloads only when sign.done is newer than the last time seen and sign has the same length as
	 * sign.tmp, which is taken to mean the copy is finished. lastmodify advances only with a
	 * reload, so differing lengths are checked again on the next pass. Without sign.done, the file
	 * is reloaded on every pass.
	 */
	public void process() {
		try {
			File done_file = new File(sp_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify) {
					log.info("sp_file_done new modify time "
							+ new Date(done_lastmodify) + ",lastmodify "
							+ new Date(lastmodify));
					File file_tmp = new File(sp_file_tmp);
					File file = new File(sp_file);
					// 判断是否完成复制
					if (file.length() == file_tmp.length()) {
						spInfoMap = readFile();
						lastmodify = done_lastmodify;
					}
				}
			} else {
				spInfoMap = readFile();
				log.info("sp_file_done no exists");
			}
			log.info("channelid:" + channelid + ",xiaowoTemplateSize:"
					+ spInfoMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		while (true) {
			process();
			try {
				// The interval is fixed at one minute. An interrupt is only printed and the loop
				// goes on.
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A missing file or a read error gives an empty or partial map, and process installs it in
	 * place of the previous one.
	 */
	private Map<String, String> readFile() {
		LineNumberReader read = null;
		Map<String, String> spMap = new ConcurrentHashMap<String, String>();
		try {
			log.info("read sp_file:" + sp_file);
			File file = new File(sp_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(
						new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {

					// 每行格式：签名ID,签名
					String[] template = line.split(",", 2);
					if (template.length > 1 && template[0] != null && template[1] != null) {
						// The map is keyed by signature text with the id as value, the reverse of
						// the file's order. A later line with the same text overwrites the earlier
						// id.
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

	public Map<String, String> getSpInfoMap() {
		return spInfoMap;
	}

	public void setSpInfoMap(Map<String, String> spInfoMap) {
		this.spInfoMap = spInfoMap;
	}

}
