/*
 * Parses an upstream reply. It reads the content, the user number userMoblie and the channel
 * number cpMoblie, then passes them with the local receive time to writerReply, but only when all
 * three are present.
 */
package cn.com.talrolor.sms.channel.http.template.mmsQiXinTong;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory
			.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			if(reply != null && reply.size() > 0) {
				String content = reply.getString("content");				 
				String mdn = reply.getString("userMoblie");
				String callMdn = reply.getString("cpMoblie");
				   
				String replytime = fdt.format(new Date());
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content);
				if(mdn!=null&&content!=null&&callMdn!=null){
					// A leading 86 country code is dropped, e.g. 8613800000000 becomes
					// 13800000000; other numbers are kept as they are.
					if(mdn.startsWith("86")){
						mdn=mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}
				// The timing line is logged even when a field was missing and nothing was written.
				long duration = System.currentTimeMillis()-begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}
		} catch (Exception e) {  
			logger.error(msg + "_" + e.getMessage(),e);
		}
	}

}
