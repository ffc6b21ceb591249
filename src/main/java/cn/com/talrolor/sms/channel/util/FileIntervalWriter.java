/*
 * Each call opens the current minute's file in append mode, writes one line and closes it. A new
 * minute therefore starts a new file without any timer.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Appends records, one a line, to a file per minute: <path>/<prefix>yyyyMMddHHmm.txt. Other
 * programs take each file once its minute has passed.
 */
public class FileIntervalWriter {
	private static final FastDateFormat MINUTE = FastDateFormat.getInstance("yyyyMMddHHmm");
	private final File folder;
	private final String prefix;

	public FileIntervalWriter(String path, String prefix) {
		this.folder = new File(path);
		this.prefix = prefix;
	}

	/**
	 * synchronized stops threads that share one writer from interleaving their lines. mkdirs runs
	 * on every call, so a folder that was removed is made again.
	 */
	public synchronized void writeRecord(String record) throws IOException {
		folder.mkdirs();
		File file = new File(folder, prefix + MINUTE.format(new Date()) + ".txt");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			writer.write(record + "\n");
		}
	}
}
