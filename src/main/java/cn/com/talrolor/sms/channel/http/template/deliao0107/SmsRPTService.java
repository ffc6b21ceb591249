/*
 * Parses a pushed status report given as JSON, whose "report" field holds ;-separated entries of
 * mobile, status, time and message ID. It writes one delivery record per readable entry through
 * writerReport. Only status DELIVRD counts as success ("0"); every other status becomes "1" and is
 * passed on unchanged as the description.
 */
package cn.com.talrolor.sms.channel.http.template.deliao0107;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析推送的状态报告，report字段内以;分隔多条，每条以,分隔：手机号,状态,时间,消息ID
 */
public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance(
			"yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		try {
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			logger.info(report.toJSONString());
			if (report.size()>0 && report.containsKey("report")) {
				String reportStr = report.getString("report");
				if (reportStr!=null && !"".equals(reportStr)) {
					String[] ss = reportStr.split(";");
					if (ss!=null && ss.length>0) {
						for (int i = 0; i < ss.length; i++) {
							String sReportstr = ss[i];
							String[] sss = sReportstr.split(",");
							// Entries with fewer than four comma-separated fields are skipped
							// without a log line.
							if (sss!=null && sss.length>=4) {
								String mobile = sss[0];
								String status = sss[1];
								String reportTime = sss[2];
								String msgId = sss[3];
								
								String result = "1";
								if ("DELIVRD".equals(status)) {
									result = "0";
								}
								
								// Neither pattern has seconds, so the 14-digit output always ends
								// in "00": a 12-digit time becomes those same digits followed by
								// "00".
								String[] parsePatterns = {"yyyyMMddHHmm","yyyy-MM-dd HH:mm"};
								try {
									Date d = DateUtils.parseDate(reportTime, parsePatterns);
									String new_reportTime = fdt.format(d);
									writerReport(result, status, msgId, mobile, new_reportTime);
								} catch (Exception ex) {
									logger.error(sReportstr + "_" + ex.getMessage(), ex);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Bad JSON ends the whole batch; an unparsable time drops only its entry.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
