/*
 * Turns an inbound-message callback into reply records. The JSON body field holds XML whose root
 * lists deliver elements, and the content, mobile, receivetime and ac values of each one go to the
 * inherited writerReply with true as the last argument.
 */
package cn.com.talrolor.sms.channel.http.template.tbsms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory
			.getLogger(SmsRecvService.class);
	
	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss");


	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);

			// A null parse result makes getString throw, which the catch below logs, so nothing is
			// written for that message.
			JSONObject reportJson = JSONObject.parseObject(msg);
			String body = reportJson.getString("body");
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(new StringReader(body));
			Element employees = document.getRootElement();
			
			List<Element> listmessage=employees.elements("deliver");
			// A missing child element stops the loop at that entry, and earlier entries are
			// already written. The logged duration counts from the start of the message, so it
			// grows with each entry.
			for(int k=0;k<listmessage.size();k++){
				Element record = listmessage.get(k);
				String content = record.element("content").getTextTrim();
				String mdn = record.element("mobile").getTextTrim();
				// The receive time is passed on as received, without reformatting.
				String replytime = record.element("receivetime").getTextTrim();
				String callMdn = record.element("ac").getTextTrim();
				writerReply(mdn, content, callMdn, replytime, true);
				
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
