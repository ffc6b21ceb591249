/*
 * Turns a Twilio status callback JSON into one report: the To, MessageSid and MessageStatus fields
 * become number, message id and status. Only "delivered" counts as success and is written as
 * DELIVRD; other statuses such as "failed" keep their own text with result 1.
 */
package cn.com.talrolor.sms.channel.http.template.Twilio;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
        String result = "1";
		try {
			JSONObject reportJson = JSONObject.parseObject(msg); 
			if (reportJson != null && reportJson.size() > 0) {
				String mdn = reportJson.getString("To");
				String smsId = reportJson.getString("MessageSid");
				String stat = reportJson.getString("MessageStatus");
				String desc = reportJson.getString("MessageStatus");

				// The report time is the local receive time, not a value from the callback.
				String reportTime = fdt.format(new Date());
				if ("delivered".equals(stat)) {
					result = "0";
					desc="DELIVRD";
				} 
				String new_reportTime = fdt.format(new Date());
				if (StringUtils.isNotBlank(reportTime)) {
					// The current-time string is parsed back with the first pattern and formatted
					// again, so new_reportTime ends up as the same yyyyMMddHHmmss stamp.
					Date d = DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
					new_reportTime = fdt.format(d);
				}
				writerReport(result, desc, smsId, mdn, new_reportTime);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}

	}
}
