/*
 * Writes each queue-size alarm text to this class's logger at warn level.
 */
package cn.com.talrolor.sms.channel.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Records the alarms of queues grown past their alarm size (alarmquesize) in the log. */
public class QueSizeInfo {
	private static Logger log = LoggerFactory.getLogger(QueSizeInfo.class);

	public static void writeInfo(String info) {
		log.warn(info);
	}
}
