/*
 * Handles an uplink reply callback. The string under "body" is parsed again, and its sender,
 * content, access number and delivery time are read. A reply is saved through writerReply only
 * when the phone, content and access number are all present. The delivery time is normalized to
 * "yyyy-MM-dd HH:mm:ss", and the current time is used when it is absent.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行
 */
public class SmsRecvService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * <pre>{
	 *     "body":{
	 *         "ecnum":"...",
	 *         "mobile":"...",
	 *         "deliver_time":"yyyyMMddHHmm",
	 *         "content":"..."
	 *     }
	 * }</pre>
	 * @param message
	 */
	@Override
	public void parseMsg(String message) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(message);
			param.getString("auditurl");
			JSONObject body = JSONObject.parseObject(message);
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			
			// A missing or empty body ends the call with no record and no timing log.
			if(reply == null || reply.size() <= 0){
				return;
			}
			
			String content = reply.getString("content");//短信内容
			String mdn = reply.getString("mobile");//手机号
			String moTime = reply.getString("deliver_time");//回复时间
			String callMdn = reply.getString("ecnum");
			
			String replytime = fdt.format(new Date());
			if(moTime != null && !"".equals(moTime)){
				// Both the compact minute form and the dashed form are accepted, and the output
				// gets seconds of 00. A string matching neither throws; the catch below logs it
				// and nothing is saved.
				Date d = DateUtils.parseDate(moTime, new String[]{"yyyyMMddHHmm", "yyyy-MM-dd HH:mm"});
				replytime = fdt.format(d);
			}
			
			logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
			/* 手机号、内容、接入号齐全才保存 */
			if(mdn != null && content != null && callMdn != null){
				// One leading "86" is dropped, so "86123" is saved as "123". Numbers without it
				// pass through unchanged.
				if(mdn.startsWith("86")){
					mdn = mdn.substring(2);
				}
				writerReply(mdn, content, callMdn, replytime, true);
			}
			
			long duration = (System.currentTimeMillis()-begin);
			logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
		}catch (Exception e) {
			logger.error(message + "_" +e.getMessage(),e);
		}
	}
}
