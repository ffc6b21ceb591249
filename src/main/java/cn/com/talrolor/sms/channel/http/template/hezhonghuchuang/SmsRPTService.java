/*
 * Handles a pushed delivery-report message whose JSON "rpts" field holds semicolon-separated
 * records, each a comma-separated mobile, status, message id and timestamp. Each record is stored
 * through writerReport with the timestamp passed unchanged. Any exception, such as a record with
 * fewer than four fields, is logged and skips the records after it.
 */
package cn.com.talrolor.sms.channel.http.template.hezhonghuchuang;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public void parseMsg(String msg) {
        try {
        	String result = "1";
        	logger.info("hezhonghuchuang SmsRPTService:"+msg);
        	
        	JSONObject body = JSONObject.parseObject(msg);
        	String rptsStr = body.getString("rpts");
        	
        	String[] rpts = rptsStr.split(";");//手机号码,状态,消息标识,时间戳;
        	
        	if(rpts.length > 0) {
        		for(String rptStr : rpts) {
        			String[] rpt = rptStr.split(",");
        			
        			String mobile = rpt[0];
        			String status = rpt[1];
        			String msgId = rpt[2];
        			String t = rpt[3];
        			
        			// Only the exact status DELIVRD gives result "0". A record such as
        			// "m,EXPIRED,id,ts" gives "1", with "EXPIRED" still kept as the status.
        			if("DELIVRD".equals(status)) {
        				result = "0";
        			} else {
        				result = "1";
        			}
        			
        			writerReport(result,status,msgId, mobile,t);
        		}
        	}
        } catch (Exception e) {
        	logger.error("hezhonghuchuang SmsRPTService error:" + e.getMessage(), e);
        }
	}
}
