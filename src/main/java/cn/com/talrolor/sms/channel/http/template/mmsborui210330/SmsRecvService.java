/*
 * Parses inbound reply messages from the JSON "body": content, mobile, deliver_time and ecnum. The
 * reply time is normalised to yyyy-MM-dd HH:mm:ss and falls back to the current time when
 * deliver_time is empty. A leading "86" is stripped from the mobile. A reply is written only when
 * mobile, content and ecnum are all present.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210330;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
	/**
	 * The logger is named after a class in another package, so these lines appear under that
	 * logger's name.
	 */
	private static Logger logger = LoggerFactory.getLogger(cn.com.talrolor.sms.channel.http.template.mmsCaixiu.SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
    @Override
    public void parseMsg(String message) {
    	try {
			long begin = System.currentTimeMillis();
    		logger.info(message);
			this.param.getString("auditurl");

			JSONObject body = JSONObject.parseObject(message);
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			// A missing or empty body is skipped after the raw message has been logged.
			if(reply !=null && reply.size()>0){
				String content = reply.getString("content");
				String mdn = reply.getString("mobile");
				String moTime = reply.getString("deliver_time");
				String callMdn = reply.getString("ecnum");
				String replytime = fdt.format(new Date());
				if(moTime !=null && !"".equals(moTime)){
					// The accepted forms carry only minutes, so the reformatted time always ends
					// in ":00".
					Date d = DateUtils.parseDate(moTime, new String[] { "yyyyMMddHHmm", "yyyy-MM-dd HH:mm"});
					replytime = fdt.format(d);
				}
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
				if(mdn !=null && content !=null && callMdn!=null){
					// Strips the country prefix once: a 13-digit value starting with 86 becomes 11
					// digits.
					if(mdn.startsWith("86")){
						mdn = mdn.substring(2);
					}
					// The flag is always true on this path.
					boolean result =  true;
					writerReply(mdn, content, callMdn, replytime, result);
				}
				long duration = System.currentTimeMillis()-begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}
    	}catch (Exception e) {
    		logger.error(message+"_"+e.getMessage(),e);
    	}
    }

}
