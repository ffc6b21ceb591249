/*
 * Caches a channel's template rows and rereads the file only when its modification time differs
 * from the last one seen, so edits take effect on the next call. getTemplate is the one reader and
 * is synchronized, keeping the rows and the timestamp in step. TemplateStringUtilV2 matches
 * messages against these rows, and getOrdinaryTemp filters them with its VARIABLE pattern. The
 * static template map is built once, when the class initialises.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel's registered templates: the file template_path/<channelId>_template (template_path of
 * system.properties), one template a line, its fields separated by tabs: 0 the provider's template
 * id, 1 the template text with its signature, 2 the template text with #var# variables. The file
 * is read again when it has changed since the last read.
 */
public class TemplateReadThread {
	private static Logger log = LoggerFactory.getLogger(TemplateReadThread.class);
	private final File file;
	/**
	 * -1 differs from any time File.lastModified reports, including its 0 for a missing file, so
	 * the first getTemplate always reads.
	 */
	private long lastmodify = -1;
	private List<String[]> templates = Collections.emptyList();
	/** mmsZGDX: the frames' variables of each MMS template, lines "MsgID|{frame:vars}" in <mmsZGDX>template. */
	public static final Map<String, String> template = new MMSTemplateReadThread(
			new File(SystemMessage.getString("mmsZGDX", "data/sms/mmsZGDX/") + "template"), "|").template;

	/** For the static template map only. */
	public TemplateReadThread() {
		// Leaves file null, so getTemplate and getOrdinaryTemp are not for this instance.
		file = null;
	}

	public TemplateReadThread(String channelId) {
		file = new File(SystemMessage.getString("template_path", "conf/template"), channelId + "_template");
		getTemplate();
	}

	public synchronized List<String[]> getTemplate() {
		long modified = file.lastModified();
		if (modified != lastmodify) {
			List<String[]> rows = new ArrayList<String[]>();
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().length() > 0) {
						// String.split keeps empty fields in the middle but drops trailing ones,
						// so "id\t\ttext" gives three fields while "id\ttext\t" gives two.
						rows.add(line.split("\t"));
					}
				}
				log.info("TemplateReadThread:" + file + "," + rows.size() + " templates");
			} catch (Exception e) {
				log.error("TemplateReadThread:" + file + "_" + e.getMessage());
			}
			// A failed read still stores the time, so an unreadable file leaves an empty list
			// (readAllLines throws before any row is added) until its time changes again.
			templates = rows;
			lastmodify = modified;
		}
		return templates;
	}

	/** The rows whose template has no variables: messages sent exactly as registered. */
	public List<String[]> getOrdinaryTemp() {
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] row : getTemplate()) {
			// A row with fewer than three fields has no variable template to test, so it counts as
			// ordinary.
			if (row.length < 3 || !TemplateStringUtilV2.VARIABLE.matcher(row[2]).find()) {
				rows.add(row);
			}
		}
		return rows;
	}
}
