/*
 * Handles an upstream reply notification. The outer JSON's "body" string is parsed as JSON in
 * turn, and its mobile, content and serviceCode go to writerReply with the current local time. Any
 * parse failure is logged with the raw message and dropped.
 */
package cn.com.talrolor.sms.channel.http.template.liandongyoushi;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 联动优势 上行回复
 */
public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String s) {
		try {
			logger.info("liandongyoushi SmsRecvService:" + s);
			JSONObject json = JSONObject.parseObject(s);

			String str = json.getString("body");
			JSONObject reply = JSONObject.parseObject(str);
			// A missing or null body yields a null reply, so nothing is written.
			if (reply != null) {
				String mdn = reply.getString("mobile");
				String content = reply.getString("content");
				String serviceCode = reply.getString("serviceCode");
				writerReply(mdn, content, serviceCode, fdt.format(new Date()), true);
			}
		} catch (Exception e) {
			logger.error(s + "_" + e.getMessage(), e);
		}
	}
	


}
