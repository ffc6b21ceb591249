/*
 * Handles one uplink reply in JSON. It reads the text, sender number and destination code, then
 * writes a reply record through writerReply, stamped with the receive time. Any parse error is
 * logged and the message is dropped.
 */
package cn.com.talrolor.sms.channel.http.template.buyun;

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
		try{
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			if(reply!=null && reply.size()>0){
				String content = reply.getString("msg");
				String mdn =reply.getString("mobile");
				String moTime  = reply.getString("moTime");
				String callMdn = reply.getString("destcode");
				// The reply time is when this message is parsed; moTime from the provider is only
				// logged.
				Date  d = new Date();
				String replytime = fdt.format(d);
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
				// All three fields are required; otherwise nothing is written, though the message
				// is still logged.
				if (mdn != null && content != null && callMdn != null) {
					// strip the country code
					if(mdn.startsWith("86")){
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content+ ",moTime:" + replytime + "(" + duration + "ms)");
			}
		}catch(Exception e){
			logger.error(msg + "_" + e.getMessage(),e);
		}
	}
	
}
