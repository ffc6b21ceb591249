/*
 * Turns a delivery-report message into a writerReport call; the outer "body" field is itself a
 * JSON string holding messageId, state and mobile. State "1" becomes result "0" with desc
 * "DELIVRD". Any other state, null included, gives result "1" with the raw state as desc. The
 * report time is the local time of parsing.
 */
package cn.com.talrolor.sms.channel.http.template.heNanDx;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			
			String report = body.getString("body");
			JSONObject bodyJson = JSONObject.parseObject(report);
			if(  bodyJson!=null) {
			String smsId =bodyJson.getString("messageId");
			String receiveStatus = bodyJson.getString("state");
				String mobile = bodyJson.getString("mobile");
				String reportTime = fdt.format(new Date());
				String desc="";
				if ("1".equals(receiveStatus)) {
					result = "0";
					desc = "DELIVRD";
				} else {
					result = "1";
					desc = receiveStatus;
				}
				writerReport(result,desc, smsId, mobile, reportTime);
			} else {
				logger.info("状态报告获取为空");
			}
			
		} catch (Exception e) {
			// Parse failures are logged with the raw message, and no report is written.
			logger.error(msg+"_" + e.getMessage(), e);
		}


	}

}
