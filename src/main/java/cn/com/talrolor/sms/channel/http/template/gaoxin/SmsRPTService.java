/*
 * Parses a delivery-report message whose body field is a JSON object given as a string, holding a
 * total count and a reports array, and writes one report per complete entry, stamped with the
 * local time in yyyyMMddHHmmss form.
 */
package cn.com.talrolor.sms.channel.http.template.gaoxin;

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
		try {
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			String body = report.getString("body");
			JSONObject bodyJson = JSONObject.parseObject(body);
			String total = bodyJson.getString("total");
			// Only a total of exactly "0" skips the loop; a missing total still reads reports, and
			// a missing array throws into the catch.
			if(!"0".equals(total)){
				JSONArray array = bodyJson.getJSONArray("reports");
				for(int i =0 ; i < array.size(); i++){
					String result = "1";
					JSONObject single = array.getJSONObject(i);
					String code = single.getString("code");
					String message = single.getString("message");
					// DELIVRD marks success and fixes the status text; any other code keeps the
					// gateway's message as the status.
					if("DELIVRD".equals(code)){
						result = "0";
						message = "DELIVRD";
					}
					String  mobile=single.getString("mobile");
					String msgId = single.getString("msgId");
					
					Date date = new Date();
			        String new_reportTime = fdt.format(date);
					// Entries lacking msgId, mobile or message are dropped without a log line.
					if(msgId != null && mobile != null && message != null){
						writerReport(result, message, msgId, mobile, new_reportTime);
						logger.info("result:"+result+",msgid :"+msgId+",mobile:"+mobile+",status:"+message+",new_reportTime:"+new_reportTime);
					}
						
				}
			}else{
				logger.info("状态报告获取为空");
			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
