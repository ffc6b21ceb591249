/*
 * Parses delivery-report JSON in one of two forms: a batched "report" string, or a single report
 * with msgid, mobile, status and reportTime fields. Each report goes to createReport, which
 * normalises the time, maps the status to a result code and writes it through writerReport.
 * Exceptions from createReport reach the single catch in parseMsg. So a failed time parse in one
 * batch entry also drops the entries after it in the same message.
 */
package cn.com.talrolor.sms.channel.http.template.buyun;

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

	@Override
	public void parseMsg(String msg) {
		try{
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			logger.info(report.toJSONString());
			if(report!=null && report.size()>0){
				if(report.containsKey("report")){
					// batched reports: entries separated by "||", fields msgid,reportTime,mobile,status
					String reportStr = report.getString("report");
					if(reportStr!=null && !"".equals(reportStr)){
						String[] ss = reportStr.split("\\|\\|");
						if(ss!=null && ss.length>0){
							for(int i=0;i<ss.length;i++){
								String sReportstr = ss[i];
								String[] sss = sReportstr.split(",");
								// Entries with fewer than four comma fields are skipped without
								// logging.
								if(sss!=null&&sss.length>=4){
									String msgId = sss[0];
									String reportTime  = sss[1];
									String mobile = sss[2];
									String status = sss[3];
									createReport(msgId, mobile, status, reportTime);
								}
							}
						}
					}
				}else{
					String msgId = report.getString("msgid");
					String mobile = report.getString("mobile");
					String status = report.getString("status");
					String reportTime  = report.getString("reportTime");
					createReport(msgId, mobile, status, reportTime);
				}
			}
			
			
		}catch(Exception e){
			logger.error(msg + "_" + e.getMessage(),e);
		}
	}
	
	/**
	 * Writes one report. Only "DELIVRD" counts as success ("0"); every other status is written as
	 * "1".
	 */
	private void createReport(String msgId,String mobile,String status,String reportTime) throws ParseException{
		long begin = System.currentTimeMillis();
		logger.info(msgId+","+mobile+","+status+","+reportTime);
		String result = "1";

		if (reportTime != null) {
			// The provider sends a two-digit year, so a ten-digit yyMMddHHmm value becomes
			// yyyyMMddHHmm here.
			reportTime = "20" + reportTime;
		}

		// Both the compact form and "yyyy-MM-dd HH:mm" are accepted. A null or unmatched time
		// throws, so no report is written for that entry.
		Date d = DateUtils.parseDate(reportTime, new String[] { "yyyyMMddHHmm", "yyyy-MM-dd HH:mm" });
		// Reformatted to yyyyMMddHHmmss, adding zero seconds.
		String new_reportTime = fdt.format(d);

		if ("DELIVRD".equals(status)) {
			result = "0";
		}
		// A report missing its id, number or status is parsed and logged but not written.
		if (msgId != null && mobile != null && status != null) {
			writerReport(result, status, msgId, mobile, new_reportTime);
		}
		long duration = System.currentTimeMillis() - begin;
		logger.info("msgid :" + msgId + ",mobile:" + mobile + ",status:" + status + ",reportTime:" + reportTime + "(" + duration
				+ "ms)");
	}

}
