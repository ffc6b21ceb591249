/*
 * Handles reply messages pushed as JSON whose "body" field is XML. It reads content, the sender
 * (src_id) and the channel number (dest_id) from root → body → dest, and stamps the current time
 * as the reply time. It strips a leading 86 from the sender and passes everything to writerReply.
 * A missing element or malformed payload throws, and the error is logged with the raw message
 * before the reply is dropped.
 */
package cn.com.talrolor.sms.channel.http.template.yunfeng;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	/**
	 * Reply time is written as "yyyy-MM-dd HH:mm:ss", unlike the 14-digit format in the other
	 * reply handler.
	 */
	private static FastDateFormat fdt=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
		try {
			long begin=System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply=JSONObject.parseObject(msg);
			if(reply!=null&&reply.size()>0) {
				String body=reply.getString("body");
				SAXReader reader = new SAXReader();
				// Documents with a DOCTYPE declaration make read throw, so such replies are logged
				// and skipped.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(body));
				Element employees = document.getRootElement();
				Element xmlbody = employees.element("body");
				// If body or dest is absent, the calls below throw a NullPointerException that the
				// catch logs.
				Element dest=xmlbody.element("dest");
				String content=dest.element("content").getTextTrim();
				String mdn=dest.element("src_id").getTextTrim();//手机号
				String callMdn=dest.element("dest_id").getTextTrim();//通道号
				Date d=new Date();
				String replytime=fdt.format(d);
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content);
				if(mdn!=null&&content!=null&&callMdn!=null) {
					// Any sender starting with 86 loses those two digits, so "86123" becomes
					// "123".
					if(mdn.startsWith("86"))
						mdn=mdn.substring(2);
					writerReply(mdn,content,callMdn,replytime,true);
				}
				long duration=System.currentTimeMillis()-begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content
						+",moTime:"+replytime+"("+duration+"ms)");
			}
       } catch (Exception e) {
       		logger.error(msg+"_"+e.getMessage(),e);
    		}
	}
}
