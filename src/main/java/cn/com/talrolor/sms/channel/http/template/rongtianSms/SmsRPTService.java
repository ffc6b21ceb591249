/*
 * Parses delivery-report callbacks. The message is a JSON wrapper whose body field holds a JSON
 * string with a data array. Each array element becomes one report record written through
 * writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.rongtianSms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try {
			logger.info("rongtianSms SmsRPTService:" + msg);
			JSONObject body1 = JSONObject.parseObject(msg);//解析 json 字符串成JSON 对象
			String report = body1.getString("body");
			JSONObject body = JSONObject.parseObject(report);
			if (body != null) {
				JSONArray code = body.getJSONArray("data");
				if (code != null) {
					for (int i = 0; i < code.size(); i++) {
						JSONObject item = code.getJSONObject(i);
						String msg_no = item.getString("msg_no");
						String status = item.getString("status");
						String status_desc = item.getString("status_desc");
						String mobile = item.getString("mobile");
						String result = "1";
						String desc = "";
						// Only the status DELIVRD counts as success ("0"). Any other status,
						// including an absent one, gives result "1" with the raw status as the
						// description.
						if ("DELIVRD".equals(status)) {
							result = "0";
							desc = "DELIVRD";
						} else {
							result = "1";
							desc = status;
						}
						// The timestamp is the time of processing, not a time taken from the
						// report. The loop sits inside the single try, so an exception on one
						// element stops the elements after it.
						writerReport(result, desc, msg_no, mobile, fdt.format(new Date()));
					}
				}
			
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
