/*
 * Parses a delivery report whose body field carries a JSON string and writes one record through
 * writerReport. The serial field serves as the message id, and status received counts as
 * delivered. recTime is normalised to yyyyMMddHHmmss, falling back to the current time when
 * absent. Any exception is logged with the raw message, and nothing is written.
 */
package cn.com.talrolor.sms.channel.http.template.borui118;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the Report
 * 
 *
 */
public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		
        /*
            channelId	채널번호	String
            phone	휴대폰번호	String
            serial	유니크ID(시퀀스)	String==필요x
            status	보고상태	(sent:전송 received:수신 error:실패)
            uid	고객ID	String
            timestamp	타임스탬프	String
            sendSerial	유니크ID(시퀀스）	String
            errDesc	에러설명	String
            recTime	보고시간	String(yyyy-mm-dd HH:mi:ss)--改为字符串类型 (str.recTime)*1000
            body	입력파라미터시간	String
		 * **/
		
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			
			logger.info(report.toJSONString());

			// A null report has already thrown at the log line above; an empty object is skipped
			// here.
			if (report.size() > 0) {
				String msgId = report.getString("serial");
				String mobile = report.getString("phone");
				String status = report.getString("status");
				String reportTime = report.getString("recTime");
				
				// The current time is the default report time, used when recTime is absent.
				String new_reportTime = fdt.format(new Date());

	
				
				if (reportTime != null) {
					// Either compact or dashed form parses. An unmatched format throws, and the
					// whole report is dropped rather than written with the default time.
					Date d = DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
					new_reportTime = fdt.format(d);
				}
				

				String desc = status;
				// Only received gives result 0 with description DELIVRD. sent, error or any other
				// status is written with result 1 and the raw status as description.
				if ("received".equals(status) ) {
					result = "0";
					desc = "DELIVRD";
				} 

				// write information into file.
				writerReport(result, desc, msgId, mobile, new_reportTime);

			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	
	/**
	 * Parses a sample report string and prints the outer object and the unwrapped body; it does
	 * not call parseMsg.
	 */
	public static void main(String[] args) {

		String re1 = "{\"body\":\"{\\\"errDesc\\\":\\\"DeliveredToTerminal\\\",\\\"serial\\\":\\\"p20191227175147762830703\\\",\\\"phone\\\":\\\"13800000001\\\",\\\"recTime\\\":\\\"2019-12-27 17:51:50\\\",\\\"sendSerial\\\":\\\"10122717514784850265\\\",\\\"status\\\":\\\"received\\\",\\\"timestamp\\\":\\\"20191227175150\\\"}\"}";
		String re = "{\"body\":\"{\\\"errDesc\\\":\\\"DeliveredToTerminal\\\",\\\"serial\\\":\\\"p20191227143651612094085\\\",\\\"phone\\\":\\\"13800000002\\\",\\\"recTime\\\":\\\"2019-12-27 14:39:12\\\",\\\"sendSerial\\\":\\\"10122714365187468313\\\",\\\"status\\\":\\\"received\\\",\\\"timestamp\\\":\\\"20191227143912\\\"}\"}";
		
		JSONObject body = JSONObject.parseObject(re);
		
		System.out.println(body);
		Object body1 = body.get("body");
		
		
		// The body value is itself a JSON string, so it needs a second parse to become an object.
		System.out.println(JSONObject.parseObject(body.getString("body")));
		
		String msg= "";
	}
}
