/*
 * Turns an inbound reply message from the "body" JSON into a writerReply call carrying the
 * sender's mobile, the text, the called number and the reply time. A reply is written only when
 * mobile, content and ecnum are all present. The mobile number loses a leading "86". The handling
 * time in milliseconds is logged, and any exception is logged rather than thrown.
 */
package cn.com.talrolor.sms.channel.http.template.MMShuawei;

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
			logger .info(msg);
			String url = param.getString("auditurl");
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			if(reply!=null&&reply.size()>0){
				String content =reply.getString("content");
				String mdn = reply.getString("mobile");
				String moTime = reply.getString("deliver_time");
				String callMdn = reply.getString("ecnum");
				String replytime = fdt.format(new Date());
				// deliver_time has minute precision in either compact or dashed form and is
				// reformatted as yyyy-MM-dd HH:mm:ss; when it is absent or empty the current time
				// is used.
				if(moTime != null && !"".equals(moTime)){
					Date d = DateUtils.parseDate(moTime,new String[]{"yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
					replytime = fdt.format(d);
				}
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
				if(mdn!=null&&content!=null&&callMdn!=null){
					// Removes the country prefix, so "8613800000000" is stored as "13800000000".
					if (mdn.startsWith("86")) {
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

}
