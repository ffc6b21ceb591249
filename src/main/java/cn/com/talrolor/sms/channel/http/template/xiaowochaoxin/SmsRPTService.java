/*
 * Turns a delivery-report message, whose body field holds a JSON array string, into one
 * writerReport call per entry, with task_id, mobile and the current time as the report time.
 * Status 1 maps to result 0 with desc DELIVRD; any other status gives result 1 with the raw status
 * as desc.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String desc = null;
		String result = "1";
		try {
			logger.info(msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			String report = msgs.getString("body");
			JSONArray body = JSONArray.parseArray(report);
			logger.info(body.toJSONString());
			if (body.size() > 0) {
				for (int i = 0; i < body.size(); i++) {
					JSONObject detail = body.getJSONObject(i);
					String task_id = detail.getString("task_id");
					String mobile = detail.getString("mobile");

					String status = detail.getString("status");
					long received_ts = System.currentTimeMillis();
					String new_reportTime = fdt.format(new Date());
					logger.info(
							"打印的信息为:task_id:" + task_id + ",mobile" + mobile + ",status" + status + ",received_ts"
									+ received_ts);
					// Reset for each entry so that an earlier success is not carried into a failed
					// one.
					result = "1";
					desc = status;
					if ("1".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					}
					writerReport(result, desc, task_id, mobile, new_reportTime);
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, so entries after the bad one are not reported, while
			// earlier ones already were.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
