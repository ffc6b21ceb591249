/*
 * Turns a channel delivery report into a report record. The nested body JSON supplies the message
 * serial number from option, the mobile from id and the status from content, and the report time
 * is the moment of parsing.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:短信状态报告
 */
public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg){
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			String idStr = report.getString("id");
			String optionStr = report.getString("option");
			JSONObject idJson = JSONObject.parseObject(idStr);
			JSONObject optionJson = JSONObject.parseObject(optionStr);
			String contentStr = report.getString("content");
			JSONObject contentJson = JSONObject.parseObject(contentStr);
			logger.info(report.toJSONString());
			// An empty report writes nothing; an unparsable one is only logged.
			if(report.size()>0){
				String msgId =  optionJson.getString("serialNum");
				String mobile =  idJson.getString("mobile");
				String status =  contentJson.getString("status");
				String new_reportTime = fdt.format(new Date());
				String desc = status;
				// Statuses 0, 1000 and 1001 count as delivered: result "0" with desc DELIVRD. Any
				// other status writes result "1" with the raw status as desc.
				if ("0".equals(status)||"1000".equals(status)||"1001".equals(status)){
					result = "0";
					desc="DELIVRD";
				}
				writerReport(result, desc, msgId, mobile, new_reportTime);
			}
		}catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
