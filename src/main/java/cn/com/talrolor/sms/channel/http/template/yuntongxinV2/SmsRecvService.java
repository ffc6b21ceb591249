/*
 * Handles a pushed upstream reply where "body" is one JSON object rather than an array. It holds
 * content, phoneNumber and code, and produces at most one writerReply call. The reply time is
 * always the moment of parsing. Exceptions are logged with the raw message.
 */
package cn.com.talrolor.sms.channel.http.template.yuntongxinV2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
    @Override
	public void parseMsg(String msg) {
    	try {
    		long begin = System.currentTimeMillis();
    		logger.info(msg);
    		JSONObject body = JSONObject.parseObject(msg);
    		JSONObject reply = JSONObject.parseObject(body.getString("body"));
			// An outer object with no fields leaves reply null, so processing ends here without
			// writing anything.
			if(body == null || body.size() <= 0) {
				return;
			}
			String content = reply.getString("content");
			String mdn = reply.getString("phoneNumber");
			String moTime = null;
			String callMdn = reply.getString("code");
			// The time is formatted as yyyy-MM-dd HH:mm:ss. The message is not read for a send
			// time.
			String replytime = fdt.format(new Date());
			logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+replytime);
			if(mdn != null && content != null && callMdn != null) {
				// A leading "86" is removed, so "86" plus 11 digits becomes the 11 digits.
				if(mdn.startsWith("86")){
					mdn = mdn.substring(2);
				}
			   writerReply(mdn, content, callMdn, replytime, true);
			} 
				long duration = System.currentTimeMillis()-begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
    	}catch (Exception e) {
    		logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
