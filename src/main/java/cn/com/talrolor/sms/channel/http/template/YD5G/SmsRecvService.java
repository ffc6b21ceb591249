/*
 * Takes an inbound-message notification whose JSON carries an XML document in its "body" field. It
 * pulls the sender number and the text out of the inboundMessage element and records them as a
 * reply through writerReply from LogParser. The reply time is the moment of parsing, not a time
 * from the message, and the called number is left empty. A blank body writes nothing, and any
 * parse failure is logged with the raw message and swallowed.
 */
package cn.com.talrolor.sms.channel.http.template.YD5G;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try {
			System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			String body = reply.getString("body");
			logger.info(body);
			if (StringUtils.isNotBlank(body)) {
				// DOCTYPE verbieten, damit keine externen Entitäten aufgelöst werden
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(body));
				Element request = document.getRootElement();
				// If inboundMessage or one of its children is absent, element() returns null and
				// the next call throws, which ends in the catch block without writing a reply.
				Element inboundMessage = request.element("inboundMessage");
				String senderAddress = inboundMessage.element("senderAddress").getTextTrim();
				// Everything from the first "@" on is cut off and "sip:+86" is removed, so
				// "sip:+8613800000000@host" gives "13800000000".
				String mdn = senderAddress.split("@")[0].replace("sip:+86", "");
				String content = inboundMessage.element("bodyText").getTextTrim();
				Date d = new Date();
				String replytime = fdt.format(d);
				String callMdn = "";
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",replytime:" + replytime);
				writerReply(mdn, content, callMdn, replytime, true);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
