/*
 * Handles this channel's callbacks. Each raw message is logged, then its "body" string is parsed
 * as JSON holding an eventType and an "objects" array. Type "11" entries each become a
 * writerReport call and type "12" entries each become a writerReply call, both stamped with the
 * local processing time. Other types and a missing body write nothing.
 */
package cn.com.talrolor.sms.channel.http.template.wangyiyunxin;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);	
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


	public void parseMsg(String msg) {
		try{
			logger.info("网易云信 SmsRPTService:"+msg);
			// A null or empty message is only logged.
			if(!StringUtil.isNullOrEmpty(msg)){
				JSONObject body1 = JSONObject.parseObject(msg);
				String report = body1.getString("body");
				JSONObject body = JSONObject.parseObject(report);
				if(body != null ){
					String eventType = body.getString("eventType");
					JSONArray objects = body.getJSONArray("objects");
					// 11: delivery reports, 12: replies
					if("11".equals(eventType)){
						// A missing "objects" array throws here and is only logged, so no entry is
						// written.
						for (int i = 0; i < objects.size(); i++) {
							JSONObject jsonObject = objects.getJSONObject(i);
							String code = jsonObject.getString("result");
							String mobile = jsonObject.getString("mobile");
							String sendid = jsonObject.getString("sendid");
							String reason = jsonObject.getString("reason");
							String desc;
							String result;
							// Only "DELIVRD" is success. Any other code is passed on as desc with
							// result "1", e.g. "UNDELIV" gives ("1","UNDELIV").
							if("DELIVRD".equals(code)){
								result = "0";
								desc = "DELIVRD";
							} else {
								result = "1";
								desc = code;
							}
							// sendid is the message id the report is matched by; the time is when
							// the callback was processed.
							writerReport(result, desc, sendid, mobile,fdt.format(new Date()));
						}
					} else if("12".equals(eventType)){
						for (int i = 0; i < objects.size(); i++) {
							JSONObject jsonObject = objects.getJSONObject(i);
							String content = jsonObject.getString("content");
							String mobile = jsonObject.getString("mobile");
							String replytime = jsonObject.getString("replytime");
							// The reply is written with an empty third argument, the local
							// processing time and false.
							writerReply(mobile, content, "", fdt.format(new Date()), false);
						}
					}
				}
			}

		}catch (Exception e) {
			logger.error(msg + "_"+e.getMessage(), e);
		}
	}
}
