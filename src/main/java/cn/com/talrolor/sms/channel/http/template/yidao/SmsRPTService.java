/*
 * Parses delivery-report callbacks. The JSON field report holds rows separated by ';', and each
 * row's fields are separated by ',' or '|'. Each row with exactly five fields is written through
 * writerReport, with its time normalized to yyyyMMddHHmmss.
 */
package cn.com.talrolor.sms.channel.http.template.yidao;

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

	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject json = JSONObject.parseObject(msg);
			String report = json.getString("report");
			if (report != null && !"".equals(report)) {
				// Turning '|' into ',' lets both separators split the same way.
				report = report.replaceAll("\\|", ",");
				String[] rows = report.split(";");
				for (int i = 0; i < rows.length; i++) {
					String[] row = rows[i].split(",");
					// Rows with any other field count are skipped without logging. Indexes 0, 1, 2
					// and 4 hold the mobile, status, id and time.
					if (row.length == 5) {
						String mdn = row[0];
						String stat = row[1];
						String smsId = row[2]; 
						String reportTime = row[4];
						// yyyy-MM-dd HH:mm:ss or yyyyMMddHHmmss -> yyyyMMddHHmmss
						Date d = DateUtils.parseDate(reportTime, new String[] { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" });
						String new_reportTime = fdt.format(d);
						String desc = stat;
						// Only DELIVRD maps to result "0", and the raw status is kept as desc.
						result = "DELIVRD".equals(desc) ? "0" : "1";
						writerReport(result, desc, smsId, mdn, new_reportTime);
					}
				}
			}
		} catch (Exception e) {
			// One bad row, such as one with an unparseable time, ends the loop, so no later rows
			// in the same message are written.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
