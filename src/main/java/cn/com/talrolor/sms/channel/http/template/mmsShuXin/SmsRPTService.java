/*
 * Turns a delivery-report message into a status record. The time is normalised to yyyyMMddHHmmss,
 * a state of "0" is recorded as success with "DELIVRD", and any other state is recorded as failure
 * with the gateway's description, all through writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.mmsShuXin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String result = "1";
		try {
			System.currentTimeMillis();
			logger.info(msg);

			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			logger.info(report.toJSONString());
			if (report.size() > 0) {
				// 'T' becomes a space, and anything past 19 characters loses its last four.
				// "yyyy-MM-ddTHH:mm:ss.SSS" is 23 characters and ends as "yyyy-MM-dd HH:mm:ss". A
				// missing revTime throws, so the catch logs it and nothing is written.
				String reportTime = report.getString("revTime").replace("T", " ");
				if (reportTime.length() > 19) {
					reportTime = reportTime.substring(0, reportTime.length() - 4);
				}
				String msgId = report.getString("msgId");
				String mobile = report.getString("phone");
				String status = report.getString("state");// 0:成功 非0失败
				String err = report.getString("statDes");

				// 回执时间统一为yyyyMMddHHmmss
				String new_reportTime = fdt.format(new Date());
				if (reportTime != null && !"".equals(reportTime)) {
					Date d = DateUtils.parseDate(reportTime, new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
					new_reportTime = fdt.format(d);
				}
				String desc = status;
				// Only state "0" counts as delivered. Any other state keeps result "1" and uses
				// statDes as the description.
				if ("0".equals(status)) {
					result = "0";
					desc = "DELIVRD";
				} else {

					desc = err;
				}
				writerReport(result, desc, msgId, mobile, new_reportTime);
			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
