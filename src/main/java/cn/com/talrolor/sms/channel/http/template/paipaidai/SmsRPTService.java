/*
 * Receives status-report messages and only logs each one at info level; if logging fails, the
 * error is logged together with the message.
 */
package cn.com.talrolor.sms.channel.http.template.paipaidai;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try{
			//状态报告仅记录日志
			logger.info(msg);
		}catch(Exception e){
			logger.error(msg+"_"+e.getMessage(),e);
		}
		
	}

}
