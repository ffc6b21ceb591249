/*
 * Handles inbound reply notifications. The "body" value of the JSON message is parsed again, and
 * its "usermo" value is parsed as an array; each complete entry becomes a writerReply call and a
 * log line. Any exception is logged together with the original message.
 */
package cn.com.talrolor.sms.channel.http.template.wushangMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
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
		try{
			long begin = System.currentTimeMillis();
			logger.info(msg);
			
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject replyBody = new JSONObject();
			JSONArray replys = new JSONArray();
			// When either key is absent, the empty defaults keep the loop from running.
			if(body.containsKey("body")){
				replyBody = JSONObject.parseObject(body.getString("body"));
			}
			if(replyBody.containsKey("usermo")){
				replys = JSONArray.parseArray(replyBody.getString("usermo"));
			}
			
			for (int i = 0; i < replys.size(); i++) {
				JSONObject reply = (JSONObject) replys.get(i);
				// Null or empty array entries are skipped without logging.
				if(reply == null || reply.size()<=0){
					continue;
				}
				String content =  reply.getString("content");
				String mdn = reply.getString("mobile");
				Long moTime= reply.getLong("receivetime");
				String replytime = "";
				// receivetime holds epoch milliseconds; without it the reply time passed on is "".
				if(moTime != null){
					replytime = fdt.format(new Date(moTime));
				}
				String callMdn = reply.getString("ext");
				// Entries missing mobile, content or ext are not written, though they are still
				// logged.
				if (mdn != null && content != null && callMdn != null) {
					// The "86" country prefix is stripped, so "86139x" becomes "139x".
					if(mdn.startsWith("86")){
						mdn = mdn.substring(2);
					}
					
					writerReply(mdn, content, callMdn, replytime, true);
				}
				// begin is set once per message, so each logged duration includes the time spent
				// on earlier entries.
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
			}
		}catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
