/*
 * Turns delivery-report callbacks into report records. parseMsg reads the JSON string under body
 * and writes taskId, mobile, a mapped result and a description through writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);

			String smsId, status, desc, mobile, reportTime;

			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			// A missing or empty body is only logged, and no report is written.
			if (null != report && !"".equals(report)) {
				JSONObject bodyJson = JSONObject.parseObject(report);

				smsId = bodyJson.getString("taskId");

				status = bodyJson.getString("status");

				mobile = bodyJson.getString("mobile");

				// The report time is when this callback is processed, not a time taken from the
				// report.
				reportTime = fdt.format(new Date());

				desc = "";

				// Status "4" counts as delivered, giving result 0 with desc DELIVRD; any other
				// status gives result 1 with the provider's errorCode as desc.
				if ("4".equals(status)) {
					result = "0";
					desc = "DELIVRD";
				} else {
					result = "1";
					desc = bodyJson.getString("errorCode");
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
