/*
 * Parses a delivery report sent as a JSON string under "body" and records it with writerReport.
 * Status 0 records "0" with "DELIVRD"; other values record "1" with msgMsg. The time written is
 * when the message is processed. A missing body or status throws, is logged, and writes nothing.
 */
package cn.com.talrolor.sms.channel.http.template.bukaBulkSms;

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
			JSONObject msgs = JSONObject.parseObject(msg);
			JSONObject reprot = JSONObject.parseObject(msgs.getString("body"));
			String msgid = reprot.getString("msgid");//交易流水号
			String mobile = reprot.getString("mobile");//手机号码
			// Unboxes into an int, so an absent status throws and nothing is written.
			int status = reprot.getInteger("status");
			String desc = reprot.getString("msgMsg");
			String new_reportTime = fdt.format(new Date());//系统当前时间
			if(status == 0) {
				result = "0";
				desc = "DELIVRD";
			} 
			writerReport(result,desc,msgid,mobile,new_reportTime);
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
		
	}
}
