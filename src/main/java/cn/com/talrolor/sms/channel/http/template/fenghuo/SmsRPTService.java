/*
 * Parses a batch of delivery reports, where the message's "body" field holds a JSON array string,
 * and calls writerReport once per entry with the message id, mobile number, result code and
 * description.
 */
package cn.com.talrolor.sms.channel.http.template.fenghuo;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			
			String report = msgs.getString("body");
			JSONArray body = JSONArray.parseArray(report);
			logger.info(body.toJSONString());
			if(body.size()>0) {
				for (int i = 0; i < body.size(); i++) {
					// result is reset for each entry so that one delivered entry does not mark the
					// next one as delivered.
					result = "1";
					JSONObject detail = body.getJSONObject(i);
					String msgId = detail.getString("msgId");
					String mobile = detail.getString("mobile");
					String stateCode = detail.getString("stateCode");
					String status = detail.getString("state");
					// reportTime is empty, so the parse below is skipped and every report is
					// stamped with the time of parsing.
					String reportTime = "";
					String new_reportTime = fdt.format(new Date());
					if(reportTime != null && !"".equals(reportTime)) {
						Date d = DateUtils.parseDate(reportTime, new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
						new_reportTime = fdt.format(d);
					}	
					String desc = status;
					// Success needs both state DELIVRD and stateCode "0"; otherwise the raw state
					// becomes the description with result 1.
					if("DELIVRD".equals(status)&&"0".equals(stateCode)) {
						result = "0";
						desc = "DELIVRD";
					}
					writerReport(result, desc, msgId, mobile, new_reportTime);
				}
			}
		}catch (Exception e) {
			// An exception stops the loop, and entries already written stay recorded.
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
}
