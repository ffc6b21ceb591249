/*
 * Turns one JSON reply message into a stored reply. parseMsg reads the sender number from "mb",
 * the text from "ms" and the called number from "sc", then hands them to the inherited writerReply
 * with the local time as the reply time.
 */
package cn.com.talrolor.sms.channel.http.template.miaoxintong;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyLogParser extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(ReplyLogParser.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
      
	public ReplyLogParser(){}
	
	@Override
	public void parseMsg(String msg) {
		try{
			long begin = System.currentTimeMillis();
			logger.info(msg);
			// Null or empty input ends the call without writing a record.
			if(msg == null || "".equals(msg)){
				return;
			}
		
			JSONObject reply = JSONObject.parseObject(msg);
			if(reply == null || reply.size() <= 0){
				return;
			}
			
			String content = reply.getString("ms");
			String mdn = reply.getString("mb");
			String callMdn = reply.getString("sc");
			
			// The reply time is when this parser ran, because no time is read from the message.
			String replytime = fdt.format(new Date());
			writerReply(mdn, content, callMdn,replytime, true);
			
			long duration = System.currentTimeMillis() - begin;
			logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
		}catch(Exception e){
			// Any failure, such as malformed JSON, is logged with the raw message and not
			// rethrown.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
}
