/*
 * Parses a pushed uplink message and records it with writerReply. The payload is either the
 * message itself or a JSON string under "body". moMsg, mobile, moDate and srcId are read from it.
 * moDate is treated as epoch seconds; when it is missing or unparsable, the current time is used
 * instead. A record is written only when mobile, content and srcId are all present, after a
 * leading "86" is stripped from the number.
 */
package cn.com.talrolor.sms.channel.http.template.boruiyunmax;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：接收上行
 */
public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	/**
	 * Formats reply times in the JVM's default time zone.
	 */
	private static FastDateFormat fdt =FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try {
			
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject reply = body;
			if(body.containsKey("body")) {
				reply = JSONObject.parseObject(body.getString("body"));
			}
			if (reply != null && reply.size() > 0) {
				String content = reply.getString("moMsg");
				String mdn = reply.getString("mobile");
				String moTime = reply.getString("moDate");
				String callMdn = reply.getString("srcId");
				Date d = new Date();
				String replytime = fdt.format(d);
				if(moTime !=null) {
					try {
						// Seconds are multiplied to milliseconds, e.g. "1566922463" becomes
						// 1566922463000; a non-numeric value is logged and the current time is
						// kept.
						Date d2 = new Date(Long.valueOf(moTime) *1000);
						replytime = fdt.format(d2);
					} catch (Exception e) {
						logger.error(e.getMessage());
					}
					
				}
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
				if (mdn!=null && content!=null && callMdn!=null) {
					// Any number starting with "86" loses those two digits, e.g. "8613000000001"
					// becomes "13000000001".
					if(mdn.startsWith("86")){
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");	
			}

		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
		
	}

	/**
	 * Prints the formatted form of a sample millisecond value to check the time conversion.
	 */
	public static void main(String[] args) {
		Date d2 = new Date(1566922463000l);
		System.out.println(fdt.format(d2));
		
	}
}
