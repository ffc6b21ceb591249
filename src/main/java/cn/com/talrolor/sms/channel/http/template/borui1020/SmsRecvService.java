/*
 * Handles an inbound reply whose body field is a JSON string holding phone, content and port. The
 * code strips a leading 86 from the phone and forwards the reply through writerReply. Duplicates
 * are suppressed with a counter from JedisUtil.incr, keyed on phone, content and the local
 * processing time to the second, with a 30-minute expiry.
 */
package cn.com.talrolor.sms.channel.http.template.borui1020;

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

	@Override
	public void parseMsg(String msg) {

		try {
		    long begin1 = System.currentTimeMillis();
			logger.info(msg);
			
			JSONObject reply = JSONObject.parseObject(msg);
			
			//获取解析后的body主体
			JSONObject body = JSONObject.parseObject(reply.getString("body"));
			
			logger.info(body.toJSONString());

			if (body != null && body.size() > 0) {
				String content = body.getString("content");
				String mdn = body.getString("phone");
				// moTime is the local processing time, not a provider time. Two identical messages
				// count as duplicates only if they are handled within the same second.
				Date time = new Date();
				String moTime = fdt.format(time);
				String callMdn = body.getString("port");
				Date d = new Date();
				String replytime = fdt.format(d);

				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);

				if (mdn != null && content != null && callMdn != null) {
					// A number of the form 86 followed by eleven digits keeps only the eleven
					// digits.
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					//验证是否有重复MO信息
					Long count = JedisUtil.incr(0, mdn + content+moTime);
					// The expiry is set to 30*60 = 1800 seconds on every call, including calls for
					// duplicates.
					JedisUtil.expire(0, mdn + content + moTime, 30*60);
					logger.info("count:"+count);
				   // The first arrival gets count 1 and is written; a second copy gets 2 and
				   // returns without writing or logging the duration.
				   if(count>1) {
					   return ;
				   }
				   //验证结束
					
					
					writerReply(mdn, content, callMdn, replytime, false);
				}

				long duration = System.currentTimeMillis() - begin1;

				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	 
	 
}
