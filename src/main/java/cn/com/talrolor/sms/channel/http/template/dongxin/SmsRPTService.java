/*
 * Turns a delivery-report push into report records. The JSON message's "body" field holds a JSON
 * array, and each entry's sid, mobile and report_status are written through writerReport. Each
 * record is stamped with the current time in yyyyMMddHHmmss.
 */
package cn.com.talrolor.sms.channel.http.template.dongxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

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
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			
			JSONArray reps = JSONArray.parseArray(report);
			
			for(int i = 0;i<reps.size();i++){
				JSONObject bodyJson = (JSONObject)reps.get(i);
				// Null array elements are logged and skipped.
				if(bodyJson!=null){
					String smsId = bodyJson.getString("sid");
					String receiveStatus = bodyJson.getString("report_status");
					String mobile = bodyJson.getString("mobile");
					
					String reportTime = fdt.format(new Date());
					
					String desc = "";
					// Only SUCCESS maps to result 0 with DELIVRD; anything else gives result 1
					// with the entry's desc, which is null if absent.
					if("SUCCESS".equals(receiveStatus)){
						result = "0";
						desc = "DELIVRD";
					}else{
						result = "1";
						desc = bodyJson.getString("desc");
					}
					
					writerReport(result,desc,smsId,mobile,reportTime);
				}else{
					logger.info("状态报告获取为空");
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, so entries already written stay written and later ones
			// are lost.
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}

}
