/*
 * Handles one pushed uplink message in JSON, reading content, sender, the revceivtime field and
 * receiver. It passes the message to writerReply only when sender, content and receiver are all
 * present. The stored reply time is the moment of processing; the gateway's own time is only
 * logged.
 */
package cn.com.talrolor.sms.channel.http.template.deliao0107;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();  
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			if (reply != null && reply.size() > 0) {
				String content = reply.getString("content");
				String mdn = reply.getString("sender");
				String moTime = reply.getString("revceivtime");
				String callMdn = reply.getString("receiver");
				
				Date d = new Date();
				String replytime = fdt.format(d);
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content
						+",moTime:"+moTime);
				if (mdn!=null && content!=null && callMdn!=null) {
					//去掉手机号的86前缀
					if (mdn.startsWith("86")) {
						// Any sender starting with "86" loses those two characters, so "86"
						// followed by an 11-digit number leaves the 11 digits.
						mdn = mdn.substring(2);
					}
					
					writerReply(mdn, content, callMdn, replytime, true);
				}
				
				// The timing line is logged even when the message was skipped, and it shows
				// replytime under the moTime label.
				long duration = System.currentTimeMillis() - begin;
				logger.info(
						"mobile:"+mdn
						+",callmdn:"+callMdn
						+",content:"+content
						+",moTime:"+replytime
						+"("+duration+"ms)");
			}
		 } catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
