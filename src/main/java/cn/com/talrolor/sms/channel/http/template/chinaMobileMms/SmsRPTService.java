/*
 * Converts delivery-report callbacks into writerReport calls keyed by taskId and mobile. It
 * accepts either the report itself or a wrapper whose "body" holds the report as a JSON string.
 * Status "4" is recorded as result "0" with DELIVRD. Any other status records result "1" with the
 * errorCode as the description. The report time is the local processing time.
 */
package cn.com.talrolor.sms.channel.http.template.chinaMobileMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 移动-短信回执
 */
public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			// Falls back to the top-level object when there is no "body" wrapper, so both shapes
			// are read with the same keys.
			JSONObject report = body;
			if(body.containsKey("body")){
				report = JSONObject.parseObject(body.getString("body"));
			}
			logger.info(report.toJSONString());
			// An empty report such as "{}" has size 0 and returns without writing anything.
			if(report == null || report.size()<=0){
				return;
			}
			String msgId = report.getString("taskId");
			String mobile = report.getString("mobile");
			String status = report.getString("status");
			String errorCode = report.getString("errorCode");
			String new_reportTime = fdt.format(new Date());
			String desc = status;
			// Only status "4" counts as delivered; a missing errorCode leaves the description null
			// for failures.
			if ("4".equals(status)) {
				result = "0";
				desc = "DELIVRD";
			} else {
				desc = errorCode;
			}
			
			writerReport(result, desc, msgId, mobile, new_reportTime);
			
		
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	public static void main(String[] args) {
		String re1 = "{\"body\":\"{\\\"errDesc\\\":\\\"DeliveredToTerminal\\\",\\\"serial\\\":\\\"p20191227175147762830703\\\",\\\"phone\\\":\\\"13900000001\\\",\\\"recTime\\\":\\\"2019-12-27 17:51:50\\\",\\\"sendSerial\\\":\\\"10122717514784850265\\\",\\\"status\\\":\\\"received\\\",\\\"timestamp\\\":\\\"20191227175150\\\"}\"}";
		String re = "{\"body\":\"{\\\"errDesc\\\":\\\"DeliveredToTerminal\\\",\\\"serial\\\":\\\"p20191227143651612094085\\\",\\\"phone\\\":\\\"13900000002\\\",\\\"recTime\\\":\\\"2019-12-27 14:39:12\\\",\\\"sendSerial\\\":\\\"10122714365187468313\\\",\\\"status\\\":\\\"received\\\",\\\"timestamp\\\":\\\"20191227143912\\\"}\"}";
		// Shows the two-step unwrap that parseMsg performs: the wrapper first, then its body
		// string.
		JSONObject body = JSONObject.parseObject(re);
		System.out.println(body);
		body.get("body");
		System.out.println(JSONObject.parseObject(body.getString("body")));
		String msg= "";
	}
}
