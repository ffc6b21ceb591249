/*
 * parseMsg takes inbound messages through the LogParser entry point and, because its body is
 * empty, neither logs nor records anything.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
	}
}
