/*
 * Turns an inbound reply callback into a stored reply. The outer JSON holds the payload as a
 * string under "body", which is parsed again. Phone, content, receive time and called number are
 * read from it and passed to writerReply. The receive time is rewritten as "yyyy-MM-dd HH:mm:ss",
 * or the current time is used when it is absent.
 */
package cn.com.talrolor.sms.channel.http.template.yuyintongzhi;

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
	
	@Override
	public void parseMsg(String msg){
		try {
			long begin=System.currentTimeMillis();
			logger.info(msg);
			String auditurl  = param.getString("auditurl");
			JSONObject body = JSONObject.parseObject(msg);
			// The payload is a JSON string nested inside "body", so it needs a second parse. A
			// missing body gives null, and the message is then skipped without a write.
			JSONObject reply=JSONObject.parseObject(body.getString("body"));
			if(reply!=null&&reply.size()>0) {
				String content=reply.getString("content");
				String mdn=reply.getString("phone");
				String moTime=reply.getString("receiveTime");
				String callMdn=reply.getString("ecnum");
				String replytime=fdt.format(new Date());
				if(moTime!=null) {
					// Both accepted patterns stop at minutes, so the stored time always ends in
					// ":00" seconds. A value matching neither pattern throws, and the catch only
					// logs it.
					Date d= DateUtils.parseDate(moTime,new String[]{"yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
					replytime=fdt.format(d);
				}
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
				if(mdn!=null&&content!=null&&callMdn!=null) {
                    // A leading country code "86" is cut off, so a 13-character value starting
                    // with 86 is stored as its last 11 characters.
                    if(mdn.startsWith("86"))
                        mdn= mdn.substring(2);
					// The reply is written only when phone, content and called number are all
					// present; otherwise it is only logged.
					writerReply(mdn, content, callMdn, replytime, true);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
		

}
