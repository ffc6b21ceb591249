/*
 * Turns a delivery-report push into per-number report records. The message's "body" field holds a
 * JSON array, and each element yields one writerReport call keyed by task_id and mobile. Each
 * record is stamped with the local receive time rather than a provider time. An exception stops
 * the remaining elements and is only logged.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxinOne;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		try {
			logger.info(msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			String report = msgs.getString("body");
			JSONArray body = JSONArray.parseArray(report);

			logger.info(body.toJSONString());
			if (body.size() > 0) {
				for (int i = 0; i < body.size(); i++) {
					String result = "1";
					JSONObject detail = body.getJSONObject(i);
					String task_id = detail.getString("task_id"); // 任务ID
					String mobile = detail.getString("mobile"); // 手机号
					String status = detail.getString("status"); // 信息状态
					long received_ts = System.currentTimeMillis();

					String new_reportTime = fdt.format(new Date());

					logger.info("打印的信息为:" + "task_id:" + task_id + ",mobile"
							+ mobile + ",status" + status + ",received_ts"
							+ received_ts);
					String desc = status;
					// Status "1" is recorded as success with "DELIVRD". Any other status,
					// including a missing one, is recorded as failure with the raw status as its
					// description.
					if ("1".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					}

					writerReport(result, desc, task_id, mobile, new_reportTime);
				}

			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}

	}

}
