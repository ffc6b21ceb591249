/*
 * Converts uplink replies into writerReply calls. It accepts either direct JSON or a wrapper whose
 * "body" holds the reply as a JSON string, and reads moMsg, mobile, moDate and srcId. moDate is
 * read as epoch seconds and formatted as yyyy-MM-dd HH:mm:ss; the current time is used instead
 * when it is missing or not numeric. A reply is written only when mobile, content and srcId are
 * all present, and the duration is logged either way.
 */
package cn.com.talrolor.sms.channel.http.template.chinaMobileMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 移动-短信上行
 */
public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject reply = body;
			if(body.containsKey("body")){
				reply = JSONObject.parseObject(body.getString("body"));
			}
			if(reply == null || reply.size()<=0){
				return;
			}
			String content = reply.getString("moMsg");//上行内容
			String mdn = reply.getString("mobile");//上行手机号
			String moTime = reply.getString("moDate");//上行时间
			String callMdn = reply.getString("srcId");
			Date d = new Date();
			String replytime = fdt.format(d);
			// moDate is taken as seconds, so it is multiplied by 1000 to get milliseconds; a
			// non-numeric value logs an error and keeps the current time.
			if (moTime != null) {
				try {
					Date d2 = new Date(Long.valueOf(moTime)*1000);
					replytime = fdt.format(d2);
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}
			logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
			// If any of the three fields is missing, nothing is written, but the timing line below
			// is still logged.
			if (mdn != null && content != null && callMdn != null) {
				// Only a bare "86" is stripped; a leading "+86" is kept as received.
				if(mdn.startsWith("86")){
					mdn = mdn.substring(2);
				}
				writerReply(mdn, content, callMdn, replytime, true);
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "("+duration+"ms)");
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	public static void main(String[] args) {
		// Formats a millisecond value directly, without the seconds-to-milliseconds scaling that
		// parseMsg applies.
		Date d2 = new Date(Long.valueOf("1566922463000"));
		System.out.println(fdt.format(d2));
	}
}
