/*
 * Parses a voice-call status callback and writes a delivery report for it. The message is JSON
 * whose "body" field holds a second JSON string with the call data. A callState of "0" becomes
 * result "0" with desc "DELIVRD"; any other state is written with result "1" and the raw state as
 * desc.
 */
package cn.com.talrolor.sms.channel.http.template.yunhu2_yuyintongzhi;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(
			cn.com.talrolor.sms.channel.http.template.junyukeji.SmsRPTService.class);
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg){
		// Stays "1" unless callState is "0".
		String result = "1";
		try {
			logger.info("云呼2.0平台,语音通知:" + msg);
			//解析结果级回执信息入库
		    JSONObject body1 = JSONObject.parseObject(msg);
		    String report = body1.getString("body");
		    // body is a JSON string inside the outer message, so it is parsed a second time;
		    // nothing is written when this yields null.
		    JSONObject body = JSONObject.parseObject(report);
	        
	        if (body != null){
	        	String accountId = body.getString("accountId");
	            String callId = body.getString("callId");
	            String calleeNumber = body.getString("calleeNumber");
	            String callState = body.getString("callState"); 
	            Integer duration = body.getInteger("duration");
	            
	            String desc = callState;
	            if("0".equals(callState)){
	            	desc = "DELIVRD";
	            	result = "0";
	            }
	            
	            // A positive duration only adds a log line with the call timing; both branches
	            // write the same report.
	            if(duration != null && duration > 0){
	            	String startCallTime = body.getString("startCallTime");
	            	String answeredTime = body.getString("answeredTime");
	            	String endTime = body.getString("endTime");
	            	
	            	JSONObject json  = new JSONObject();
	            	json.put("startCallTime", startCallTime);
	            	json.put("answeredTime", answeredTime);
	            	json.put("endTime", endTime);
	            	json.put("duration", duration);
	            	
	            	logger.info("云呼语音通知sn：" + json.toJSONString() );
	            	// The report time is the local time of parsing, not any time field from the
	            	// callback.
	            	writerReport(result, desc,callId, calleeNumber, fdt.format(new Date()));
	            }else{
	            	writerReport(result, desc,callId, calleeNumber, fdt.format(new Date()));
	            }
	        }//end if
		} catch (Exception e) {
			logger.error(msg + "_"+e.getMessage()  , e);
		}
	}
}
