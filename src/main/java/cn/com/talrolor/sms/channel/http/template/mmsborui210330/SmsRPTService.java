/*
 * Parses delivery-report callbacks. Each element of the report array inside body is turned into
 * one writerReport call. A status of "2" becomes success "0" with "DELIVRD". sendTime is
 * normalised to yyyyMMddHHmmss. Any exception ends processing of the remaining elements and is
 * logged.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210330;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	/**
	 * Static and thread-safe, shared by all instances.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String message) {
    	logger.info("博瑞SmsRPTService参数:{}",message);
		String result = "1";
		try {
			JSONObject response = JSONObject.parseObject(message);
			String bodyString = response.getString("body");
			JSONObject body = JSONObject.parseObject(bodyString);
			String report = body.getString("report");
			// report arrives as a JSON string inside body and is parsed into an array.
			if (report != null && report.length()>0) {
				JSONArray reportArray = JSONArray.parseArray(report);
				for(Object obj:reportArray) {
					JSONObject reportItem = (JSONObject) obj;
					String sendId = null;
					String mobile = null;
					String status = null;
					String new_reportTime = null;
					sendId = reportItem.getString("sendId");
					mobile = reportItem.getString("mobile");
					status = reportItem.getString("status");
					String sendTime = reportItem.getString("sendTime");
					reportItem.getString("reportStatus");
					if(sendTime!=null&&sendTime.length()>0){
						// Either form is accepted, and both are rewritten in the compact form; any
						// other form throws ParseException, which skips the rest of the report.
						Date d = DateUtils.parseDate(sendTime, new String[] { "yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
						new_reportTime = fdt.format(d);
					}
					// Statuses other than "2" pass through unchanged as the status text, with
					// result "1".
					if ("2".equals(status)) {
						//成功
						result = "0";
						status = "DELIVRD";
					} else {
						//未成功
						result = "1";
					}
					// new_reportTime stays null when sendTime is missing or empty.
					writerReport(result, status, sendId, mobile, new_reportTime);
				}
			}
		} catch (Exception e) {
			logger.error("解析消息失败:{}",e.getMessage(),e);
		}
	}

}
