/*
 * Turns a delivery-report message into a report record. The outer JSON's "body" string is itself
 * JSON carrying taskId, recipient, statusId and sendDate. sendDate is accepted in either of two
 * patterns and rewritten as yyyyMMddHHmmss. Status "5" becomes result "0" with status "DELIVRD";
 * every other status keeps result "1" and its raw code. Any exception is logged and the report is
 * dropped.
 */
package cn.com.talrolor.sms.channel.http.template.xiangcheng;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	/**
	 * Output format for report times; FastDateFormat is thread-safe, so one static instance is
	 * shared.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance(
			"yyyyMMddHHmmss");
	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject json = JSONObject.parseObject(msg);
			String body = json.getString("body");
			JSONObject report = JSONObject.parseObject(body);
			logger.info(report.toJSONString());
			long begin = System.currentTimeMillis();
			// An empty body object writes no report.
			if (report.size() > 0) {
				String msgId = report.getString("taskId");
				String mobile = report.getString("recipient");
				String status = report.getString("statusId");
				String reportTime = report.getString("sendDate");
				logger.info(msgId+","+mobile+","+status+","+reportTime);
				// Patterns are tried in order; a time matching neither throws ParseException,
				// which the catch below logs, and no report is written.
				Date d = DateUtils.parseDate(reportTime, new String[]{"yyyy-MM-dd HH:mm:ss","yyyyMMddHHmmss"});
				String new_reportTime = fdt.format(d);
				if("5".equals(status)){
					result ="0";
					status = "DELIVRD";
				}
				writerReport(result, status, msgId, mobile, new_reportTime);
				long duration = System.currentTimeMillis() - begin;
				logger.info("msgid :" + msgId + ",mobile:" + mobile
						+ ",status:" + status + ",reportTime:" + reportTime
						+ "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
