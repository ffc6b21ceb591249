/*
 * Parses delivery reports: the args field holds records separated by semicolons, each record has
 * message id, mobile and status separated by commas, and each complete record is passed to
 * writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.mmsQiXinTong;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory
			.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("args");
			if (report != null && !"".equals(report)) {
				String[] outArr = report.split(";");
				if (outArr != null && outArr.length > 0) {
					for (int i = 0; i < outArr.length; i++) {
						String[] outRow = outArr[i].split(",");
						// Records with fewer than three fields are skipped, and fields after the
						// third are ignored.
						if (outRow != null && outRow.length >= 3) {
							String smsId = outRow[0];
							String mdn = outRow[1];
							String stat = outRow[2];
							String desc = outRow[2];
							// Status 0 is reported as result 0 with DELIVRD; any other status
							// gives result 1 with the raw status as description, e.g.
							// id1,13800000000,7 reports 1 and 7.
							if ("0".equals(stat)) {
								result = "0";
								desc = "DELIVRD";
							} else {
								result = "1";
								
							}
							// The time is when this server parsed the report, not a time sent by
							// the vendor.
							writerReport(result, desc, smsId, mdn,
									fdt.format(new Date()));
						}
					}
				}
			}else{
				logger.info("状态报告获取为空");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(),e);
		}
	}

}
