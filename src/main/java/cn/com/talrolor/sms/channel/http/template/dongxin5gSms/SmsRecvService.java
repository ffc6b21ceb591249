/*
 * Handles an inbound reply whose JSON is held as a string in the body field and passes phone,
 * content, extend and a reply time to writerReply with readcache true.
 */
package cn.com.talrolor.sms.channel.http.template.dongxin5gSms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	
	
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	
	private static FastDateFormat fdt=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


	public void parseMsg(String msg) {
		logger.info("dongxin5g SmsRecvService msg:"+msg);
		try {
			JSONObject jsonObject = JSONObject.parseObject(msg);
			String body = jsonObject.getString("body");
			JSONObject reply=JSONObject.parseObject(body);
			String password=reply.getString("password");
			String timestamp=reply.getString("timestamp");
			String phone=reply.getString("phone");
			String content=reply.getString("content");
			String extend=reply.getString("extend");
			// Reply time defaults to now unless the reply carries a timestamp.
			String replytime = fdt.format(new Date());
			
			if(timestamp != null) {
				// Accepts the fourteen-digit form or the "yyyyMMdd HH:mm:ss" form and rewrites it
				// as "yyyy-MM-dd HH:mm:ss".
				String[] parsePatterns = new String[] {"yyyyMMddHHmmss","yyyyMMdd HH:mm:ss"};
				Date d=DateUtils.parseDate(timestamp, parsePatterns);
				replytime = fdt.format(d);
			}
			this.writerReply(phone,content,extend,replytime,true);
			logger.info("dongxin5g writerReply: mdn: " + phone + " content: " + content + " callMdn: " + extend + " reply_time: " + replytime + " readcache: true");
		} catch (ParseException e) {
			logger.error("dongxin5g SmsRecvService 异常："+e.getMessage(),e);
		}
	}

}
