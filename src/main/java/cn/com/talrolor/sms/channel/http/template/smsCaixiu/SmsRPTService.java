/*
 * Converts a batch of delivery reports, carried as a JSON array string under body, into one report
 * record per element, using taskid, mobile and code. The report time is the time the batch is
 * processed. A single try surrounds the loop, so an exception on one element stops the ones after
 * it.
 */
package cn.com.talrolor.sms.channel.http.template.smsCaixiu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory
			.getLogger(SmsRPTService.class);

	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		try {
			JSONObject msgs = JSONObject.parseObject(msg);
			String report = msgs.getString("body");
			JSONArray body =  JSONArray.parseArray(report);
			logger.info(body.toJSONString());

			if (body.size() > 0) {
				for (int i = 0; i < body.size(); i++) {
					String result = "1";
					JSONObject detail = body.getJSONObject(i);
					String msgId = detail.getString("taskid");
					String mobile = detail.getString("mobile");
					String status = detail.getString("code");
					String new_reportTime = fdt
							.format(new Date());
					String desc = status;
					// Only the exact code DELIVRD gives result "0". Any other code, including
					// null, keeps result "1" and is used as desc as it stands.
					if ("DELIVRD".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					}
					writerReport(result, desc, msgId,
							mobile, new_reportTime);
				}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
