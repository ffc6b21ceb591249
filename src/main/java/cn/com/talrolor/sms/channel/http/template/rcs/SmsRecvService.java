/*
 * Handles one mobile-originated reply taken from the "body" object and passes phone, content,
 * destination number and a reply time to writerReply. receiveTime is read at minute precision, in
 * either compact or dashed form, and is written as yyyy-MM-dd HH:mm:ss. When it is missing, the
 * current time is used. An empty or missing body is skipped without error.
 */
package cn.com.talrolor.sms.channel.http.template.rcs;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			if(reply!=null&&reply.size()>0){
				String content = reply.getString("content");//MO.Content;
				String mdn = reply.getString("phone");//mobile
				String moTime = reply.getString("receiveTime");//MO.reportTime
				String callMdn= reply.getString("destId");//callmdn
				String replytime = fdt.format(new Date());
				if(moTime!=null)
				{
					// Seconds are not part of either accepted pattern: "202401010830" becomes
					// "2024-01-01 08:30:00".
					Date d = DateUtils.parseDate(moTime, new String[]{"yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
					replytime = fdt.format(d);
				}
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
				// The reply is written only when phone, content and destination are all present.
				// Otherwise it is just logged.
				if( mdn != null && content != null && callMdn != null){
					// A leading country code 86 is removed: "8613800000000" becomes "13800000000".
					if(mdn.startsWith("86"))
					{
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}
				long duration = System.currentTimeMillis()-begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
		
	}

}
