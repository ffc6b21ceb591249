/*
 * Parses a delivery-report message whose body field is a JSON array given as a string, and writes
 * one report per entry using the entry's own time, taskid, code and mobile.
 */
package cn.com.talrolor.sms.channel.http.template.fumeiti;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

	public void parseMsg(String msg) {

		try {
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			String reports = report.getString("body");
			JSONArray json = JSONArray.parseArray(reports);
			if (json.size() > 0) {
				for (int i = 0; i < json.size(); i++) {
					String result = "1";
					JSONObject jsonObject = json.getJSONObject(i);
					String time = jsonObject.getString("time");
					String msgId = jsonObject.getString("taskid");
					String status = jsonObject.getString("code");
					String mobile = jsonObject.getString("mobile");

					// Only DELIVRD marks the report successful; the raw code is kept as the status
					// either way.
					if ("DELIVRD".equals(status)) {
						result = "0";
					}
					writerReport(result, status, msgId, mobile, time);
				}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
