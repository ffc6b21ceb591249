/*
 * Parses delivery-report callbacks sent as flat JSON with taskid, mobile, state and errorcode.
 * Each message produces one report record through writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.rongyida;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static FastDateFormat fdt2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {
		try {
			logger.info("rongyida SmsRPTService:" + msg);
			
			String result = "1";
			
			JSONObject body = JSONObject.parseObject(msg);
			if (body != null) {
				String appid = body.getString("appid");
				String taskid = body.getString("taskid");
				String mobile = body.getString("mobile");
				String state = body.getString("state");
				String errorcode = body.getString("errorcode");
				String ismgmsgid = body.getString("ismgmsgid");
				String desc = errorcode;
				// Only state "0" is success, recorded as "0" with description DELIVRD. Otherwise
				// the result is "1" and errorcode becomes the description.
				if ("0".equals(state)) {
					desc = "DELIVRD";
					result = "0";
				} 
				// taskid is written as the message id, the same position that processResponse
				// fills with smsId at submit. The time is now, in compact yyyyMMddHHmmss form.
				writerReport(result, desc, taskid, mobile, fdt.format(new Date()));
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
