/*
 * Parses an inbound reply whose "body" is a JSON object, passes telephone, content, spNo and
 * receiveTime to writerReply, then logs the fields with the elapsed time. Parse exceptions are not
 * caught here and reach the caller.
 */
package cn.com.talrolor.sms.channel.http.template.mmsFuxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
		@Override
		public void parseMsg(String msg) {
			logger.info(msg);
			long begin = System.currentTimeMillis();
			JSONObject body = JSONObject.parseObject(msg);
			String reply = body.getString("body");
			if (StringUtils.isNotBlank(reply)) {
				
				// 解释 上行
				JSONObject bj = JSONObject.parseObject(reply);
				String content = bj.getString("content");
				String mdn = bj.getString("telephone");
				String moTime = bj.getString("receiveTime");
				String callMdn = bj.getString("spNo");
				Date d = new Date();
				String replytime=fdt.format(d);
				// A reply missing telephone, content or spNo is skipped without being written,
				// although it is still logged below.
				if(mdn==null||content==null||callMdn==null){
					
				}else{
				  // A leading 86 country code is removed, so "8612345678901" becomes
				  // "12345678901".
				  if(mdn.startsWith("86")){
					  mdn=mdn.substring(2);
						}
			writerReply(mdn, content, callMdn, moTime,false);
			}
			long duration=System.currentTimeMillis()-begin;
			// The moTime label here prints the local processing time, while writerReply receives
			// the receiveTime taken from the message.
			logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}
		}
}
