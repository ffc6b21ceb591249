/*
 * Reads <channelId>_mms_template lazily. template is a HashMap whose get rereads the file whenever
 * the file's modification time has changed since the last read. No thread runs; each lookup costs
 * one lastModified call.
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
 * A channel's MMS signatures: the file mms_template_path/<channelId>_mms_template (mms_template_path
 * of system.properties), one a line: the 【signature】, a tab, the provider's id of it. template.get
 * reads the file again when it has changed since the last read (callers never start a thread).
 */
public class MMSTemplateReadThread {
	private static Logger log = LoggerFactory.getLogger(MMSTemplateReadThread.class);
	public final Map<String, String> template;

	public MMSTemplateReadThread(String channelId) {
		this(new File(SystemMessage.getString("mms_template_path", "conf/template"), channelId + "_mms_template"), "\t");
	}

	/** The map of file's lines "key separator value". */
	MMSTemplateReadThread(final File file, final String separator) {
		template = new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			// -1 matches no file time (a missing file gives 0), so the first get always loads the
			// file.
			private long lastmodify = -1;

			@Override
			public synchronized String get(Object key) {
				long modified = file.lastModified();
				if (modified != lastmodify) {
					// Clearing first drops keys that were removed from the file. After a read
					// error the map stays empty or partial until the file changes again, because
					// lastmodify is still updated.
					clear();
					try {
						for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
							int at = line.indexOf(separator);
							if (at > 0) {
								// Each line is split at the first separator, so "【abc】\t12" maps
								// 【abc】 to 12. The key is trimmed but the value is not, and a line
								// that starts with the separator or lacks it is skipped.
								put(line.substring(0, at).trim(), line.substring(at + separator.length()));
							}
						}
						log.info("MMSTemplateReadThread:" + file + "," + size() + " entries");
					} catch (Exception e) {
						log.error("MMSTemplateReadThread:" + file + "_" + e.getMessage());
					}
					lastmodify = modified;
				}
				return super.get(key);
			}
		};
	}
}
