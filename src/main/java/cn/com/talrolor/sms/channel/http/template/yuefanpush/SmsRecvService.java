/*
 * Turns a reply message pushed as JSON into a reply record. It URL-decodes the content, builds the
 * channel number from the configured prefix plus the message's subCode, and strips a leading 86
 * from the phone number before calling writerReply. Any exception, including a decode of missing
 * content, is logged with the raw message and the reply is dropped.
 */
package cn.com.talrolor.sms.channel.http.template.yuefanpush;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private  FastDateFormat fdt=FastDateFormat.getInstance("yyyyMMddHHmmss");
	@Override
	public void parseMsg(String msg) {
		try {
			long begin=System.currentTimeMillis();
			logger.info(msg);
			if(msg!=null&&!"".equals(msg)) {
				JSONObject bj=JSONObject.parseObject(msg);

			    String content=bj.getString("content");
			    // The content field is expected to be URL-encoded UTF-8, so "%E4%BD%A0" becomes
			    // one character; a null content throws here and the catch skips the reply.
			    content = URLDecoder.decode(content,"utf-8");
			    String mdn=bj.getString("phoneNumber");
			    String prefix=param.getString("prefix");
			    String subCode=bj.getString("subCode");
			    // A missing subCode leaves callMdn null, which blocks writerReply below; a missing
			    // prefix counts as empty, so prefix "1069" with subCode "12" gives "106912".
			    String callMdn=subCode==null?null:(prefix==null?"":prefix)+subCode;
			    Date d=new Date();
				String replytime=fdt.format(d);
				if(mdn!=null&&content!=null&&callMdn!=null) {
					// Any number starting with 86 loses those two digits, so "86123" becomes
					// "123".
					if(mdn.startsWith("86"))
						mdn=mdn.substring(2);
					writerReply(mdn,content,callMdn,replytime,false);
				}
				long duration=System.currentTimeMillis()-begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn	+",content:"+content
						+",moTime:"+replytime+"("+duration+"ms)");
			}
       } catch (Exception e) {
		       logger.error(msg+"_"+e.getMessage(),e);
    		}
	}

}
