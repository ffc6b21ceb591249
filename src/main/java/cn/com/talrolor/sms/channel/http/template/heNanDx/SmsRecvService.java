/*
 * Parses an inbound reply whose outer "body" field is a JSON string holding message, sender,
 * sendTime and extendedCode, used as content, mobile, moTime and callMdn. writerReply is called
 * only when sender, message and extendedCode are all present. The reply time written is the parse
 * time, not sendTime, which is only logged. Any exception is logged with the raw message, and
 * nothing is written.
 */
package cn.com.talrolor.sms.channel.http.template.heNanDx;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			JSONObject body = JSONObject.parseObject(reply.getString("body"));
			logger.info(body.toJSONString());
			if(body!=null && body.size()>0) {
				
				String content = body.getString("message");
				String mdn = body.getString("sender");
				String moTime = body.getString("sendTime");
				String callMdn = body.getString("extendedCode");
				Date d = new Date();
				String replytime = fdt.format(d);
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
				if (mdn != null && content != null && callMdn != null) {
					// Only one leading "86" is stripped: "8613912345678" becomes "13912345678".
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, false);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime
						+ "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
