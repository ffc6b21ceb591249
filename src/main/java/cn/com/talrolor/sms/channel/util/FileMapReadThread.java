/*
 * Base for file-backed lookup maps. The subclass constructor calls load(), which reads the file
 * once and starts a daemon thread that polls its modification time. Each reload builds a new map
 * and swaps the volatile template reference, so readers see the old map or the new one whole,
 * never a half-filled one. Subclasses change how lines are parsed through parse or put, and how
 * the map is handed over through loaded.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A map kept from a file under template_path, by default one entry a line, key and value separated
 * by a tab. A daemon thread reads the file again every template_reload_time ms when it has changed.
 */
public abstract class FileMapReadThread<V> extends Thread {
	private static Logger log = LoggerFactory.getLogger(FileMapReadThread.class);
	private final File file;
	private long lastmodify;
	public volatile Map<String, V> template;

	protected FileMapReadThread(String fileName) {
		file = new File(SystemMessage.getString("template_path", "conf/template"), fileName);
	}

	/** Loads the file and starts watching it: the subclass calls this once its fields are set. */
	protected void load() {
		loaded(read());
		setDaemon(true);
		start();
	}

	/** Takes the map just read from the file. */
	protected void loaded(Map<String, V> map) {
		template = map;
	}

	/** The map of the file's text. */
	protected Map<String, V> parse(String text) {
		Map<String, V> map = new HashMap<String, V>();
		for (String line : text.split("\r?\n")) {
			// By default "k\tv\tx" maps k to v. split drops trailing empty fields, so "k\t" has
			// one field and is skipped. A repeated key keeps the value from its last line.
			String[] fields = line.split("\t");
			if (fields.length >= 2) {
				put(map, fields);
			}
		}
		return map;
	}

	/** Puts the entry of one line's fields (at least two) into map. */
	@SuppressWarnings("unchecked")
	protected void put(Map<String, V> map, String[] fields) {
		map.put(fields[0], (V) fields[1]);
	}

	private Map<String, V> read() {
		// The time is taken before reading, so an edit made during the read no longer matches it
		// and causes another reload. A missing file gives time 0, a logged read error and an empty
		// map.
		lastmodify = file.lastModified();
		try {
			Map<String, V> map = parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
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
				// Interrupting the thread ends polling, and the last loaded map stays in template.
				return;
			}
			if (file.lastModified() != lastmodify) {
				loaded(read());
			}
		}
	}
}
