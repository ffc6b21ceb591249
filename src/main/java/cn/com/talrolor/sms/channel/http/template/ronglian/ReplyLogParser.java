/*
 * Parses an upstream reply pushed as a JSON object with mobile, msg, destcode and moTime fields.
 * It hands the number, text and destination code to the inherited writerReply, stamped with the
 * local time of parsing rather than the provider's moTime.
 */
package cn.com.talrolor.sms.channel.http.template.ronglian;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyLogParser extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(ReplyLogParser.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");// 设置日期格式;
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			// A null parse result or an empty object is skipped, so nothing is written or timed.
			if (reply != null && reply.size() > 0) {
				String content = reply.getString("msg");
				String mdn = reply.getString("mobile");
				String moTime = reply.getString("moTime");
				String callMdn = reply.getString("destcode");
				Date d = new Date();
				String replytime = fdt.format(d);
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
				if (mdn != null && content != null && callMdn != null) {
					// Only one leading 86 is removed, for example 8612345 becomes 12345.
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}

				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
			}
		} catch (Exception e) {
			// Any parse or write failure is logged with the raw message and never reaches the
			// caller.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
