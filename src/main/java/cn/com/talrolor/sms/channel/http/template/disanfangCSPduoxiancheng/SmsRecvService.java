/*
 * Parses inbound user replies wrapped in JSON, whose "body" field holds XML, and records each one
 * through writerReply. It takes the user's number from senderAddress and the chatbot's number from
 * destinationAddress, decodes Base64 bodyText when contentEncoding says so, and stamps the reply
 * with the current time.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng;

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

public class SmsRecvService extends LogParser
{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg)
	{
		try
		{
			System.currentTimeMillis();
			logger.info(msg);
			JSONObject reply = JSONObject.parseObject(msg);
			String body = reply.getString("body");
			logger.info(body);
			// A blank body is skipped without any log of an error and without writing a reply.
			if (StringUtils.isNotBlank(body)) {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(body));
			
			Element request = document.getRootElement();
			Element inboundMessage = request.element("inboundMessage");
			String senderAddress = inboundMessage.element("senderAddress").getTextTrim();
			String mdn = "";
			if(senderAddress.contains("@")){
				 // For example, "sip:+86123@x" gives "123" and "tel:+86123" gives "123".
				 mdn = senderAddress.split("@")[0].replace("sip:+86", "");
			}else{
				 mdn = senderAddress.replace("tel:+86", "");
			}
			String content = inboundMessage.element("bodyText").getTextTrim();
			// Text the message marks as base64 is decoded as UTF-8; other text, and Base64 the
			// decoder refuses, stay as sent.
			if ("base64".equals(inboundMessage.elementTextTrim("contentEncoding")) && isBase64(content))
				content = new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
			Date d = new Date();			        
		    String replytime = fdt.format(d);
		    
		    String callMdn = "";
		    // Only "sip:" is removed before splitting, so a tel destination such as "tel:+86123"
		    // has no "@" and stays "tel:+86123".
		    String destinationAddress = inboundMessage.element("destinationAddress").getTextTrim();
		    if (!StringUtil.isNullOrEmpty(destinationAddress)){
			   destinationAddress = destinationAddress.replace("sip:", "");
			   callMdn = destinationAddress.split("@")[0];
			   
		    }
		    logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",replytime:"+replytime);
			writerReply(mdn, content, callMdn, replytime, false);		
			}
		}
		catch (Exception e)
		{
			// Missing inboundMessage, senderAddress, bodyText or destinationAddress elements
			// throw, so the reply is logged here and not written.
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
	
	/**
	 * Uses the basic decoder, which rejects any character outside the Base64 alphabet, including
	 * line breaks; the text is decoded twice when accepted.
	 */
	private boolean isBase64(String str) {  
	    try {  
	        Base64.getDecoder().decode(str);
	        return true;  
	    } catch (IllegalArgumentException e) {  
	        return false;  
	    }  
	}
}
