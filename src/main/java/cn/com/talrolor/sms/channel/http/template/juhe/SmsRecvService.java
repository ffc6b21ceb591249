/*
 * Declares a LogParser subclass whose parseMsg has an empty body, so every message passed to it is
 * ignored without being logged or forwarded anywhere.
 */
package cn.com.talrolor.sms.channel.http.template.juhe;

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
