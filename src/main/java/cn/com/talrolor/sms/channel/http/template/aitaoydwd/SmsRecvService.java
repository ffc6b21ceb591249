/*
 * Parses a JSON mobile-originated message and records it as a reply through writerReply, stamped
 * with the current time rather than a time from the message. Failures are logged with the raw
 * message and swallowed.
 */
package cn.com.talrolor.sms.channel.http.template.aitaoydwd;

import cn.com.talrolor.sms.channel.http.LogParser;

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

			if (reply != null && reply.size() > 0) {
				String callMdn = reply.getString("subCode");
				String mdn = reply.getString("phoneNumber");
				String content = reply.getString("content");
				Date d = new Date();
				String replytime = fdt.format(d);
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + replytime);
				// A reply is written only when subCode, phoneNumber and content are all present;
				// otherwise it is only logged.
				if (mdn != null && content != null && callMdn != null) {
					// A leading "86" is dropped, so "8613800000000" becomes "13800000000".
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info(
						"mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "("
								+ duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
