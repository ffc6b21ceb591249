/*
 * Parses an inbound-reply message whose data array lists replies, and writes each complete one
 * through writerReply, stamped with the local receive time rather than any time from the payload.
 */
package cn.com.talrolor.sms.channel.http.template.fumeiti;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {	
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply =  JSONObject.parseObject(msg);
			// A null or empty object skips everything; a missing data array throws, and the catch
			// logs the whole message.
			if(reply!=null&&reply.size()>0){
				JSONArray replys = reply.getJSONArray("data");
				for (int i = 0; i < replys.size(); i++) {
					JSONObject jsonObject = replys.getJSONObject(i);
					String content= jsonObject.getString("msg");
					String mdn=jsonObject.getString("mobile");
					String callMdn =jsonObject.getString("extend");
					String replytime=fdt.format(new Date());
					
					logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content);
					// Entries missing any of mobile, msg or extend are skipped but still logged
					// below.
					if(mdn!=null&&content!=null&&callMdn!=null){
						// Drops a leading country code, e.g. "8613800000000" becomes
						// "13800000000".
						if(mdn.startsWith("86")){
							mdn=mdn.substring(2);
						}
						writerReply(mdn, content, callMdn, replytime,true);
					}
					// Measured from the start of the whole message, so it grows with each entry.
					long duration = System.currentTimeMillis() - begin;
					logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"(" + duration + "ms)");
				
				}
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}

	
	
}
