/*
 * Parses delivery status reports whose "body" is a JSON array string and writes one report per
 * element through writerReport. Status "1" gives result 0 with DELIVRD; any other status gives
 * result 1 with the element's own desc. The report time is the local processing time, not a time
 * taken from the message. Any parse failure is logged together with the raw message.
 */
package cn.com.talrolor.sms.channel.http.template.mmsFuxin;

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
	
	@Override
	public void parseMsg(String msg) {
		int result = 1;
		try{
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			// A missing or empty body is only logged, and nothing is written.
			if(report==null||"".equals(report)){
				logger.info("状态报告获取为空");
			}else{
				JSONArray bodyJson = JSONArray.parseArray(report);
				for(int i=0;i<bodyJson.size();i++){
					JSONObject data = (JSONObject) bodyJson.get(i);
					
					String smsId = data.getString("msgId");
					String status = data.getString("status");
					String mobile = data.getString("telephone");
					String reportTime = fdt.format(new Date());
					String desc = "";
					if("1".equals(status)){// 1 成功；其它失败
						result = 0;
						desc = "DELIVRD";
					}else{
						// result is set on both branches for every element, so a success earlier
						// in the array never carries over to a later failure.
						result = 1;
						desc = data.getString("desc");
					}
					
					writerReport(result+ "", desc, smsId, mobile, reportTime);
				}
			}
		}catch(Exception e){
			logger.error(msg + "_" + e.getMessage(),e);
		}
	}


}
