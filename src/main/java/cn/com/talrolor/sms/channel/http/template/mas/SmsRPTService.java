/*
 * Handles delivery reports pushed as JSON text. The message's body field holds a second JSON
 * document; its status, mobile, time, error code and msgGroup are passed to createReport, which
 * normalises the time and writes the report.
 */
package cn.com.talrolor.sms.channel.http.template.mas;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	@Override
	public void parseMsg(String msg) {
		try {
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			logger.info(report.toJSONString());
			// body is itself JSON text, so it is parsed a second time.
			JSONObject body = JSONObject.parseObject(report.getString("body"));
			logger.info(body.toJSONString());
			if(report != null){
				String reportStatus = body.getString("reportStatus");
				String mobile = body.getString("mobile");
				String receiveDate = body.getString("receiveDate");
				String errorCode = body.getString("errorCode");
				String msgGroup = body.getString("msgGroup");
	    		createReport(reportStatus,mobile,errorCode,receiveDate,msgGroup);
			}
		} catch (Exception e) {
			logger.error( msg +"_" + e.getMessage(),e);
		}
	}
	
	private void createReport(String reportStatus,String mobile,String errorCode,String receiveDate,String msgGroup) throws ParseException{
		long begin = System.currentTimeMillis();
		logger.info(reportStatus + "," + mobile + "," + errorCode + "," + receiveDate + "," + msgGroup);
    	String result = "1";
    	String [] parsePatterns = new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"};
		// Accepts either compact or dashed date-time text and rewrites it in the compact form. An
		// unparseable or missing time throws, and parseMsg's catch drops the report.
		Date d = DateUtils.parseDate(receiveDate, parsePatterns);
    	String new_reportTime = fdt.format(d);
    	if("DELIVRD".equals(reportStatus)){
    		result = "0";
    	}
    	// Only "DELIVRD" gives result "0", and errorCode is the description. Nothing is written
    	// unless msgGroup, mobile and status are all present.
    	if(msgGroup!=null && mobile!=null && reportStatus!=null){
    		writerReport(result, errorCode, msgGroup, mobile, new_reportTime);
    	}
    	long duration = System.currentTimeMillis() - begin;
    	logger.info("msgid :"+msgGroup +",mobile:"+ mobile + ",status:"+errorCode + ",new_reportTime:" + new_reportTime + "(" + duration + "ms)");
	}
}
