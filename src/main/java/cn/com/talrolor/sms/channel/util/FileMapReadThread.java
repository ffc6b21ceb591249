package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A map kept from a file under template_path, one entry a line, its fields separated by tabs. A
 * daemon thread reads the file again every template_reload_time ms when it has changed.
 */
public abstract class FileMapReadThread<V> extends Thread {
	private static Logger log = LoggerFactory.getLogger(FileMapReadThread.class);
	private final File file;
	private long lastmodify;
	public Map<String, V> template;

	protected FileMapReadThread(String fileName) {
		file = new File(SystemMessage.getString("template_path", "conf/template"), fileName);
	}

	/** Loads the file and starts watching it: the subclass calls this once its fields are set. */
	protected void load() {
		template = read();
		setDaemon(true);
		start();
	}

	/** Puts the entry of one line's fields (at least two) into map. */
	protected abstract void put(Map<String, V> map, String[] fields);

	private Map<String, V> read() {
		Map<String, V> map = new HashMap<String, V>();
		lastmodify = file.lastModified();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.split("\t");
				if (fields.length >= 2) {
					put(map, fields);
				}
			}
		} catch (Exception e) {
			log.error(getClass().getSimpleName() + ":" + file + "_" + e.getMessage());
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
