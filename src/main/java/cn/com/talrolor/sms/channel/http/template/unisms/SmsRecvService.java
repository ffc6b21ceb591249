/*
 * Reply callback handler for this channel; parseMsg takes a message and records nothing from it.
 */
package cn.com.talrolor.sms.channel.http.template.unisms;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);	
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


	public void parseMsg(String msg) {
		
		

	}

}
