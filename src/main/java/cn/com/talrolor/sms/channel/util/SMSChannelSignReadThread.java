package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel's registered signatures: template_path/<channelId>_sign, one a line, the signature
 * (with its brackets, as ReplaceSignUtil gives it) and the provider's signature id separated by a
 * tab. A thread reads the file again every template_reload_time ms when it has changed.
 */
public class SMSChannelSignReadThread extends Thread {
	private static Logger log = LoggerFactory.getLogger(SMSChannelSignReadThread.class);
	private final File file;
	private long lastmodify;
	public Map<String, String> template;

	public SMSChannelSignReadThread(String channelId) {
		file = new File(SystemMessage.getString("template_path", "conf/template"), channelId + "_sign");
		template = read();
		setDaemon(true);
		start();
	}

	private Map<String, String> read() {
		Map<String, String> map = new HashMap<String, String>();
		lastmodify = file.lastModified();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.split("\t");
				if (fields.length >= 2) {
					map.put(fields[0], fields[1]);
				}
			}
		} catch (Exception e) {
			log.error("SMSChannelSignReadThread:" + file + "_" + e.getMessage());
		}
		return map;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(SystemMessage.getInteger("template_reload_time", 10000));
			} catch (InterruptedException e) {
				return;
			}
			if (file.lastModified() != lastmodify) {
				template = read();
			}
		}
	}
}
