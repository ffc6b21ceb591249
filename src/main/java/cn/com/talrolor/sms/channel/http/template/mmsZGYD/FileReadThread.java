/*
 * Keeps a shared, static map of template entries loaded from a comma-separated file under the
 * directory configured as miguZGYD, and run reloads it once a minute. A companion .done file marks
 * changes. When it exists, the map is reloaded only if its modification time is newer than the
 * last accepted one, and when it is missing, the file is reread on every pass. A reload replaces
 * the map only if it produced at least one entry, so an unreadable or empty file keeps the
 * previous mapping.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileReadThread extends Thread {
	private static Logger log = LoggerFactory.getLogger(FileReadThread.class);
	/**
	 * The suffixes are appended directly, not as a new path segment, so the template file is
	 * <dir>/pid_mmsIdtemplate.
	 */
	private static String file_path = SystemMessage.getString("miguZGYD") + File.separator + "pid_mmsId";

	private static String auditTemplate_file = file_path + "template";
	private static String auditTemplate_file_done = file_path + "template.done";
	/**
	 * Modification time of the last accepted .done file. It starts at 0, so the first marker found
	 * triggers a load.
	 */
	private static long lastmodify = 0;

	/**
	 * Each reload assigns a new map to this field rather than editing the old one.
	 */
	public static Map<String, String> template = new HashMap<String, String>();

	public FileReadThread() {
		// Loads synchronously, so the map is filled before the thread is started.
		template = readTemplateFile();
	}

	public void process() {

		try {

			File done_file = new File(auditTemplate_file_done);
			Map<String, String> map_tmp = new HashMap<String, String>();
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify) {
					log.info("report_file_done new modify time:" + new Date(done_lastmodify) + ",lastmodify "
							+ new Date(lastmodify));
					map_tmp = readTemplateFile();
					if (map_tmp != null && map_tmp.size() > 0) {
						template = map_tmp;
						// lastmodify advances only after a non-empty load, so a failed read is
						// retried on the next pass.
						lastmodify = done_lastmodify;
					}
				}
			} else {
				map_tmp = readTemplateFile();
				if (map_tmp != null && map_tmp.size() > 0) {
					template = map_tmp;
				}
				log.info("report_file_done:no exists");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {

		while (true) {
			process();
			try {
				// Waits one minute between passes. An interrupt is printed and the loop carries
				// on.
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	private Map<String, String> readTemplateFile() {

		LineNumberReader read = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			log.info("TemplateReadThread:" + auditTemplate_file);
			File file = new File(auditTemplate_file);
			read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));

			String line = null;
			while ((line = read.readLine()) != null) {
				String[] codes = line.split(",");
				// Lines with fewer than two fields are skipped. The second field is the key, and a
				// repeated key keeps the later line.
				if (codes.length >= 2) {
					// 模板名称，模板ID
					map.put(codes[1], codes[0]);
				}
			}
			log.info("TemplateReadThread:" + map.toString());
		} catch (Exception e) {
			// A missing file ends up here and yields an empty map.
			e.printStackTrace();
		} finally {
			try {
				if (read != null) {
					read.close();
					read = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
}
