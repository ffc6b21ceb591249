/*
 * Parses a delivery report JSON from this channel, splits its status field into rows and writes
 * one report per row, marking only DELIVRD as success (0). The body's reqTime is reused as the
 * report time for every row; any exception stops the remaining rows and is only logged.
 */
package cn.com.talrolor.sms.channel.http.template.RuiTai190808;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String result = "1";
		try {
			// status holds "msgId,mobile,status" rows separated by ';'
			logger.info(msg);
			JSONObject report = JSONObject.parseObject(msg);
			logger.info(report.toJSONString());
			
			if(report.size()>0){
				String statusStr = report.getString("status");
				String reqTime = report.getString("reqTime");
				// A missing status field makes statusStr null, so the split throws and no report
				// is written.
				String[] rows = statusStr.split(";");
				for (int i = 0; i < rows.length; i++) {
					// Reset per row so a delivered row does not carry its success into the next
					// one.
					result = "1";
					String row = rows[i];
					// A row with fewer than three fields throws and ends the loop.
					String[] rowArr = row.split(",");
					String msgId = rowArr[0];
					String mobile = rowArr[1];
					String status = rowArr[2];
					// "m1,138,DELIVRD;m2,139,UNDELIV" writes result 0 for m1 and 1 for m2.
					if ("DELIVRD".equals(status)) {
						result = "0";
					}
					fdt.format(new Date());
					writerReport(result, status, msgId, mobile,reqTime);
				}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
