/*
 * Parses delivery reports for submitted MMS messages. The whole message is URL-decoded, then its
 * "body" is read as a JSON array. Each entry's "bn" (the id returned at submit), "code" and "mob"
 * are written through writerReport, with "DELIVRD" mapped to result "0" and anything else to "1"
 * using the entry's "msg" as the description.
 */
package cn.com.talrolor.sms.channel.http.template.mmsYD;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			// Decoding happens before JSON parsing, so the message must arrive URL-encoded.
			msg = URLDecoder.decode(msg, "UTF-8");
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			if (report != null && !"".equals(report)) {
				JSONArray array = JSONArray.parseArray(report);
				for (int i = 0; i < array.size(); i++) {
					JSONObject bodyJson = array.getJSONObject(i);
					String smsId = bodyJson.getString("bn");
					String status = bodyJson.getString("code");
					String mobile = bodyJson.getString("mob");
					// Records the local time of receipt, not a time taken from the report.
					String reportTime = fdt.format(new Date());
					String desc = "";
					if ("DELIVRD".equals(status)) {// 状态报告处理
						result = "0";// 成功
						desc = "DELIVRD";
					} else {// 状态不对
						result = "1";// 失败
						desc = bodyJson.getString("msg");
					}
					writerReport(result, desc, smsId, mobile, reportTime);
				}
			} else {
				logger.info("状态报告获取为空");
			}

		} catch (Exception e) {
			// An exception stops the loop, so any entries after a bad one are not written.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
