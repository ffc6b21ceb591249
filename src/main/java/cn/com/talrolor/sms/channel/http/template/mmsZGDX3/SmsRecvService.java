/*
 * Handles an uplink reply whose body holds smsContent, mobile, sendTime and addSerial. It strips a
 * leading 86 from the mobile and passes the reply once to writerReply, using a counter keyed on
 * mobile, content and send time to drop repeats.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{

	private static Logger logger=LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply =JSONObject.parseObject(msg);
			JSONObject body = JSONObject.parseObject(reply.getString("body"));
			logger.info(body.toJSONString());
			if(body!=null && body.size()>0){
				String content=body.getString("smsContent");
				String mdn=body.getString("mobile");
				String moTime=body.getString("sendTime");
				String callMdn=body.getString("addSerial");
				Date d=new Date();
				String replytime= fdt.format(d);
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);		
				// Only messages with mobile, content and addSerial all present are recorded;
				// others are only logged with their timing.
				if(mdn!=null&&content!=null&&callMdn!=null){
					// e.g. "86123" becomes "123", so the dedup key and the reply use the national
					// form.
					if(mdn.startsWith("86")){
						mdn=mdn.substring(2);
					}	
					// 去重
					Long count = JedisUtil.incr(0, mdn+content+moTime);
					JedisUtil.expire(0, mdn+content+moTime, 60*30);
					logger.info("count:"+count);
					// 连收两次，只处理一次
					if (count > 1) {
						return;
					}
					writerReply(mdn, content, callMdn, replytime,false);
				}
				// Duration covers parsing, dedup and writing, and is logged with the processing
				// time rather than moTime.
				long duration=System.currentTimeMillis()-begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
