/*
 * Parses delivery receipts carried as a JSON string under "body" and records each one through
 * writerReport. Status "1" gives result "0" with desc "DELIVRD"; any other status gives result "1"
 * with the provider's reason. Parse errors are logged and nothing is recorded.
 */
package cn.com.talrolor.sms.channel.http.template.liandongyoushi;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		String result = "1";
		try {

			logger.info("liandongyoushi SmsRPTService:" +msg);

			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			JSONObject jsonObject = JSONObject.parseObject(report);

			if (jsonObject != null) {
				String msgId = jsonObject.getString("msgId");
				String phone = jsonObject.getString("phone");
				String reason = jsonObject.getString("reason");
				String reportTime = jsonObject.getString("reportTime");
				String status = jsonObject.getString("status");

				String desc = reason;
				if ("1".equals(status)) {
					result = "0";
					desc = "DELIVRD";
				}
				// The recorded time is the time of processing, not the receipt's reportTime field.
				writerReport(result, desc, msgId, phone, fdt.format(new Date()));
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
}
