/*
 * Handles an upstream SMS reply callback. parseMsg parses the message and its nested "body" JSON
 * and reads smsContent, mobile, sendTime and addSerial. It writes the reply through writerReply
 * unless a Redis counter kept by JedisUtil shows the same mobile, content and send time was
 * already handled in the last 30 minutes. Errors are logged with the raw message and dropped.
 */
package cn.com.talrolor.sms.channel.http.template.yunshang;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			JSONObject body = JSONObject.parseObject(reply.getString("body"));
			logger.info(body.toJSONString());
			if (body != null && body.size() > 0) {
				String content = body.getString("smsContent");
				String mdn = body.getString("mobile");
				String moTime = body.getString("sendTime");
				String callMdn = body.getString("addSerial");
				Date d = new Date();
				// The recorded reply time is the local handling time. sendTime is used only in the
				// duplicate key and in the logs.
				String replytime = fdt.format(d);
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content+",moTime:"+moTime);

				// All three fields are needed, with addSerial used as the called number.
				if (mdn != null && content != null && callMdn!=null) {
					// The 86 prefix is stripped before the duplicate key is built, so
					// "8613800000000" and "13800000000" count as the same sender.
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					// skip a reply already seen within the last 30 minutes
					Long count=JedisUtil.incr(0, mdn+content+moTime);	
					// The expiry is reset to 1800 seconds on every increment, so the window runs
					// from the latest duplicate, not the first one.
					JedisUtil.expire(0, mdn+content+moTime, 30*60);
					logger.info("count:"+count);
					// The first arrival gets count 1 and is written. Later duplicates return
					// before writerReply and also skip the timing log.
					if(count>1)
						return;
					writerReply(mdn, content, callMdn, replytime, false);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content+",moTime:"+replytime + "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}

}
