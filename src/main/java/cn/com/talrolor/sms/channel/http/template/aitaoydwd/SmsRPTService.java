/*
 * Parses a JSON delivery report pushed by the gateway and passes its message id, phone, status and
 * a normalized time to writerReport. An empty object writes nothing, and errors are logged with
 * the raw message, not rethrown.
 */
package cn.com.talrolor.sms.channel.http.template.aitaoydwd;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			logger.info(report.toString());
			long begin = System.currentTimeMillis();
			if (report.size() > 0) {
				String msgId = report.getString("msgid");
				String mobile = report.getString("phone");
				String status = report.getString("nstat");
				String reportTime = report.getString("revTime");
				logger.info(msgId + "," + mobile + "," + status + "," + reportTime);
				// revTime may come in either listed pattern and is rewritten as yyyyMMddHHmmss. A
				// missing or unparseable time throws here, so the report is not written.
				Date d = DateUtils.parseDate(reportTime, new String[] { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" });
				String new_reportTime = fdt.format(d);
				// nstat "0" is the only success: result becomes "0" and status is rewritten to
				// "DELIVRD". Any other nstat is passed on unchanged with result "1".
				if ("0".equals(status)) {
					result = "0";
					status = "DELIVRD";
				}
				writerReport(result, status, msgId, mobile, new_reportTime);
				long duration = System.currentTimeMillis() - begin;
				logger.info("msgid :" + msgId + ",mobile:" + mobile + ",status:" + status + ",reportTime:" + reportTime
						+ "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
