/*
 * Handles one delivery report sent by the gateway as JSON and records it with writerReport. An
 * FReportCode of "DELIVRD" or "0" counts as delivered; any other code is stored as the failure
 * description. FLinkID becomes the sms id and FDestAddr the number.
 */
package cn.com.talrolor.sms.channel.http.template.jiuwuyunxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回执类型接口
 */
public class SmsRPTService extends LogParser {
	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		log.info("jiuwuyunxin reportMsg" + msg);
		String result = "1";
		String desc = "jiuwuyunxin RPT fail";
		String smsId = "0";
		HashMap<String, String> map = new HashMap<String, String>();
		String mdn = "";
		String reportTime = "";
		try {

			JSONObject res = JSONObject.parseObject(msg);
			if (res != null && res.size() > 0) {
				String fReportCode = res.getString("FReportCode");
				if (fReportCode.equals("DELIVRD") || fReportCode.equals("0")) {
					result = "0";
					desc = "DELIVRD";
				} else {
					// The gateway's own code is kept as the description, so a failure still shows
					// why.
					desc = fReportCode;
				}
			}

			smsId = res.getString("FLinkID");
			mdn = res.getString("FDestAddr");
			// The report time is when this message was parsed, not a time taken from the report.
			reportTime = fdt.format(new Date());
			log.info("result: " + result + ",desc: " + desc + ",smsId: " + smsId + ",mdn: " + mdn);
			writerReport(result, desc, smsId, mdn, reportTime);
		} catch (Exception e) {
			// On a parse error nothing is written, so that report is lost apart from this log
			// line.
			log.error("jiuwuyunxin: " + msg + "_" + e.getMessage(), e);
		}
	}
}
