/*
 * Parses a delivery report whose body field holds a JSON string and writes one report record
 * through the inherited writerReport. parseMsg unwraps the body and reads the success flag, phone,
 * receive time, failure reason and id. createReport then maps them to a result code and rewrites
 * the receive time as yyyyMMddHHmmss. Any exception, such as a missing field or an unparseable
 * time, is logged with the raw message, and the report is dropped.
 */
package cn.com.talrolor.sms.channel.http.template.borui1020;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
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
		
		try {
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			
			//获取解析后的body主体
			JSONObject body = JSONObject.parseObject(report.getString("body"));
			
			logger.info(report.toJSONString());

			if (report != null) {
				
				// getBoolean yields a Boolean, so a missing success field unboxes null and throws
				// into the catch below.
				boolean reportStatus=body.getBoolean("success");
				String mobile = body.getString("phone");
				
				String receiveDate = body.getString("receive");
				
				String errorCode = body.getString("failedReason");

				String msgGroup = body.getString("id");

				createReport( reportStatus, mobile, errorCode, receiveDate, msgGroup);
			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * create the report
	 * @param reportStatus 
	 * @param mobile
	 * @param errorCode
	 * @param receiveDate
	 * @param msgGroup
	 * @throws ParseException 
	 */
	private void createReport(boolean reportStatus, String mobile, String errorCode, String receiveDate, String msgGroup) throws ParseException {
		long begin = System.currentTimeMillis();
		String result = "1";
		String desc = errorCode;
		// Accepts either yyyyMMddHHmmss or yyyy-MM-dd HH:mm:ss, and both are rewritten to the
		// compact form. A null or unmatched value throws out to parseMsg's catch, so nothing is
		// written.
		Date d = DateUtils.parseDate(receiveDate, new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
		String new_reportTime = fdt.format(d);

		// success true maps to result 0 and anything else to 1, with failedReason kept as the
		// description in both cases.
		if (reportStatus ) {
			result = "0";
		}

		// write information into file.
		if (msgGroup != null && mobile != null) {
			// Reports lacking an id or phone are not written but are still logged below.
			writerReport(result, desc, msgGroup, mobile, new_reportTime);
		}

		long duration = System.currentTimeMillis() - begin;
		logger.info("reportStatus:" + reportStatus + ",result:" + result + ",msgid :" + msgGroup + ",mobile:" + mobile
				+ ",status:" + desc + ",new_reportTime:" + new_reportTime + "(" + duration + "ms)");

	}

}
