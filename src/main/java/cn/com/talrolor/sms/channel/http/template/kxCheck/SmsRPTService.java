/*
 * Extends LogParser with a parseMsg override that only assigns a local string, so any message
 * passed in leaves no state, output or log entry behind.
 */
package cn.com.talrolor.sms.channel.http.template.kxCheck;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	
	

	@Override
	public void    parseMsg(String msg) {
		String result="1";
	}

  
}
