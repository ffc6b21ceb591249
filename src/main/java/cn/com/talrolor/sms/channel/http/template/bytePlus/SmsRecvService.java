/*
 * Reply parser for this channel; parseMsg accepts the message and does nothing with it, so no
 * reply records are written.
 */
package cn.com.talrolor.sms.channel.http.template.bytePlus;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	
	private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
	}

}
