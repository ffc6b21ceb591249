/*
 * Extends LogParser with an empty parseMsg override, so any message handed to it produces no
 * effect. It also declares a static logger and a "yyyy-MM-dd HH:mm:ss" formatter.
 */
package cn.com.talrolor.sms.channel.http.template.kxCheck;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	@Override
	public void    parseMsg(String msg) {
		
	}
  
}
