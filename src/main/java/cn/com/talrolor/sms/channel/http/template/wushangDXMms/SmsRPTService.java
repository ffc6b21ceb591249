/*
 * Handles one delivery report from the gateway, accepting it either wrapped as a JSON string under
 * body or as the top-level object. Status "1" is written as delivered with result "0". Any other
 * status is written as failed, with the status itself as description. The report is keyed by its
 * taskId, the same field SmsConnection reads from a successful send response and passes on as
 * smsId.
 */
package cn.com.talrolor.sms.channel.http.template.wushangDXMms;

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
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = body;
			if (body.containsKey("body")) {
				report = JSONObject.parseObject(body.getString("body"));
			}
			if (report != null && report.size() > 0) {
				
				String msgId = report.getString("taskId");
				String mobile = report.getString("mobiles");
				String status = report.getString("status");
				// receivetime is taken as epoch milliseconds; when it is absent, the report time
				// stays empty.
				Long moTime = report.getLong("receivetime");
				String reportTime = "";
				
				if (moTime != null) {
					reportTime = fdt.format(new Date(moTime)) ;
				}
				String desc = status ;
				if ("1".equals(status)) {
					result = "0";
					desc = "DELIVRD";
				} else {
					desc =status;
				}
				writerReport(result, desc, msgId, mobile, reportTime);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
