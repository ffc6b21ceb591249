/*
 * Turns an inbound-message JSON into a reply record: it reads msg, mobile, reqTime and dest_id,
 * drops a leading 86 from the mobile number and calls writerReply when number, content and
 * destination are all present. Parsing failures are logged and nothing is written.
 */
package cn.com.talrolor.sms.channel.http.template.RuiTai190808;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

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
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			if(reply!=null && reply.size()>0){
				String content = reply.getString("msg");
				String mdn = reply.getString("mobile");
				String moTime = reply.getString("reqTime");
				String callMdn = reply.getString("dest_id");
				Date d = new Date();
				String replytime = fdt.format(d);
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
				
				// If any of the three fields is missing, the message is only logged.
				if (mdn != null && content!=null && callMdn!=null) {
					// "8612345" becomes "12345"; numbers without the prefix pass unchanged.
					if (mdn.startsWith("86"))
						mdn = mdn.substring(2);
					// moTime is passed exactly as received in reqTime, without reformatting.
					writerReply(mdn, content, callMdn,moTime,true);
				} 
				
				long duration = System.currentTimeMillis() - begin;
				// The value logged under moTime here is the local processing time in yyyy-MM-dd
				// HH:mm:ss, not the reqTime from the body.
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}
		
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
