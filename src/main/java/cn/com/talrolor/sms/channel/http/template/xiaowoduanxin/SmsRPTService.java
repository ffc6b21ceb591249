/*
 * Records delivery reports. The message's "body" field holds a JSON array, and each element's
 * task_id, mobile and status go to writerReport, stamped with the processing time rather than a
 * provider time.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowoduanxin;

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

    @Override
    public void parseMsg(String msg) {
        String result = "1";
        try {       	
            JSONObject msgs = JSONObject.parseObject(msg);
            String report = msgs.getString("body");
            	JSONArray body = JSONArray.parseArray(report);
            	if(body.size()>0) {
            		for(int i = 0;i < body.size();i++) {
            			// Reset for each element so a delivered report does not carry result "0"
            			// over to the next one.
            			result = "1";
                		JSONObject detail = body.getJSONObject(i);
                		String task_id = detail.getString("task_id");
                    	String mobile = detail.getString("mobile");
                    	String status = detail.getString("status");
                    	long received_ts = System.currentTimeMillis();
                        String new_reportTime = fdt.format(new Date()); 
                        logger.info("打印的信息为:task_id:"+task_id+",mobile"+mobile+",status"+status+",received_ts"+received_ts);
                        String desc= status;
                        // Status "1" maps to result "0" and desc "DELIVRD"; any other status gives
                        // result "1" with the raw status as desc.
                        if("1".equals(status)){
                        	result="0";
                        	desc = "DELIVRD";
                        }
                        this.writerReport(result, desc, task_id, mobile, new_reportTime);
                	}
            	}else {
            		logger.info(body.toString());
            	}   
        	
        } catch (Exception e) {
            // A parse error or a failing element ends the whole batch; elements already handled
            // stay written.
            logger.error(msg+"_"+e.getMessage(),e);
        }
    }

}
