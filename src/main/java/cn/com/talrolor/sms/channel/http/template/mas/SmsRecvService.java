/*
 * Handles inbound replies pushed as JSON text. The body field is parsed again and the mobile is
 * normalised. Repeats are dropped through a counter kept via JedisUtil, and new replies go to
 * writerReply.
 */
package cn.com.talrolor.sms.channel.http.template.mas;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
	
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			JSONObject body = JSONObject.parseObject(reply.getString("body"));
			logger.info(body.toJSONString());
			if(body != null && body.size() > 0){
				String content = body.getString("smsContent");
				String mdn = body.getString("mobile");
				String moTime = body.getString("sendTime");
				String callMdn  = body.getString("addSerial");
				Date d = new Date();
				// The reply time is the moment this message was handled, formatted with dashes,
				// not the sendTime in the body.
				String replytime = fdt.format(d);
				logger.info("callmdn:"+ callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
				if(mdn != null && content != null && callMdn != null){
					// A leading 86 is removed, so "86" followed by a number becomes the bare
					// number.
					if(mdn.startsWith("86")){
						mdn = mdn.substring(2);
					}
					// drop duplicate replies seen within the last 30 minutes
					Long count = JedisUtil.incr(0, mdn+content+moTime);
					// The key joins mobile, content and sendTime. The 1800-second expiry is reset
					// on every hit, so the window runs from the latest copy.
					JedisUtil.expire(0,mdn+content+moTime, 30*60);
					logger.info("count:" + count);
					if(count > 1){
						return;
					}
					writerReply(mdn,content, callMdn, replytime, false);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:"+ mdn + ",callmdn:" + callMdn +",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
			}
			
		} catch (Exception e) {
			logger.error( msg +"_" + e.getMessage(),e);
		}
	}

	
}
