/*
 * Handles gateway callbacks: the message is URL-decoded, parsed as JSON, and its "body" field
 * parsed again as JSON. A report with code -1 is an uplink reply written through writerReply. Any
 * other report, including one without a code, is a delivery status passed to createReport and then
 * writerReport. Times come from the local clock, not the message, and every exception is logged
 * and swallowed.
 */
package cn.com.talrolor.sms.channel.http.template.smslengjing;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class); 
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static FastDateFormat fdt2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			// Decoding also turns '+' into spaces; malformed escapes throw and reach the catch
			// below.
			msg = URLDecoderString(msg);
			JSONObject body = JSONObject.parseObject(msg);
			// The body field is itself a JSON string, hence the second parse.
			String rep = body.getString("body");
			JSONObject report = JSONObject.parseObject(rep);
			logger.info(report.toJSONString());
			if(report.size()>0){
				if(report.getInteger("code")!=null && report.getInteger("code")==-1){
					String content = report.getString("result");
					String mdn = report.getString("phone");
					String moTime="";
					String callMdn = report.getString("destId");
			        Date d=new Date();
			        String replytime = fdt2.format(d);
					logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+replytime);
					if(mdn!=null && content!=null && callMdn!=null){
						// A leading country code is dropped, e.g. "8613800000000" becomes
						// "13800000000".
						if(mdn.startsWith("86")){
							mdn = mdn.substring(2);
						}
						writerReply(mdn, content, callMdn, replytime, false);
					}
					long duration = System.currentTimeMillis() - begin;
					logger.info("mobile:" + mdn + ",callmdn:"+callMdn+",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
				}else{
					String msgId = report.getString("smsid");
					String mobile = report.getString("phone");
					String status = report.getString("result");
					Date d=new Date();
			        // Report time is now in yyyyMMddHHmmss, the first pattern createReport
			        // accepts.
			        String reportTime = fdt.format(d);
					createReport(msgId, mobile, status, reportTime);
				}
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
	private void createReport(String msgId, String mobile, String status,
			String reportTime) throws ParseException {
		long begin = System.currentTimeMillis();
		logger.info(msgId + "," + mobile + "," +status + "," + reportTime);
		String result = "1";
		// Either pattern is accepted, and the output is always normalized to yyyyMMddHHmmss.
		Date d = DateUtils.parseDate(reportTime,new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
		String new_reportTime = fdt.format(d);
		// "DELIVRD" or "成功" become success "0" with status normalized to DELIVRD; any other status
		// is kept raw with result "1".
		if("DELIVRD".equals(status) || "成功".equals(status)){
			result = "0";
			status = "DELIVRD";
		}
		// A record is written only when id, mobile and status are all present.
		if(msgId!=null && mobile!=null && status!=null){
			writerReport(result, status, msgId, mobile, new_reportTime);
		}
		long duration = System.currentTimeMillis() - begin;
		logger.info("msgid :" + msgId + ",mobile:" + mobile + ",status:" + status +",reportTime:"+ reportTime + "(" + duration + "ms)");
	}
	 public String URLDecoderString(String str) {  
	         String result = "";  
	         // Null input gives "", which then fails JSON parsing in parseMsg.
	         if (null == str) {  
	             return "";  
	         }  
	         try {  
	             result = URLDecoder.decode(str, "UTF-8");  
	         } catch (UnsupportedEncodingException e) {  
	        	 e.printStackTrace();
	         }  
	         return result;  
	     }
}
