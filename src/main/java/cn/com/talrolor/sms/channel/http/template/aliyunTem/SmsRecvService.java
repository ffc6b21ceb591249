/*
 * Parses a pushed message of upstream replies: "body" holds a JSON array, and each element that
 * has a phone number, content and destination code is written once through writerReply. The send
 * time is normalized to yyyy-MM-dd HH:mm:ss and a leading 86 is stripped from the phone number.
 * Any exception is logged with the raw message and ends the loop.
 */
package cn.com.talrolor.sms.channel.http.template.aliyunTem;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis(); // begin
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONArray array = JSONArray.parseArray(body.getString("body"));
			if(array != null && array.size() > 0) {
				for(int i=0;i<array.size();i++) {
					JSONObject reply = array.getJSONObject(i);
					String content = reply.getString("content");		//短信内容
					String mdn = reply.getString("phone_number");		//手机号
					String moTime = reply.getString("send_time");		//回复时间
					String callMdn = reply.getString("dest_code");		//接收号码extno
					//2018-01-15 22:19:42
					//20180115221942
					String replytime = fdt.format(new Date());
					// send_time may be compact (yyyyMMddHHmmss) or dashed; both are reformatted
					// the same way, and a missing value falls back to the current time. An
					// unparseable value throws and is caught below.
					if(moTime != null) {
						Date d = DateUtils.parseDate(moTime,new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
						replytime = fdt.format(d);
					} 
					logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);

					// Elements missing any of the three fields are only logged, not written.
					if(mdn != null && content != null && callMdn != null) {

						if(mdn.startsWith("86")) {
							// Example: "86123" becomes "123".
							mdn = mdn.substring(2);
						}
						writerReply(mdn, content,callMdn,replytime, true);
					}

					// begin is set once per message, so each logged duration is cumulative across
					// the elements processed so far.
					long duration = System.currentTimeMillis() - begin;
					logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
				}
			}
		} catch (Exception e) { 
			logger.error(msg+"_"+e.getMessage(), e);
		}

	}

}
