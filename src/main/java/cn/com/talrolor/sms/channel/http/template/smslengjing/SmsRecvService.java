/*
 * Receives messages through the LogParser parseMsg hook but does nothing with them; replies for
 * this channel are written by SmsRPTService when code is -1.
 */
package cn.com.talrolor.sms.channel.http.template.smslengjing;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class); 
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
	}

}
