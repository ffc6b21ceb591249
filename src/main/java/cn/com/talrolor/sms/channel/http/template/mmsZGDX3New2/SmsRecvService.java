/*
 * Handles mobile-originated replies: it reads the sender, content and called number from the JSON
 * body and hands them to writerReply with the local receive time. A reply is handled only when
 * mobile, smsContent and addSerial are all present. Pushes repeated within 30 minutes are dropped
 * by means of a Redis counter.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3New2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{

	/**
	 * LOG
	 */
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	/**
	 * 时间转换工具
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	@Override
	public void parseMsg(String msg) { 
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			JSONObject body = JSONObject.parseObject(reply.getString("body"));
			
			logger.info(body.toJSONString());
			if(null!=body&& body.size()>0) {
					String content = body.getString("smsContent");
					String mdn = body.getString("mobile");
					String moTime = body.getString("sendTime");
					String callMdn = body.getString("addSerial");
					Date d = new Date();
					String replytime = fdt.format(d);
					logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
					//请求参数齐全时才处理
					if (null != mdn && null != content && null != callMdn) {
						//截取手机号前面的86
						if (mdn.startsWith("86")) {
							// A leading "86" country prefix is removed, so "86" followed by eleven
							// digits leaves the eleven digits.
							mdn = mdn.substring(2);
						}
						
						//判断是否是重复推送
						Long count = JedisUtil.incr(0, mdn + content + moTime);
						// The expiry is refreshed on every push, so the 30-minute window runs from
						// the latest duplicate.
						JedisUtil.expire(0, mdn + content + moTime, 30 * 60);
						logger.info("count:" + count);
						if (count > 1) {
							// A duplicate returns before the timing log is written.
							return;
						}
						
						writerReply(mdn, content, callMdn, replytime, false);
					}
					
					long duration = System.currentTimeMillis() - begin;
					logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content
							+ ",moTime:" + replytime + "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
		return;
	}
}
