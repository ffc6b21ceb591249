/*
 * Parses reply callbacks sent as flat JSON and writes one reply record per message, using mobile,
 * msg, servicenumber and uptime.
 */
package cn.com.talrolor.sms.channel.http.template.rongyida;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {
		try {
			logger.info("rongyida SmsRecvService:" + msg);
			String result = "1";
			JSONObject body = JSONObject.parseObject(msg);
			if (body != null) {
				String appid = body.getString("appid");
				String msgid = body.getString("msgid");
				String mobile = body.getString("mobile");
				String servicenumber = body.getString("servicenumber");
				String content = body.getString("msg");
				String uptime = body.getString("uptime");
				// uptime is passed through as received instead of being replaced by the current
				// time, and the msg field becomes the reply content.
				writerReply(mobile, content,servicenumber, uptime, false);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
