/*
 * Turns a delivery report into one writerReport call; the outer JSON carries the report as a
 * string in its body field. transId is the message id and phone the recipient. State "80" is
 * recorded as result "0" with desc DELIVRD, and any other state as result "1" with the raw state
 * as desc.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT;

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
			if (null != report && !"".equals(report)) {
				JSONObject bodyJson = JSONObject.parseObject(report);
				String smsId = bodyJson.getString("transId");
				String status = bodyJson.getString("state");
				String mobile = bodyJson.getString("phone");
				// The report time is when this message is processed, not a time taken from the
				// report.
				String reportTime = fdt.format(new Date());
				String desc = "";
				if ("80".equals(status)) {
					result = "0";
					desc = "DELIVRD";
				} else {
					result = "1";
					desc = status;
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
