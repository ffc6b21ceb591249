/*
 * Handles incoming replies from a "body" JSON string. It takes the reply text, the sender number
 * and the called number, converts the reply time and stores the reply through writerReply.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinhangduan2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService  extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static  FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public void parseMsg(String msg){
		try{
			long begin = System.currentTimeMillis();
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject reply = JSONObject.parseObject(body.getString("body"));

			if(reply!=null &&reply.size()>0){
				String content = reply.getString("upstream");
				String mdn = reply.getString("callOutNumber");
				// If "ritme" is missing, the reply time falls back to the time this message is
				// handled.
				String ritme = reply.getString("ritme");
				String callMdn = reply.getString("callInNumber");
				String replytime = fdt.format(new Date());
				if(ritme!=null){
					// Either pattern has minutes as its finest field, so the formatted time always
					// ends in ":00"; a value that fits neither throws, and the reply is only
					// logged.
					Date d = DateUtils.parseDate(ritme, new String[]{"yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
					replytime = fdt.format(d);
				}
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+replytime);
				 // A reply is written only when the sender, the text and the called number are all
				 // present.
				 if(mdn!=null && content!=null&&callMdn!=null){
					 // A leading "86" country code is removed: "8613812345678" becomes
					 // "13812345678".
					 if(mdn.startsWith("86")){
						 mdn = mdn.substring(2);
					 }
					this.writerReply(mdn, content, callMdn,replytime,true);
				}
				long duration=System.currentTimeMillis()-begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}

		}catch(Exception e){
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}

}
