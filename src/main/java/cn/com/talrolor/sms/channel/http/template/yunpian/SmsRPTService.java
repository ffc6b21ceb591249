/*
 * Parses a delivery-status push and writes one report for each entry that carries report_status.
 * The sms_status field is a URL-encoded JSON array. "SUCCESS" becomes result "0" with desc
 * "DELIVRD"; any other status becomes result "1" with error_detail as the desc. The report time
 * comes from user_receive_time.
 */
package cn.com.talrolor.sms.channel.http.template.yunpian;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService  extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			//解析结果级回执信息入库
		    JSONObject jsonMsg = JSONObject.parseObject(msg);
		    // sms_status arrives URL-encoded and has to be decoded before it can be parsed as an
		    // array.
		    String  sms_status = URLDecoder.decode(jsonMsg.getString("sms_status"), "UTF-8");
		    logger.info(sms_status);
		    JSONArray report = JSONArray.parseArray(sms_status);
		    if(report.size()>0){
	            for(int i=0;i<report.size();i++){
	                JSONObject jsonObject = report.getJSONObject(i);
	                
	                // Entries without report_status are skipped and produce no report.
	                if(jsonObject.containsKey("report_status")){
	                    String msgId = jsonObject.getString("sid");
	                    String status = jsonObject.getString("report_status");
	                    String mobile = jsonObject.getString("mobile");
	                    String new_reportTime =  jsonObject.getString("user_receive_time");
	                    if("SUCCESS".equals(status)){
	                    	status = "DELIVRD";
	                    	result = "0";
	                    }else{
	                    	status = jsonObject.getString("error_detail");
	                    	// result is reset for each entry because the variable is shared across
	                    	// the loop.
	                    	result = "1";
	                    }
					    writerReport(result, status,msgId, mobile, new_reportTime);
	                }
	            }
		    }
		} catch (Exception e) {
			logger.error(msg + "_"+e.getMessage(), e);
		}
	}
}
