/*
 * Turns delivery-report callbacks into report records, one per element of the JSON array carried
 * in body. Each element's uid, phone, status and desc are mapped to a result code and passed to
 * writerReport, stamped with the local time of processing.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3New;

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
	public  void parseMsg(String msg) {
	    // result is reassigned for every element, so no status carries over between entries.
	    String result = "1";

		try {
			logger.info(msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			String report = msgs.getString("body");
			JSONArray body = JSONArray.parseArray(report);
			if(body != null && body.size() >0){
				
				for(int i=0;i<body.size();i++){
					JSONObject rep = (JSONObject) body.get(i);
					String task_id = rep.getString("uid");
					String mobile = rep.getString("phone");
					String status = rep.getString("status");
					String errorCode = rep.getString("desc");
					String new_reportTime = fdt.format(new Date());
					String desc = errorCode;
					//推送状态  成功0  失败1
					if("0".equals(status)){
						result = "0";
						desc = "DELIVRD";
					}else{
						result = "1";
					}
					writerReport(result,desc,task_id,mobile,new_reportTime);
				}
			}else{
				// Reached when the array is empty or absent; only the array is logged and nothing
				// is reported.
				logger.info(body.toString());
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
	
}
