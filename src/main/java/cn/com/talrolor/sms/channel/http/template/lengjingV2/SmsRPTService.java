/*
 * Parses delivery reports: the envelope's body field holds a JSON array, and each element becomes
 * one writerReport call keyed by msgid and mobile.
 */
package cn.com.talrolor.sms.channel.http.template.lengjingV2;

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
		try {
			String result = "1";
			logger.info(msg);
			String body = JSONObject.parseObject(msg).getString("body");
			JSONArray report = JSONArray.parseArray(body);
			if (report.size()> 0) {
				for (int i = 0;i<report.size();i++) {
					JSONObject jsonObject = report.getJSONObject(i);
					String msgId = jsonObject.getString("msgid");
					String status = jsonObject.getString("state");
					String mobile = jsonObject.getString("mobile");
					// The report time is the local processing time; no time is read from the
					// element.
					String new_reportTime = fdt.format(new Date());
					String desc = "";
					// State "0" maps to success with DELIVRD; any other state is passed through as
					// the failure description.
					if("0".equals(status)){
						result = "0";
						desc = "DELIVRD";
					}else {
						result = "1";
						desc = status;
					}
					writerReport(result, desc, msgId, mobile, new_reportTime);
				}
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
}
