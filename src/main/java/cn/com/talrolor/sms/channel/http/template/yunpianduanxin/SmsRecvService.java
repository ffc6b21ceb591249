/*
 * Handles an upstream reply callback. parseMsg URL-decodes the "sms_reply" field, parses it as
 * JSON, takes text, mobile and extend, stamps the current local time as the reply time, and passes
 * them to writerReply. Errors are logged with the raw message and dropped.
 */
package cn.com.talrolor.sms.channel.http.template.yunpianduanxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			JSONObject reply = JSONObject.parseObject(msg);
			logger.info(reply.getString("sms_reply"));
			if (reply != null && reply.size() > 0) {
				// sms_reply is itself a URL-encoded JSON string, so it has to be decoded before it
				// can be parsed a second time.
				JSONObject jsonObject = JSONObject.parseObject(URLDecoder.decode(reply.getString("sms_reply"), "UTF-8"));
				String content = jsonObject.getString("text");
				String mdn = jsonObject.getString("mobile");
				String callMdn = jsonObject.getString("extend");
				// The reply time is when this service handled the callback, not a time carried in
				// it.
				String replytime = fdt.format(new Date());
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content);

				// A reply with no mobile or no text is logged but not written.
				if (mdn != null && content != null) {
					// A leading 86 country code is dropped, e.g. "8613800000000" becomes
					// "13800000000".
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}

}
