/*
 * Handles inbound replies whose body field holds a JSON string with phone, content, time and
 * serviceNumber. After stripping a leading 86 from the phone, it passes the reply to writerReply
 * with the local processing time. The provider's time field is only logged. There is no duplicate
 * check here, and writerReply gets true as its last argument.
 */
package cn.com.talrolor.sms.channel.http.template.borui118;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	@Override
	public void parseMsg(String msg) {

		/*
            channelId	채널번호	String
            phone	유저휴대폰번호	String
            spNumber	사용자회신번호	String
            serviceNumber	서비스번호	String
            content	내용	String
            ticket	유니크ID(시퀀스)	String
            time	수신시간	String(yyyy-mm-dd HH:mi:ss)--改为字符串类型 (str.time)/*1000
            tmsg	연장번호 (업그레이드 고객계정요청 선택규격)	String
            timestamp	타임스탬프	String
            body	입력파라미터	String

		*/

		try {
		    long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			// A missing body or an empty object means nothing is written or timed.
			if (reply != null && reply.size() > 0) {
				String content = reply.getString("content");
				String mdn = reply.getString("phone");
				String moTime = reply.getString("time");
				// serviceNumber, not spNumber, is used as the number the reply was sent to.
				String callMdn = reply.getString("serviceNumber");
				Date d = new Date();
				String replytime = fdt.format(d);

				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);

				// Phone, content and serviceNumber must all be present; otherwise only the summary
				// log line is written.
				if (mdn != null && content != null && callMdn != null) {
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}

				long duration = System.currentTimeMillis() - begin;

				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	 
	 
}
