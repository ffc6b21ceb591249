/*
 * Receiver for this channel whose parseMsg takes a message and returns without reading it, so
 * these messages produce no records.
 */
package cn.com.talrolor.sms.channel.http.template.mmsVmsV2;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务定制的接收处理类
 * 
 */
public class SmsRecvService extends LogParser {
	
	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    
	public void parseMsg(String msg) {
	}
}
