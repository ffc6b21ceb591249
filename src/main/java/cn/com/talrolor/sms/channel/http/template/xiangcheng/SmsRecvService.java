/*
 * Turns an upstream reply message into a reply record. The outer JSON's "body" string holds
 * serviceNumber, mobileNumber, content and a timeStamp in seconds. The time is formatted as
 * yyyy-MM-dd HH:mm:ss, and a leading "86" is stripped from the mobile number. writerReply is
 * called only when number, content and service number are all present; errors are logged and the
 * message dropped.
 */
package cn.com.talrolor.sms.channel.http.template.xiangcheng;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService  extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance(
			"yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject json = JSONObject.parseObject(msg);
			String body = json.getString("body");
			if(body!=null){
				JSONObject reply = JSONObject.parseObject(body);
				if(reply!=null&&reply.size()>0){
					String callMdn = reply.getString("serviceNumber");
					String mdn = reply.getString("mobileNumber");
					String content = reply.getString("content");
					String timeStamp = reply.getString("timeStamp");
					// timeStamp 为秒
					Date d = new Date(Long.valueOf(timeStamp)*1000);
					String replytime = fdt.format(d);
					logger.info("callmdn:" + callMdn+",mobile:" + mdn+",content:" + content+",moTime:"+replytime);
					if(mdn!=null&&content!=null&&callMdn!=null){
						// Any number starting with "86" loses those two digits, e.g. "86" plus an
						// eleven-digit number keeps only the eleven digits.
						if(mdn.startsWith("86")){
							mdn = mdn.substring(2);
						}
						writerReply(mdn, content, callMdn, replytime, true);
					}

					long duration = System.currentTimeMillis() - begin;
					logger.info("mobile:" + mdn +",callmdn:" + callMdn+",content:" + content+",moTime:"+replytime + "(" + duration + "ms)");
				}
			}
			
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
