/*
 * Turns pushed upstream reply messages into reply records. The JSON wrapper's "body" is parsed as
 * XML, and each callbox gives mobile, content, receivetime and extno, which are passed unchanged
 * to writerReply with true as the last argument. The receive time is not reformatted here. A
 * missing element or bad XML ends the whole message in the catch, after boxes already processed
 * have been written.
 */
package cn.com.talrolor.sms.channel.http.template.yinglianMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try {
			logger.info("yinglianMms SmsRecvService msg:" + msg);
			JSONObject reportJson = JSONObject.parseObject(msg);
			if (reportJson != null && reportJson.size() > 0) {
				String body = reportJson.getString("body");
				Document document = parseXml(body);
				Element employees = document.getRootElement();
				List<Element> callbox = employees.elements("callbox");
				if(callbox!=null&&callbox.size()>0){
				for (Element element : callbox) {
					String mdn=element.element("mobile").getTextTrim();
					// The taskid value is discarded, but the element must still be present,
					// otherwise this line throws and stops the loop.
					element.element("taskid").getTextTrim();
					String content=element.element("content").getTextTrim();
					String receivetime=element.element("receivetime").getTextTrim();
					String extno=element.element("extno").getTextTrim();
					writerReply(mdn,content,extno,receivetime,true);
				}

				}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * External entities and external DTD loading are turned off before the body is read; an
	 * unsupported feature is rethrown as DocumentException.
	 */
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}
}
