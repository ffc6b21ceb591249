/*
 * Processes delivery reports: the body string is a JSON array, and each element becomes one
 * writerReport call with the current time. Status 0 maps to result "0" and "DELIVRD"; any other
 * status records "1" with resultCode. There is no catch here, so a bad element stops the loop
 * after the earlier ones are written.
 */
package cn.com.talrolor.sms.channel.http.template.liantong5g;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 联通5G 状态回执处理
 */
public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");  
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String s) {
		logger.info("liantong5g SmsRPTService msg:" + s);
		JSONObject json = JSONObject.parseObject(s);
		
		String report = json.getString("body");
		JSONArray reportJson = JSONArray.parseArray(report);
		for(int i=0;i<reportJson.size();i++) {
			JSONObject jsonObject=reportJson.getJSONObject(i);
			String bizMsgId = jsonObject.getString("bizMsgId");
			String mobile = jsonObject.getString("mobile");
			// A missing status throws on unboxing, which ends the loop.
			int status = jsonObject.getInteger("status");//0成功
			String resultCode = jsonObject.getString("resultCode");//状态描述
			String description = jsonObject.getString("description");
			

			String result="1";
			String desc="";
			if(status==0) {
				result="0";
				desc="DELIVRD";
			}else {
				desc=resultCode;
			}
			writerReport(result, desc, bizMsgId, mobile, fdt.format(new Date()));
		}
		
	}
}
