package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * The base of the chatbot lookups: a JSON object file under template_path, read into a map and
 * read again every template_reload_time ms when it has changed; callers read the map in template.
 */
public abstract class ChatbotReadThread<V> extends Thread {
	private static Logger log = LoggerFactory.getLogger(ChatbotReadThread.class);
	private final File file;
	private final TypeReference<Map<String, V>> type;
	private long lastmodify;
	public volatile Map<String, V> template;

	protected ChatbotReadThread(String fileName, TypeReference<Map<String, V>> type) {
		this.file = new File(SystemMessage.getString("template_path", "conf/template"), fileName);
		this.type = type;
		loaded(read());
		setDaemon(true);
		start();
	}

	/** Takes the map just read from the file. */
	protected void loaded(Map<String, V> map) {
		template = map;
	}

	private Map<String, V> read() {
		lastmodify = file.lastModified();
		try {
			Map<String, V> map = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), type);
			if (map != null) {
				return map;
			}
		} catch (Exception e) {
			log.error(getClass().getSimpleName() + ":" + file + "_" + e.getMessage());
		}
		return new HashMap<String, V>();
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
				loaded(read());
			}
		}
	}
}
