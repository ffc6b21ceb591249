/*
 * Handles one delivery report pushed by the gateway. The outer JSON carries the report as a JSON
 * string in its body field, which is parsed a second time. The report is then mapped to a result
 * code and a description. These go to the inherited writerReport, together with a timestamp taken
 * when the report is received.
 */
package cn.com.talrolor.sms.channel.http.template.wocheng;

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
		// Stays "1" (failed) for every statusId except "5".
		String result = "1";
        try {
            logger.info("wochengReport"+msg);
            JSONObject msgs = JSONObject.parseObject(msg);
            String report=msgs.getString("body");
            // parseObject is the static method inherited from fastjson's JSON class, so calling it
            // through JSONArray still yields a JSONObject.
            JSONObject body=JSONArray.parseObject(report);
            if(body!=null&&body.size()>0) {
            	String task_id = body.getString("sequenceId");
                String mobile = body.getString("recipient");
                String status =body.getString("statusId");	
                //1：成功
                //2：超时
                //3：状态未知
                //4：用户拒绝
                //5：已送达
                //6：其他
                String errorCode =body.getString("errorCode");
                long received_ts = System.currentTimeMillis();
                // The report time is this service's clock at parse time in yyyyMMddHHmmss, not a
                // time carried in the report.
                String new_reportTime = fdt.format(new Date());
               
                logger.info("wochengRep:" + "task_id:" + task_id + ",mobile" + mobile + ",status" + status
                        + ",received_ts" + received_ts);
                // Reports that are not delivered keep the carrier's errorCode as description. For
                // example, statusId "2" with errorCode "E1" gives result "1" and desc "E1".
                String desc =errorCode;
                if("5".equals(status)){
                		result = "0";
                		desc="DELIVRD";
                }
                writerReport(result, desc, task_id, mobile, new_reportTime);
            }else{
            	// A missing or empty body is only logged, and no report is written.
            	logger.info(String.valueOf(body));
            }
        } catch (Exception e) {
            // Parse errors are logged with the raw message and swallowed, so a bad report does not
            // propagate to the caller.
            logger.error(msg + "_" + e.getMessage(), e);
        }
	}
	
}
