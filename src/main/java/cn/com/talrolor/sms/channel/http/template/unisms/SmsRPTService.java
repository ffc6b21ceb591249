/*
 * Handles delivery-report callbacks. The callback's "body" field is itself a JSON string; its to,
 * id, status and errorCode fields become one writerReport call. The report time is the moment of
 * processing, formatted yyyyMMddHHmmss.
 */
package cn.com.talrolor.sms.channel.http.template.unisms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);	
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyyMMddHHmmss");


	public void parseMsg(String msg) {
		String result = "1";
		String desc = "";
		String smsId = "";
		String mdn = "";
		try{
			JSONObject json = JSONObject.parseObject(msg);
			JSONObject body = JSONObject.parseObject(json.getString("body"));
			// A missing or empty body writes nothing.
			if(body != null && body.size() >0){
				mdn = body.getString("to").replace("+86","");
				smsId = body.getString("id");
				String stat = body.getString("status");
				desc = body.getString("errorCode");

				// Only "delivered" counts as success, with desc "DELIVRD". Any other status keeps
				// result "1" with the errorCode as desc.
				if("delivered".equals(stat)){
					result = "0";
					desc = "DELIVRD";
				}

				// Uses the local receipt time, not a time taken from the callback.
				String new_reportTime = fdt.format(new Date());
				writerReport(result, desc, smsId, mdn,new_reportTime);
				}

		}catch (Exception e) {
			logger.error(msg + "_"+e.getMessage(), e);
		}

	}

}
