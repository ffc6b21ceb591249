/*
 * Handles a handset's reply that arrives as JSON. The XML under the body key is parsed, and the
 * sender number, called number and text are taken from its inboundMessage element. They are passed
 * to writerReply together with the time of receipt. Any failure on the way, such as bad JSON or a
 * missing element, is caught and logged with the raw message, and no reply is written for it.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms;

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
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该接口接收手机终端上行，是回复内容。
 */
public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

	/**
	 * FastDateFormat is thread-safe, so this one shared instance serves concurrent calls.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
		try {
			long beginTime=System.currentTimeMillis();
			logger.info(msg);
			
			JSONObject reply = JSONObject.parseObject(msg);
			String body = reply.getString("body");
			logger.info(body);
			// A missing or blank body is skipped without an error being logged.
			if (StringUtils.isNotBlank(body)){
				Document document = parseXml(body);
				Element request = document.getRootElement();
				Element inboundMessage = request.element("inboundMessage");
				String senderAddress =  inboundMessage.element("senderAddress").getTextTrim();
				String mdn = "";	

				// A SIP sender such as sip:+86<number>@<host> is cut at the first @ and then
				// stripped of sip:+86. Any other sender only has tel:+86 removed, so
				// tel:+86<number> yields <number>.
				if (senderAddress.contains("@")) {
					mdn = senderAddress.split("@")[0].replace("sip:+86", "");
				} else 				
				mdn = senderAddress.replace("tel:+86", "");
				
				String content = inboundMessage.element("bodyText").getTextTrim();
				// Text the message marks as base64 is decoded as UTF-8; other text, and Base64 the
				// decoder refuses, stay as sent.
				if ("base64".equals(inboundMessage.elementTextTrim("contentEncoding")) && this.isBase64(content)) {
					content = new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
				}	
				
				// The reply time is when this message is handled, not a time read from the
				// message.
				Date d = new Date();
				String replytime = fdt.format(d);
				
				String callMdn = "";
				String destinationAddress = inboundMessage.element("destinationAddress").getTextTrim();
				// For sip:<number>@<host> the prefix is dropped and the part before @ is kept; a
				// value without @ is kept whole.
				if (!StringUtil.isNullOrEmpty(destinationAddress)) {
					destinationAddress = destinationAddress.replace("sip:", "");
					callMdn = destinationAddress.split("@")[0];
				}	
				
				logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",replytime:"+replytime);
				writerReply(mdn, content, callMdn, replytime,false);	
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		} 
	}
	/**
	 * External general and parameter entities and external DTD loading are switched off before
	 * reading, so the document is built only from the given text. A parser that rejects a feature
	 * throws SAXException, which parseMsg logs.
	 */
	private static Document parseXml(String text) throws SAXException, DocumentException {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(text));
	}
	/**
	 * 判断是否为Base64编码
	 * @param str
	 * @return
	 */
	private boolean isBase64(String str){  
		// Uses the basic decoder, so text with line breaks or any character outside the Base64
		// alphabet counts as not Base64.
		try {
			Base64.getDecoder().decode(str);
			
			return true;
		} catch (IllegalArgumentException  e) {
			return false;
		}
	}
	
}
