/*
 * Turns upstream-reply callbacks into reply records. It walks the JSON array carried in body,
 * taking each entry's phone, msg and extend fields. Complete entries are passed to writerReply
 * with the phone stripped of a leading 86 and the current local time as the reply time. The
 * gateway's deliver_time is only logged.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3New;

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
	
	public void parseMsg(String msg) {
		
		try {
			// begin is taken once per message, so each entry's logged duration is cumulative from
			// the start of the whole batch.
			long begin = System.currentTimeMillis();
			logger.info(msg);
			
			JSONObject reply = JSONObject.parseObject(msg);
			JSONArray body = JSONArray.parseArray(reply.getString("body"));
			logger.info(body.toJSONString());
				
			for(int i=0;i<body.size();i++){
			
					JSONObject detail = body.getJSONObject(i);
					// Null or empty entries are skipped without a log line.
					if(detail!= null && detail.size()>0){
							String content = detail.getString("msg");
			
							String mdn = detail.getString("phone");
					String moTime = detail.getString("deliver_time");
							String callMdn = detail.getString("extend");
							Date d = new Date();
							String replytime = fdt.format(d);
							logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
							// An entry missing the phone, msg or extend field is logged but not
							// written.
							if(mdn != null && content != null && callMdn != null){
								// Removes the country prefix: 8613800000000 becomes 13800000000.
								if (mdn.startsWith("86"))
									mdn = mdn.substring(2);
								writerReply(mdn,content,callMdn,replytime,true);
							}
							
							long duration = System.currentTimeMillis()-begin;
		  
							logger.info("mobile:" + mdn + ",callmdn:" + callMdn
								+ ",content:" + content + ",moTime:" + replytime + "(" + duration+"ms)");
					}
				}
			
		} catch (Exception e) {
			
			logger.error(msg+"_"+e.getMessage(),e);
		}
		
	}
}
