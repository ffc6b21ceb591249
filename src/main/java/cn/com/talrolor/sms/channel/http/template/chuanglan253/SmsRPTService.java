/*
 * Turns one JSON delivery report into a writerReport call, using callId as the message id. Only
 * callStatus "0" counts as delivered, with desc "DELIVRD". Any other status gives result "1" and
 * the raw status as desc. The report time is when the report arrives, formatted yyyyMMddHHmmss. A
 * message that fails to parse is logged and nothing is written.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglan253;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
 
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat  fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public SmsRPTService() {

	}

	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
		    JSONObject msgs = JSONObject.parseObject(msg);
		    String task_id = msgs.getString("callId");
		    String mobile = msgs.getString("mobile");
		    String status = msgs.getString("callStatus");
		    long received_ts = System.currentTimeMillis();
		    String new_reportTime = fdt.format(new Date());
			logger.info("打印的信息为:task_id:" + task_id + ",mobile" + mobile + ",status" + status + ",received_ts"
					+ received_ts);
			String desc = status;
			// A null status also falls here, giving result "1" with a null desc.
			if ("0".equals(status)) {
				result = "0";
				desc = "DELIVRD";
			}
			writerReport(result, desc, task_id, mobile, new_reportTime);
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);

		}

	}
}
