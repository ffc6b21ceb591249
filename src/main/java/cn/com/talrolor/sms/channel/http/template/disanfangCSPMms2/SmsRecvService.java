/*
 * Turns an inbound message notification into a stored reply. The notification is JSON whose "body"
 * field holds XML; the XML's inboundMessage element gives the sender, the recipient and the text.
 * The phone numbers are stripped of their URI prefixes, and the text is Base64-decoded when the
 * message says so. The results go to writerReply with the time of receipt.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
	@Override
	public void parseMsg(String msg) {
		try {
			long t1 = System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			String body = reply.getString("body");
			logger.info(body);
			// A missing or blank body writes nothing and raises no error.
			if (StringUtils.isNotBlank(body)){
				// external entities and DTDs are not resolved
				SAXReader reader = new SAXReader();
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document document = reader.read(new StringReader(body));
				Element request = document.getRootElement();
				Element inboundMessage = request.element("inboundMessage");
				String senderAddress = inboundMessage.element("senderAddress").getTextTrim();
				String mdn = "";
				if (senderAddress.contains("@")) {
					// A SIP sender such as "sip:+8612345@host" keeps only the part before "@",
					// minus "sip:+86", giving "12345".
					mdn = senderAddress.split("@")[0].replace("sip:+86", "");
				} else {
					// A tel sender such as "tel:+8612345" becomes "12345"; any other prefix stays
					// in the number.
					mdn = senderAddress.replace("tel:+86", "");
				}
				String content = inboundMessage.element("bodyText").getTextTrim();
				// Text the message marks as base64 is decoded as UTF-8; other text, and Base64 the
				// decoder refuses, stay as sent.
				if ("base64".equals(inboundMessage.elementTextTrim("contentEncoding")) && isBase64(content)){
					content = new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
				}
				// The reply time is when this method runs, not a time carried in the message.
				Date d = new Date();
				String replytime = fdt.format(d);
				String callMdn = "";
				String destinationAddress = inboundMessage.element("destinationAddress").getTextTrim();
				if (!StringUtil.isNullOrEmpty(destinationAddress)) {
					// For "sip:12345@host" the prefix is dropped and the part before "@" gives
					// "12345"; an empty destination leaves callMdn empty.
					destinationAddress = destinationAddress.replace("sip:", "");
					callMdn = destinationAddress.split("@")[0];
				}
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",replytime:" + replytime);
				writerReply(mdn, content, callMdn, replytime, false);
			}
		} catch (Exception e) {
			// Any failure, including an expected element missing from the XML, is logged with the
			// raw message and swallowed, so no reply is written.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Reports whether the Java Base64 decoder accepts the string, by decoding it and discarding
	 * the result.
	 */
	private boolean isBase64(String str){
		try{
			Base64.getDecoder().decode(str);
			return true;
		}catch(IllegalArgumentException e){
			return false;
		}
	}

}
