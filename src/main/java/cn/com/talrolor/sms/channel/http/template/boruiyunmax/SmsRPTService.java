/*
 * Parses a pushed delivery report and records it with writerReport. The payload is either the
 * report itself or a JSON string under "body". taskId, mobile, status and errorCode are read from
 * it. Status "4" is recorded as result "0" with "DELIVRD"; any other status gives "1" with
 * errorCode as the description. The report time is when the message is processed, not a time from
 * the payload. Parse failures are logged with the raw message and nothing is written.
 */
package cn.com.talrolor.sms.channel.http.template.boruiyunmax;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：报告接收<br>
 */
public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	/**
	 * Fourteen-digit pattern used for the report time.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			// Defaults to the outer object so unwrapped reports are read directly.
			JSONObject report = body;
			if(body.containsKey("body")) {
				report = JSONObject.parseObject(body.getString("body"));
			}
			logger.info(report.toJSONString());
			// A null or empty report writes nothing.
			if(report != null && report.size() > 0){
				String msgId = report.getString("taskId");//交易流水号
				String mobile = report.getString("mobile");//手机号码
				String status = report.getString("status");
				String errorCode = report.getString("errorCode");
				
				String new_reportTime = fdt.format(new Date());//系统当前时间
				String desc = status;
				if("4".equals(status)) {
					result = "0";
					desc = "DELIVRD";
				}else {
					desc = errorCode;
				}
				writerReport(result,desc,msgId,mobile,new_reportTime);
			}
			
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		} 
		
	}
	
	/**
	 * Parses a sample payload and prints the outer object and the decoded inner body; parseMsg is
	 * not called.
	 */
	public static void main(String[] args) {
		String re1 = "{\"body\":\"{\\\"errDesc\\\":\\\"DeliveredToTerminal\\\",\\\"serial\\\":\\\"p20191227175147762830703\\\",\\\"phone\\\":\\\"13000000001\\\",\\\"recTime\\\":\\\"2019-12-27 17:51:50\\\",\\\"sendSerial\\\":\\\"10122717514784850265\\\",\\\"status\\\":\\\"received\\\",\\\"timestamp\\\":\\\"20191227175150\\\"}\"}";
		String re =  "{\"body\":\"{\\\"errDesc\\\":\\\"DeliveredToTerminal\\\",\\\"serial\\\":\\\"p20191227143651612094085\\\",\\\"phone\\\":\\\"13000000002\\\",\\\"recTime\\\":\\\"2019-12-27 14:39:12\\\",\\\"sendSerial\\\":\\\"10122714365187468313\\\",\\\"status\\\":\\\"received\\\",\\\"timestamp\\\":\\\"20191227143912\\\"}\"}";
		JSONObject body = JSONObject.parseObject(re);
		System.out.println(body);
		Object object = body.get("body");
		System.out.println(JSONObject.parseObject(body.getString("body")));
		String msg = "";
	}
}
