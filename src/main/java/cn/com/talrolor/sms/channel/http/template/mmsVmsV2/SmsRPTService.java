/*
 * Parses delivery reports whose "body" field holds a JSON array of per-message entries. Each entry
 * is recorded through writerReport with its msgId, its mobile and a receipt time from the local
 * clock. stateCode "0" maps to result "0" with "DELIVRD"; any other code gives result "1" with the
 * entry's state text. A null or empty body is only logged, and parse errors are logged with the
 * raw message.
 */
package cn.com.talrolor.sms.channel.http.template.mmsVmsV2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务定制的Report接收处理类
 * 
 */
public class SmsRPTService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
		
	public void parseMsg(String msg) {
		String smsId = "";
		String result = "1";
		String desc = ""; 
		String mobile = "";	
		String status = "";
		String reportTime = "";
	
		try {
			logger.info(msg);
			
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			if(report !=null && !"".equals(report)) {
				JSONArray bodyJsons = JSONArray.parseArray(report);
				// Entries are written one by one, so if a later entry throws, those already
				// recorded stay recorded and the rest are skipped.
				for(int i = 0; i < bodyJsons.size(); i++) {
					JSONObject bodyJson = bodyJsons.getJSONObject(i);
					smsId = bodyJson.getString("msgId");
					status = bodyJson.getString("stateCode");
					mobile = bodyJson.getString("mobile");
					reportTime = fdt.format(new Date());
					
					if("0".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					}  else {
						result = "1";
						desc = bodyJson.getString("state");
					}
					
					writerReport(result, desc, smsId, mobile, reportTime);
				}
			}else {
				logger.info("状态报告获取为空");
				return;
			}
		}catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
