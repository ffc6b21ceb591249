/*
 * Inbound-message handler for this channel that accepts a message and records nothing.
 */
package cn.com.talrolor.sms.channel.http.template.Twilio;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * msg is ignored, so no reply record is ever written.
	 */
	public void parseMsg(String msg) {
	}
	
}
