/*
 * Handles one delivery report per message. The "body" field is a nested JSON string whose taskId,
 * status, mobile and errorCode become one writerReport call. Status "4" is the only delivered
 * status, and the report time is always the moment of processing rather than a time from the
 * message.
 */
package cn.com.talrolor.sms.channel.http.template.mmsTianLi;

import cn.com.talrolor.sms.channel.http.LogParser;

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

		String result="1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");

			

			// An empty or missing body is only logged.
			if(report!=null&&!"".equals(report)){
				JSONObject bodyJson = JSONObject.parseObject(report);
				String smsId = bodyJson.getString("taskId");
				String status = bodyJson.getString("status");
				String mobile = bodyJson.getString("mobile");
				String reportTime = fdt.format(new Date());
				String desc = "";
				
				if("4".equals(status)){
					result="0";
					desc= "DELIVRD";
				}else{
					result = "1";
					desc = bodyJson.getString("errorCode");
				}
				
				writerReport(result, desc, smsId, mobile, reportTime);
			}else{
				logger.info("状态报告获取为空");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
