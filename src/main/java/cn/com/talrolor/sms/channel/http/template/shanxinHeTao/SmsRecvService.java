/*
 * Receives uplink messages for this channel and discards them: parseMsg ignores its input, so
 * nothing is parsed, stored or written.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinHeTao;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {
		// 不处理上行消息
	}
	
}
