/*
 * Turns delivery-report callbacks into writerReport calls keyed by custId and receiver; each
 * callback is JSON whose "body" holds the report as a JSON string. A delivered report (fdStatus
 * "2") is recorded as result "0" with DELIVRD. It also copies the value stored under custId in the
 * JedisUtil store to a key named by messageId, for eight days. Every other status records result
 * "1" with fdCode, or with fdReason when fdCode is empty. Null or empty messages are skipped, and
 * errors are only logged.
 */
package cn.com.talrolor.sms.channel.http.template.chengfeng;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信回执
 */
public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	@Override
	public void parseMsg(String msg) {
		try {
			String result = "1";
			logger.info("chengfeng SmsRPTService:" + msg);
			if (msg != null && !"".equals(msg)) {
				JSONObject bodyJson = JSONObject.parseObject(msg);
				String reportStr = bodyJson.getString("body");
				JSONObject reportJson = JSONObject.parseObject(reportStr);
				String custId = reportJson.getString("custId");
				String fdStatus = reportJson.getString("fdStatus");
				String fdReceiver = reportJson.getString("fdReceiver");
				String messageId = reportJson.getString("messageId");
				String fdCode = reportJson.getString("fdCode");
				String desc = "";
				// Only fdStatus "2" counts as delivered; any other value, including a missing one,
				// is a failure.
				if ("2".equals(fdStatus)) {
					result = "0";
					desc = "DELIVRD";
					// Runs before the report is written; its own failures are caught inside it, so
					// the report is still written.
					bufferMessageId(custId, messageId);
				} else {
					result = "1";
					if (!StringUtil.isNullOrEmpty(fdCode)) {
						desc = fdCode;
					} else {
						desc = reportJson.getString("fdReason");
					}
				}
				// The report time is the local processing time, not a time taken from the
				// callback.
				writerReport(result, desc, custId, fdReceiver, fdt.format(new Date()));
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Looks up the value stored under custId and stores it again under messageId, so later lookups
	 * can use the message id. An empty or null messageId skips the copy, and store errors are
	 * logged without being rethrown.
	 */
	private void bufferMessageId(String custId, String messageId) {
		if (StringUtil.isNullOrEmpty(messageId)) {
			return;
		}
		try {
			String spIdTaskId = JedisUtil.get(custId);
			JedisUtil.set(messageId, spIdTaskId);
			// 86400 * 8 = 691200 seconds, so the copied key expires after eight days.
			JedisUtil.expire(messageId, 86400 * 8);
			logger.info(channelId + ",bufferMessageId set topic:" + messageId + ",data:" + spIdTaskId);
		} catch (Exception e) {
			logger.error(channelId + ",bufferMessageId set topic:" + messageId + ",error!" + e.getMessage(), e);
		}
	}
	
}
