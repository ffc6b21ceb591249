/*
 * Parses pushed delivery reports. The message's data field holds an array of reports, and each one
 * becomes a writerReport call: result "0" for DELIVRD, and otherwise "1" with the raw status as
 * the description. Each report is stamped with the time of processing, not a time taken from the
 * report.
 */
package cn.com.talrolor.sms.channel.http.template.mmsErXiang;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    
	@SuppressWarnings("unlikely-arg-type")
	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(msg);
			String body =  json.getString("data");
			JSONArray data = JSONArray.parseArray(body);
			for(int i=0;i<data.size();i++){
				com.alibaba.fastjson.JSONObject b = data.getJSONObject(i);
				// A null element is logged and skipped, and the loop goes on to the next report.
				if(b != null && !"".equals(b)){
					String smsId = b.getString("batchId");
					String status = b.getString("status");
					String mobile = b.getString("mobile");
					// The timestamp is the current time in 14-digit form, taken once per report.
					String reportTime = fdt.format(new Date());
					String desc = "";
					if("DELIVRD".equals(status)){
						result = "0";
						desc = "DELIVRD";
					}else{
						result = "1";
						desc = status;
					}
					writerReport(result, desc, smsId, mobile, reportTime);
				}else{
					logger.info("状态报告获取为空");
				}
			}
		} catch (Exception e) {
			// An exception ends the whole loop, so later reports in the same array are not
			// written.
			logger.error(msg+"_"+e.getMessage(),e);	
		}
	}

}
