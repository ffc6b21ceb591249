/*
 * Parses delivery callbacks whose "body" field holds a JSON array of reports, and writes one
 * report per entry through writerReport. A status_code of "0" becomes success with description
 * "DELIVRD"; any other code is written as a failure and passed on as the description. The report
 * time is when the callback is parsed, formatted as yyyy-MM-dd HH:mm:ss, not a value from the
 * callback.
 */
package cn.com.talrolor.sms.channel.http.template.bytePlus;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		try{
			logger.info("bytePlus SmsRPTService msg:" + msg);
			JSONObject jsonObject = JSONObject.parseObject(msg);
			// body is a JSON string inside the outer object, so it is parsed a second time.
			JSONArray reportJson = JSONArray.parseArray(jsonObject.getString("body"));
			if(reportJson!=null && reportJson.size()>0){
				for(int i=0;i<reportJson.size();i++){
					JSONObject obj = reportJson.getJSONObject(i);
					String mdn = obj.getString("mobile");
					String msgId = obj.getString("message_id");
					String code = obj.getString("status_code");
					// A missing status_code falls into the failure branch with a null description.
					if("0".equals(code)){
						String desc = "DELIVRD";
						writerReport("0", desc, msgId, mdn,  fdt.format(new Date()));
					}else{
						// any other status code is passed on as the description
						String desc =  obj.getString("status_code");
						writerReport("1", desc, msgId, mdn,  fdt.format(new Date()));
					}
				}
			}
		}catch(Exception e){
			// An exception on one entry also skips the entries after it in the same callback.
			logger.error(msg + "_" + e.getMessage(),e);
		}
	}

}
