/*
 * Records an inbound reply message. It reads the sender, content, called number and delivery time
 * from the message body, normalises the time to yyyy-MM-dd HH:mm:ss, strips a leading "86" from
 * the sender, and passes all of them to writerReply. Replies missing any of the three fields are
 * only logged.
 */
package cn.com.talrolor.sms.channel.http.template.mmsShuXin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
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
			param.getString("auditurl");

			JSONObject body = JSONObject.parseObject(msg);
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			if (reply != null && reply.size() > 0) {
				String content = reply.getString("content");
				String mdn = reply.getString("mobile");
				String moTime = reply.getString("deliver_time");
				String callMdn = reply.getString("ecnum");
				String replytime = fdt.format(new Date());
				if (moTime != null && !"".equals(moTime)) {
					// The gateway time has minute precision, so the stored time always ends in
					// ":00". If deliver_time is missing, the handling time is used instead.
					Date d = DateUtils.parseDate(moTime, new String[] { "yyyyMMddHHmm", "yyyy-MM-dd HH:mm" });
					replytime = fdt.format(d);
				}
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
				// All three fields are required. A leading "86" country code is dropped, so
				// "8613800000000" becomes "13800000000".
				if (mdn != null && content != null && callMdn != null) {
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}

				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");

			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
