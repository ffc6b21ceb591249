/*
 * Turns a pushed uplink reply message into a reply record. The outer JSON's "body" string is
 * parsed again, and its phoneNumber, content, code (used as the called number) and sendTime go to
 * writerReply. A parse failure is logged with the raw message, and no record is written.
 */
package cn.com.talrolor.sms.channel.http.template.tianyiyun;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {
		try {
			logger.info("msg:"+msg);
			JSONObject jsonObject = JSONObject.parseObject(msg);
			String bodyStr = jsonObject.getString("body");
			JSONObject reply = JSON.parseObject(bodyStr);
			// An empty body object writes nothing.
			if( reply!=null&&reply.size()>0) {
				
				String mdn = reply.getString("phoneNumber");
				String content  =reply.getString("content");
				String callMdn  =reply.getString("code");
				String ritme  =reply.getString("sendTime");
				String new_reportTime = "";
				if (ritme != null) {
					// Either time form is accepted and rewritten to the dashed form, the reverse
					// of the report parser's output; a missing time is sent as an empty string.
					Date d = DateUtils.parseDate(ritme, new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
					new_reportTime = fdt.format(d);
				}
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+new_reportTime);
				
				writerReply(mdn, content,callMdn, new_reportTime,false);
				
			}
			
        } catch (Exception e) {
        	logger.error(msg+"_"+e.getMessage(), e);
        }		
	}
	
	/**
	 * Parses a sample reply and prints its phone number without writing a record.
	 */
	public static void main(String[] args) {
		String msg = "{\"body\":\"{\\\"phoneNumber\\\":\\\"13000000000\\\",\\\"sendTime\\\":\\\"2024-01-25 14:00:46\\\",\\\"content\\\":\\\"哦哦\\\",\\\"signName\\\":\\\"示例物流\\\",\\\"code\\\":\\\"1000022\\\",\\\"transId\\\":\\\"cmp6j3j2qb8bm30ivfs0\\\"}\"}";
		
		JSONObject jsonObject = JSONObject.parseObject(msg);
		String bodyStr = jsonObject.getString("body");
		JSONObject reply = JSON.parseObject(bodyStr);
		System.out.println(reply.getString("phoneNumber"));
	
	}

}
