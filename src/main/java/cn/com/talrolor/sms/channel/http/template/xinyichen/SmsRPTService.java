/*
 * Parses delivery reports. The outer JSON's body string holds smsId, code, mobile, desc and
 * reqTime, which are passed on through writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.xinyichen;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态报告
 * SmsRPTService
 * 
 */
public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info("xinyichenyun SmsRPTService:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			// A missing or empty body is only logged; no report is written.
			if (null == report || "".equals(report)) {
				logger.info("状态报告获取为空");
			} else {
				JSONObject bodyJson = JSONObject.parseObject(report);
				String smsId = bodyJson.getString("smsId");
				String code = bodyJson.getString("code");
				String mobile = bodyJson.getString("mobile");
				String desc = bodyJson.getString("desc");
				String reqTime = bodyJson.getString("reqTime");

				// reqTime is read as epoch milliseconds and formatted as yyyyMMddHHmmss. A
				// non-numeric value throws, so the message is logged in the catch and no report is
				// written.
				long t = Long.parseLong(reqTime);

				// Code "0" becomes result "0" with desc DELIVRD; other codes keep the vendor's
				// desc with result "1".
				if ("0".equals(code)) {
					// 发送成功
					result = "0";
					desc = "DELIVRD";
				} else {
					result = "1";
				}
				writerReport(result, desc, smsId, mobile, fdt.format(t));
			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
