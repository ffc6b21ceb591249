/*
 * Parses callbacks the same way as this channel's report handler and differs only in its log
 * label. Each message is logged and its "body" string is parsed as JSON. Each entry of "objects"
 * is then written as a delivery report for eventType "11" or as a reply for "12". Other types
 * write nothing.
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

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);	
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


	public void parseMsg(String msg) {
		try{
			logger.info("网易云信 SmsRecvService:"+msg);
			// Null or empty input is logged and then skipped.
			if(!StringUtil.isNullOrEmpty(msg)){
				JSONObject body1 = JSONObject.parseObject(msg);
				String report = body1.getString("body");
				JSONObject body = JSONObject.parseObject(report);
				if(body != null){
					String eventType=body.getString("eventType");
					JSONArray objects = body.getJSONArray("objects");
					// 11: delivery reports, 12: replies
					if("11".equals(eventType)){
						// Fails as a whole if "objects" is absent: the exception is logged and
						// nothing is written.
						for (int i = 0; i < objects.size(); i++) {
							JSONObject jsonObject = objects.getJSONObject(i);
							String code = jsonObject.getString("result");
							String mobile = jsonObject.getString("mobile");
							String sendid = jsonObject.getString("sendid");
							String reason = jsonObject.getString("reason");
							String desc;
							String result;

							// Success only for "DELIVRD"; otherwise result "1" with the raw code
							// as desc.
							if("DELIVRD".equals(code)){
								result = "0";
								desc = "DELIVRD";
							} else {
								result = "1";
								desc = code;
							}
							// The report is keyed by sendid and timestamped with the current local
							// time in yyyy-MM-dd HH:mm:ss.
							writerReport(result, desc, sendid, mobile,fdt.format(new Date()));
						}
					} else if("12".equals(eventType)){
						for (int i = 0; i < objects.size(); i++) {
							JSONObject jsonObject = objects.getJSONObject(i);
							String content = jsonObject.getString("content");
							String mobile = jsonObject.getString("mobile");
							String replytime = jsonObject.getString("replytime");
							// The reply goes out with the mobile and content, an empty third
							// field, the current time and false.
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
