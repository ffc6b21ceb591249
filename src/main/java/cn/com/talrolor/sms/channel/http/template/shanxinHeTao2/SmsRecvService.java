/*
 * Accepts uplink messages for this channel and drops them: parseMsg ignores its argument, so
 * nothing is parsed, stored or written anywhere.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinHeTao2;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行解析
 **/
public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {
		// 不处理上行消息
	}
	
}
