/*
 * Handles a voice-call status callback. parseMsg parses the message, parses its "body" string as a
 * second JSON object, reads result, usernumber, reporttime, desc, msg_id and dtmf, and hands them
 * to createReport. createReport normalizes the report time, maps result "0" to "DELIVRD", writes
 * any dtmf keypresses as a reply, and then writes the report. Exceptions, including date parse
 * failures, are logged with the raw message and the report is dropped.
 */
package cn.com.talrolor.sms.channel.http.template.yunshang;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static FastDateFormat fdt2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {
		try {
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			logger.info(report.toJSONString());
			JSONObject body = JSONObject.parseObject(report.getString("body"));
			logger.info(body.toJSONString());
			if (report != null) {
				String reportStatus = body.getString("result");//0成功，其他为失败
				String mobile = body.getString("usernumber");
				String receiveDate = body.getString("reporttime");
				String errorCode= body.getString("desc");
				// ASCII commas in desc become full-width ones, e.g. "a,b" becomes "a，b". desc has
				// to be present, because it is dereferenced directly.
				if(errorCode.contains(","))
					errorCode=errorCode.replace(",","，");
				String msgGroup = body.getString("msg_id");
				String dtmf = body.getString("dtmf");
				createReport(reportStatus, mobile, errorCode, receiveDate, msgGroup, dtmf);
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
	
	private void createReport(String reportStatus,String mobile,String errorCode,String receiveDate,String msgGroup,String dtmf) throws ParseException {
		long begin = System.currentTimeMillis();
		logger.info(reportStatus+","+mobile+","+errorCode+","+receiveDate+","+msgGroup);
		String result="1";
		// Either the compact or the dashed layout is accepted, and the output is always the
		// 14-digit compact form. A missing or unparsable reporttime throws, so nothing is written.
		Date d = DateUtils.parseDate(receiveDate,new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
		String new_reportTime = fdt.format(d);
		// Only "0" counts as delivered. Any other result keeps "1", with the response desc as the
		// status.
		if("0".equals(reportStatus)){
			result="0";
			errorCode="DELIVRD";
		}
		// Nothing is written unless msg_id, usernumber and result are all present.
		if(msgGroup!=null && mobile!=null && reportStatus!=null){
			// Non-empty dtmf keys are recorded as a reply from the mobile, using the configured
			// prefix as the called number and the current time.
			if(dtmf!=null && !"".equals(dtmf)){
				Date date = new Date();
				String replytime = fdt2.format(date);
				String callmdn=param.getString("prefix");
				writerReply(mobile, dtmf, callmdn, replytime,true);
		    }
			writerReport(result, errorCode, msgGroup, mobile, new_reportTime);
		}
		long duration = System.currentTimeMillis() - begin;
		logger.info("msgid :" + msgGroup + ",mobile:"+mobile+",status:" + errorCode +",new_reportTime:"+new_reportTime + "(" + duration + "ms)");
	}
}
