/*
 * Turns a delivery-report callback into one writerReport call per entry. The "body" JSON string
 * carries a shared Date and a ReportList. Each entry gives TransID, Phone and State. DELIVRD and
 * RECEIVD count as delivered, with result "0" and description "DELIVRD". Any other state gives
 * result "1", with the raw state as description.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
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
			System.currentTimeMillis();
			logger.info(msg);

			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			logger.info(report.toJSONString());
			if (report.size() > 0) {

				String reportTime = report.getString("Date");
				JSONArray ReportList = report.getJSONArray("ReportList");
				// An exception from any entry, such as an unparseable Date, ends the loop; later
				// entries are not reported.
				for (int i = 0; i < ReportList.size(); i++) {
					result = "1";
					JSONObject detail = ReportList.getJSONObject(i);
					String msgId = detail.getString("TransID");
					String mobile = detail.getString("Phone");
					String status = detail.getString("State");

					String new_reportTime = fdt.format(new Date());

					if (reportTime != null && !"".equals(reportTime)) {

						// The one report-level Date is reparsed for every entry, and each entry
						// gets the same yyyyMMddHHmmss value.
						Date d = DateUtils.parseDate(reportTime, new String[] { "yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss" });
						new_reportTime = fdt.format(d);
					}

					String desc = status;

					if ("DELIVRD".equals(status)||"RECEIVD".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					}
					writerReport(result, desc, msgId, mobile, new_reportTime);
				}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
