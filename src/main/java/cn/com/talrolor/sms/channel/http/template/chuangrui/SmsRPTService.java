/*
 * Turns a flat JSON delivery report into a writerReport call. batchId is the submit id, a
 * deliverResult of DELIVRD means success ("0") and anything else means failure ("1"); the report
 * is stamped with the receipt time.
 */
package cn.com.talrolor.sms.channel.http.template.chuangrui;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		try {
			String result = "1";// 1-失败，0-成功
			logger.info("chuangrui SmsRPTService:" + msg);
			if (msg != null && !"".equals(msg)) {
				JSONObject bodyJson = JSONObject.parseObject(msg);
				String smsId = bodyJson.getString("batchId");
				String deliverResult = bodyJson.getString("deliverResult");
				String mobile = bodyJson.getString("mobile");
				String desc = "";
				if ("DELIVRD".equals(deliverResult)) {
					result = "0";
					desc = "DELIVRD";
				} else {
					result = "1";
					// Failure codes are cut to 25 characters, so a 30-character result keeps its
					// first 25; a missing deliverResult throws and is only logged.
					if (deliverResult.length() > 25) {
						desc = deliverResult.substring(0, 25);
					} else {
						desc = deliverResult;
					}
				}
				writerReport(result, desc, smsId, mobile, fdt.format(new Date()));

			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
