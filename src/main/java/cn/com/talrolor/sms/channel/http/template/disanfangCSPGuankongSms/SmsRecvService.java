/*
 * Turns an inbound-message notice into a stored reply. The notice is JSON whose "body" field holds
 * XML. The sender number, destination number and message text are read from that XML, the numbers
 * are stripped of their address prefixes, and the result goes to writerReply, inherited from
 * LogParser. Any exception while parsing is caught and logged together with the raw message, so a
 * malformed notice stops only its own processing.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPGuankongSms;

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

	/**
	 * A blank or missing body means nothing is recorded. A missing inboundMessage, senderAddress,
	 * bodyText or destinationAddress element causes a NullPointerException, which the outer catch
	 * logs.
	 */
	@Override public void parseMsg(String msg) {
		try {
			long begTime = System.currentTimeMillis();
            logger.info("disanfangCSPGuankongSms:" + msg);

	        JSONObject reply = JSONObject.parseObject(msg);
			String body = reply.getString("body");
			logger.info(body);
			if (StringUtils.isNotBlank(body)) {
				Document document = createReader().read(new StringReader(body));
				Element request = document.getRootElement();
				Element inboundMessage = request.element("inboundMessage");
				String senderAddress = inboundMessage.element("senderAddress").getTextTrim();
				String mdn="";
				// A SIP sender keeps only the part before "@", minus "sip:+86", so
				// "sip:+861234@host" becomes "1234". Any other sender only loses a "tel:+86"
				// prefix if one is present, and other forms pass through unchanged.
				if (senderAddress.contains("@")) {
					mdn = senderAddress.split("@")[0].replace("sip:+86", "");
				}else{
					mdn = senderAddress.replace("tel:+86", "");
				}
				String content = inboundMessage.element("bodyText").getTextTrim();
			    
				 // Text the message marks as base64 is decoded as UTF-8; other text, and Base64 the
				 // decoder refuses, stay as sent.
				 if ("base64".equals(inboundMessage.elementTextTrim("contentEncoding")) && isBase64(content)) {
						content = new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
				  }
			   
				// The reply time is the time this server received the message, formatted by the
				// shared thread-safe FastDateFormat, not a time taken from the message.
				Date d = new Date();
				String replytime = fdt.format(d);
				String callMdn = "";
				String destinationAddress = inboundMessage.element("destinationAddress").getTextTrim();
				// A destination such as "sip:1065@host" yields "1065". An empty destination leaves
				// callMdn as "".
				if (!StringUtil.isNullOrEmpty(destinationAddress)) { 
					destinationAddress = destinationAddress.replace("sip:", "");
					callMdn = destinationAddress.split("@")[0];
				} 
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",replytime:"+replytime);
	            // Messages handled here are passed on as non-MMS.
	            boolean isMMS = false;
	            writerReply(mdn, content, callMdn, replytime, isMMS); 
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	/**
	 * External general entities, external parameter entities and external DTD loading are turned
	 * off, so parsing a body never fetches outside resources.
	 */
	private static SAXReader createReader() throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}
	/**
	 * Returns true when the basic decoder accepts the string. The decoded bytes are thrown away,
	 * so a valid string is decoded twice. The basic decoder rejects line breaks and other
	 * characters outside the alphabet.
	 */
	private boolean isBase64(String str) {
		try {
			byte[] decode = Base64.getDecoder().decode(str);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}
}
