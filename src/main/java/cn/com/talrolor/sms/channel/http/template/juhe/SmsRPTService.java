/*
 * Declares a LogParser subclass whose parseMsg only assigns a local default result of "1" and
 * returns without reading, logging or forwarding the message.
 */
package cn.com.talrolor.sms.channel.http.template.juhe;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public void parseMsg(String msg) {
		String result = "1";
	}
}
