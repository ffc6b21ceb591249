/*
 * Handles uplink replies: the outer JSON holds a "body" string, which is itself JSON carrying
 * content, mobile, deliver_time and ecnum. The handler normalises the time and number and passes
 * the reply to writerReply.
 */
package cn.com.talrolor.sms.channel.http.template.paipaidai;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行短信处理
 */
public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
		try
		{
			long begin = System.currentTimeMillis();
			logger.info(msg);

			String auditurl = param.getString("auditurl");
			JSONObject body = JSONObject.parseObject(msg);
			// The body is parsed a second time as a JSON string; if it is absent, reply is null
			// and nothing is written.
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			
			if(reply != null && reply.size()>0){
				
				String content = reply.getString("content");
				String mdn = reply.getString("mobile");
				String moTime = reply.getString("deliver_time");
				String callMdn = reply.getString("ecnum");
				
				String replytime = fdt.format(new Date());
				if(moTime != null && !"".equals(moTime)){
					// Both accepted patterns stop at minutes, so seconds come out as 00. An
					// unparseable time throws, and the catch below drops the reply.
					Date d = DateUtils.parseDate(moTime, new String[]{"yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
					replytime = fdt.format(d);
				}
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
				if(mdn != null && content != null && callMdn != null){
					//去掉国家码
					if(mdn.startsWith("86")){
						mdn = mdn.substring(2);
					}
					// The reply is written only when number, content and callMdn are all present.
					writerReply(mdn, content, callMdn, replytime,true);
				}
				
				long duration = System.currentTimeMillis()-begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}
		}
		catch (Exception e)
		{
			logger.error(msg+"_"+e.getMessage(),e);
			
		}
	}
	
}
