/*
 * Turns a delivery-status callback into one writerReport call keyed by the gateway's uuid and the
 * destination number.
 */
package cn.com.talrolor.sms.channel.http.template.sanzi;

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
		try {
			String result = "1";

			logger.info("sanzi SmsRPTService:" + msg);
			if (msg != null && !"".equals(msg)) {
				JSONObject body = JSONObject.parseObject(msg);
				String bodyStr = body.getString("body");
				JSONObject report = JSONObject.parseObject(bodyStr);

				String smsId = report.getString("uuid");

				String statusCode = report.getString("statusCode");
				String mobile = report.getString("destNumber");

				String desc = "";

				// Only DELIVRD counts as delivered. Any other code becomes the description, cut to
				// its first 25 characters. A missing statusCode throws into the catch, so no
				// report is written.
				if ("DELIVRD".equals(statusCode)) {
					result = "0";

					desc = "DELIVRD";
				} else {
					result = "1";
					if (statusCode.length() > 25) {
						desc = statusCode.substring(0, 25);
					} else {
						desc = statusCode;
					}
				}

				writerReport(result, desc, smsId, mobile, fdt.format(new Date()));

			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);

		}
	}

}
