/*
 * Turns a delivery-report message into a writerReport call: the outer JSON's body string is parsed
 * for transId, state and phone. The report time is the time of processing, not a time taken from
 * the message. State "80" is recorded as result "0" with DELIVRD, and any other state as result
 * "1" with the raw state as the description. An empty or missing body is only logged.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			if (report != null && !"".equals(report)) {
				JSONObject bodyJson = JSONObject.parseObject(report);
				String smsId = bodyJson.getString("transId");
				String status = bodyJson.getString("state");
				String mobile = bodyJson.getString("phone");
				String reportTime = fdt.format(new Date());
				String desc = "";
				if ("80".equals(status)) {
					result = "0";
					desc = "DELIVRD";
				} else {
					result = "1";
					desc=status;
				}
				writerReport(result, desc, smsId, mobile, reportTime);
			} else {
				logger.info("状态报告获取为空");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
