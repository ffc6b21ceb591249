/*
 * Turns uplink-reply callbacks into writerReply calls. It unwraps the JSON string under "body" and
 * strips a leading "+86" or "86" from the receiver. The reply is recorded with an empty called
 * number and the current time. An empty body is ignored, and a missing receiver ends in the logged
 * catch.
 */
package cn.com.talrolor.sms.channel.http.template.chengfeng;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信上行
 */
public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("chengfeng SmsRecvService:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			if(report!=null&&!"".equals(report)){
				JSONObject bodyJson = JSONObject.parseObject(report);
				String receiver = bodyJson.getString("receiver");
				String content = bodyJson.getString("msg");
				// "+86" is checked first so that it is removed whole: "+86" plus 11 digits leaves
				// the 11 digits, and "86" plus 11 digits leaves the same.
				if(receiver.startsWith("+86")){
					receiver = receiver.substring(3);
				}else if(receiver.startsWith("86")){
					receiver = receiver.substring(2);
				}
				writerReply(receiver, content, "", fdt.format(new Date()), false);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
