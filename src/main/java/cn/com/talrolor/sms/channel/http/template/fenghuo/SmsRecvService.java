/*
 * Handles an inbound reply message whose "body" field is a JSON string carrying content, mobile,
 * deliver_time and ecnum. The code normalizes the time and the mobile number, then passes the
 * reply to writerReply, logging how long parsing took.
 */
package cn.com.talrolor.sms.channel.http.template.fenghuo;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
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
			
			param.getString("auditurl");
			
			JSONObject body = JSONObject.parseObject(msg);
			
			
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			// A missing or empty body returns without writing or logging the duration.
			if(reply == null || reply.size()<=0)return;
			String content = reply.getString("content");
			String mdn = reply.getString("mobile");
			String moTime = reply.getString("deliver_time");
			String callMdn = reply.getString("ecnum");

			String replytime = fdt.format(new Date());
			if(moTime != null && !"".equals(moTime)) {
				// deliver_time has only minute precision in either accepted format, so the
				// output's seconds are always 00; if it is absent the current time is used.
				Date d = DateUtils.parseDate(moTime, new String[] {"yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
				replytime = fdt.format(d);
			}	
			logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
			// The reply is written only when mobile, content and ecnum are all present.
			if(mdn != null && content != null && callMdn != null) {
				// A leading 86 country code is removed, so "86xxxxxxxxxxx" becomes "xxxxxxxxxxx".
				if(mdn.startsWith("86")) {
					mdn=mdn.substring(2);
				}
				writerReply(mdn, content, callMdn,replytime,true);
			}
			// The elapsed milliseconds cover parsing and writing, measured from the start of
			// parseMsg.
			long duration = System.currentTimeMillis()-begin;
			logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}

	}

}
