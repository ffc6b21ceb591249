/*
 * Records delivery reports from the dakehu channel: parseMsg reads the JSON "body", maps its
 * status to a result code and passes the message id and description to writerReport, stamped with
 * the time of receipt.
 */
package cn.com.talrolor.sms.channel.http.template.dakehu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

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
			JSONObject msgs = JSONObject.parseObject(msg);
			JSONObject reprot=JSONObject.parseObject(msgs.getString("body"));
			String task_id = reprot.getString("msgId");
			String mobile = reprot.getString("mobile");
			String status = reprot.getString("mtStatus");
			String desc = reprot.getString("msgMsg");
			String new_reportTime = fdt.format(new Date());
			logger.info("打印的信息为:task_id:" + task_id +",mobile"+mobile+",status"+status);
			// Only the exact string "true" counts as delivered, giving result "0" and description
			// "DELIVRD"; anything else keeps result "1" with the gateway's msgMsg text.
			if ("true".equals(status)) {
				result = "0";
				desc = "DELIVRD";
			}
			// The report time is the local receipt time, not a time taken from the payload.
			writerReport(result, desc, task_id, "", new_reportTime);

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}

	}
}
