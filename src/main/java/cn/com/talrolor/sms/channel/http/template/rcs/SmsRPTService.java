/*
 * Reads a batch of delivery reports from the "body" JSON array and writes one writerReport per
 * entry with msgId, phone, status and a normalised time. Only DELIVRD counts as success; any other
 * status is stored as the failure description. The whole batch shares one try block, so an
 * exception on one entry stops the loop, and the entries after it are not written.
 */
package cn.com.talrolor.sms.channel.http.template.rcs;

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
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	@Override
	public void parseMsg(String msg) {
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
					String msgId = detail.getString("msgId");
					String phone = detail.getString("phone");
					String status = detail.getString("status");
					String receiveTime = detail.getString("receiveTime");
					// The current time is the fallback. A receiveTime in either 14-digit or dashed
					// form is rewritten as yyyyMMddHHmmss.
					String new_reportTime = fdt.format(new Date());
					if (receiveTime != null && !"".equals(receiveTime)) {
						Date d = DateUtils.parseDate(receiveTime, new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
						new_reportTime = fdt.format(d);
					}
					
					// The status is reset on every pass so a value from an earlier entry cannot
					// carry over to the next one.
					result = "1";
					String desc = status;
					if("DELIVRD".equals(status)){
						result = "0";
						desc = "DELIVRD";
					}
					writerReport(result, desc, msgId, phone, new_reportTime); 
				}
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
		
	}

}
