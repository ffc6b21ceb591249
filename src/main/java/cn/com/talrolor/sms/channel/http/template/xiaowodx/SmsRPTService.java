/*
 * Parses delivery-report callbacks whose body field is a JSON array held as a string, and writes
 * one report record for each entry through writerReport. Status "0" means delivered and is
 * recorded as DELIVRD; any other status takes the entry's errDesc as the description.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowodx;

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

	@Override
	public void parseMsg(String msg) {
		// 成功失败
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			// An empty or missing body is only logged; nothing is written.
			if (report != null && !"".equals(report)) {
				JSONArray jsonArray = JSONArray.parseArray(report);
				for(int i=0;i<jsonArray.size();i++){
					JSONObject bodyJson = jsonArray.getJSONObject(i);

					String smsId = bodyJson.getString("serial");
					String status = bodyJson.getString("status");
					String mobile = bodyJson.getString("phone");
					// The report time is when this code processed the callback, not a time taken
					// from the payload.
					String reportTime = fdt.format(new Date());
					String desc = "";
					if ("0".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					} else {
						result = "1";
						desc = bodyJson.getString("errDesc");
					}
					//input  0：成功；1：失败 smsid 短信请求流水号  mobile被叫号码  reportTime状态报告时间
					writerReport(result, desc, smsId, mobile, reportTime);
				}
			} else {
				logger.info("状态报告获取为空");
			}
		} catch (Exception e) {
			// A parse failure is logged with the raw message; records already written for earlier
			// entries remain.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
