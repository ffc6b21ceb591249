/*
 * Parses push callbacks whose body field holds a JSON string. Bodies with msgid are delivery
 * reports passed to writerReport; all others are treated as inbound replies and passed to
 * writerReply. Any parse or write failure is caught and logged with the raw message, so one bad
 * callback is dropped without reaching the caller.
 */
package cn.com.talrolor.sms.channel.http.template.borui01;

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
	private static FastDateFormat replyFdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		String result = "1";
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			logger.info(report.toJSONString());
			// A missing body makes report null, so size() throws and lands in the catch below; an
			// empty object is ignored.
			if (report.size() > 0) {
				if (report.containsKey("msgid")) {
					String msgId = report.getString("msgid");
					String mobile = report.getString("mobile");
					String status = report.getString("stat");
					String reportTime = report.getString("push_time");
					String err = report.getString("err");
					String new_reportTime = fdt.format(new Date());
					if (reportTime != null && !"".equals(reportTime)) {
						// push_time may use either pattern and is normalised to 14 digits; without
						// it the current time is used.
						java.util.Date d = DateUtils.parseDate(reportTime,
								new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
						new_reportTime = fdt.format(d);
					}

					String desc = status;
					// Only DELIVRD counts as delivered ("0"). Any other status reports the err
					// field as its description, not stat itself.
					if ("DELIVRD".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					}else {
						desc = err;
					}

					writerReport(result, desc, msgId, mobile, new_reportTime);
				} else {
					JSONObject reply = JSONObject.parseObject(body.getString("body"));
					if (reply != null && reply.size() > 0) {
						String content = reply.getString("content");
						String mdn = reply.getString("mobile");
						String moTime = reply.getString("push_time");
						String callMdn = reply.getString("ecnum");
						String replytime = replyFdt.format(new Date());
						if (moTime != null && !"".equals(moTime)) {
							java.util.Date d = DateUtils.parseDate(moTime,
									new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
							// Reply times use the dashed format with seconds, unlike the 14-digit
							// report times.
							replytime = replyFdt.format(d);
						}
						logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
						if (mdn != null && content != null && callMdn != null) {
							// 86 followed by an 11-digit number keeps just the 11 digits; other
							// numbers pass unchanged.
							if (mdn.startsWith("86")) {
								mdn = mdn.substring(2);
							}
							writerReply(mdn, content, callMdn, replytime, true);
						}
						long duration = System.currentTimeMillis() - begin;
						logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content
								+ ",moTime:" + replytime + "(" + duration + "ms)");
					}
				}

			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	public static void main(String[] args) throws ParseException {
		java.util.Date d = DateUtils.parseDate("2002261445",
				new String[] { "yyMMddHHmm", "yy-MM-dd HH:mm" });
		System.out.println(fdt.format(d));
	}
}
