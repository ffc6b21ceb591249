/*
 * Turns an inbound-reply callback into one writerReply call: the sender's number, the text, and
 * the number it was sent to, stamped with the local receive time.
 */
package cn.com.talrolor.sms.channel.http.template.sanzi;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		try {

			logger.info("sanzi SmsRecvService:" + msg);

			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");

			// An envelope without a body is ignored. The inner body is a JSON string, so it needs
			// a second parse.
			if (report != null && !"".equals(report)) {
				JSONObject bodyJson = JSONObject.parseObject(report);

				String mobile = bodyJson.getString("srcNumber");
				String extNo = bodyJson.getString("destNumber");
				String content = bodyJson.getString("content");

				writerReply(mobile, content, extNo, fdt.format(new Date()), false);

			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
