/*
 * Parses a delivery-report callback whose body holds a msg array and records one report per
 * complete entry. Code "1000" counts as delivered, with status "DELIVRD". Any other code keeps
 * result "1" and uses the gateway's errorMsg as status.
 */
package cn.com.talrolor.sms.channel.http.template.guodu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	public void parseMsg(String msgs){
		String result="1";
		try {
			logger.info(msgs);
			JSONObject report = JSONObject.parseObject(msgs);
			String body = report.getString("body");
			JSONObject bodyJson=JSONObject.parseObject(body);
			JSONArray msg = bodyJson.getJSONArray("msg");
			for (int i = 0; i < msg.size(); i++) {
				// Reset for each entry so a previous delivered entry does not mark the next one as
				// delivered.
				result="1";
				JSONObject single = msg.getJSONObject(i);
				String code = single.getString("code");
				String message=single.getString("errorMsg");
				if("1000".equals(code)){
					result="0";
					message="DELIVRD";
				}
				String mobile = single.getString("mobile");
				String msgId = single.getString("msgId");
				String receiveTime = single.getString("receiveTime");
				// Entries lacking msgId, mobile or a status text are skipped without logging.
				if (msgId != null && mobile != null && message!=null) {
					writerReport(result, message,msgId,mobile,receiveTime);			
					logger.info("result:"+result+",msgid :" + msgId + ",mobile:"+mobile+",status:" + message+",new_reportTime:"+receiveTime);
				}
			}
		} catch (Exception e) {
			logger.error(msgs+"_"+e.getMessage(), e);
		}
	}
}
