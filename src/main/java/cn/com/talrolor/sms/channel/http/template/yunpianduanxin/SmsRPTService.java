/*
 * Handles a delivery-report callback. parseMsg URL-decodes the "sms_status" field into a JSON
 * array and, for each entry that has report_status, calls writerReport with a result code, status,
 * sid, mobile and receive time. Any exception is logged together with the raw message and then
 * dropped.
 */
package cn.com.talrolor.sms.channel.http.template.yunpianduanxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

	public void parseMsg(String msg) {
		try {
			String result = "1";
			JSONObject jsonMsg = JSONObject.parseObject(msg);
			String sms_status = URLDecoder.decode(jsonMsg.getString("sms_status"), "UTF-8");
			logger.info(sms_status);
			JSONArray report = JSONArray.parseArray(sms_status);
			if (report.size() > 0) {
				for (int i = 0; i < report.size(); i++) {
					JSONObject jsonObject = report.getJSONObject(i);
					// Entries without report_status are skipped without any record.
					if (jsonObject.containsKey("report_status")) {
						String msgId = jsonObject.getString("sid");
						String status = jsonObject.getString("report_status");
						String mobile = jsonObject.getString("mobile");
						String new_reportTime = jsonObject.getString("user_receive_time");
						// SUCCESS becomes result "0" with status "DELIVRD". Any other status
						// reports "1" with error_detail as the status.
						if ("SUCCESS".equals(status)) {
							result = "0";
							status = "DELIVRD";
						}else{
							result = "1";
							status=jsonObject.getString("error_detail");
						}
						writerReport(result, status, msgId, mobile, new_reportTime);
					}
				}
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
}
