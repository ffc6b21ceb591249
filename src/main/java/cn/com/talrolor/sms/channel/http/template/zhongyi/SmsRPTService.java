/*
 * Turns a delivery-report callback into one report record. The message's body field holds a nested
 * JSON string with callId, state, callee and codeMsg. State "0" or "1" maps to result "0" with
 * desc DELIVRD; any other state maps to "1" with codeMsg as desc.
 */
package cn.com.talrolor.sms.channel.http.template.zhongyi;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			if(report!=null&&!"".equals(report)){
				JSONObject data = JSONObject.parseObject(report);
				String smsId = data.getString("callId");
				String status = data.getString("state");
				String mobile = data.getString("callee");
				// The report time is when the message is parsed, not a value from the message.
				String reportTime = fdt.format(new Date());
				
				String desc = "";
				if("0".equals(status)||"1".equals(status)){
					result = "0";
					desc = "DELIVRD";
				}else{
					result = "1";
					desc = data.getString("codeMsg");
				}
				
				writerReport(result, desc, smsId, mobile, reportTime);
			}else{
				// A missing or empty body writes nothing. Parse errors are caught below and also
				// write nothing.
				logger.info("状态报告获取为空");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
}
