/*
 * Records inbound replies. The message is JSON whose "body" is JSON holding smsContent, mobile,
 * sendTime and addSerial. The first sighting of each mobile/content/sendTime combination within a
 * 30-minute window is written through writerReply, and repeats are dropped.
 */
package cn.com.talrolor.sms.channel.http.template.boruiMMS;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title SmsRecvService
 */
public class SmsRecvService extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class); 
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try{	
			long begin = System.currentTimeMillis();
			
			logger.info(msg);
			
			JSONObject reply = JSONObject.parseObject(msg);

			JSONObject body = JSONObject.parseObject(reply.getString("body"));

            logger.info(body.toJSONString());

			if(body==null || body.size()<=0) {
                return;
            }
			
			/*获取短信内容*/
			String content = body.getString("smsContent");
			
			/*获取手机号*/
			String mdn = body.getString("mobile");
			
			/*获取短信发送时间*/
        	String moTime = body.getString("sendTime");

        	/*获取原始通道号*/
        	String callMdn = body.getString("addSerial");
        	
			Date d = new Date();
			
			String replytime = fdt.format(d);
			
			logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
        	
			if(mdn!=null && content!=null && callMdn!=null){

				// Removes only a leading "86", e.g. "86xxxx" becomes "xxxx", so the prefixed and
				// bare forms share a dedup key.
				if(mdn.startsWith("86")){
					mdn = mdn.substring(2);

				}
				// A count of 1 marks the first sighting. expire runs after every incr, so each
				// repeat restarts the 1800-second window.
				Long count = JedisUtil.incr(0, mdn+content+moTime);

				JedisUtil.expire(0, mdn+content+moTime, 1800);

				logger.info("count:"+count);

				if(count>1){
					return;
				}

				writerReply(mdn, content, callMdn, replytime,false);
			}
				
			// Logged on every path that does not return early, including when a field is missing
			// and nothing is written.
			long duration = System.currentTimeMillis() - begin;
			
			logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			
		}catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
