/*
 * parseMsg has an empty body, so any uplink message passed to it is dropped without logging or
 * recording.
 */
package cn.com.talrolor.sms.channel.http.template.bukaBulkSms;

import cn.com.talrolor.sms.channel.http.LogParser;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：接收上行
 */
public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
	}
}
