/*
 * Handles an inbound reply whose JSON field "body" carries XML. It reads senderAddress and
 * bodyText from inboundMessage and reduces the sender to a bare national number. Text marked as
 * base64 is decoded, and the reply is recorded through writerReply with the local receipt time. A
 * blank body is ignored, and any parse failure or missing element is only logged.
 */
package cn.com.talrolor.sms.channel.http.template.jituanCspSmsZiDingYi;

import cn.com.talrolor.sms.channel.http.LogParser;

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

    public void parseMsg(String msg) {
        try {
            logger.info("jituanCspSmsZiDingYi SmsRecvService:" + msg);
            JSONObject reply = JSONObject.parseObject(msg);
            String body = reply.getString("body");
            logger.info(body);
            if (StringUtils.isNotBlank(body)) {
                SAXReader reader = new SAXReader();
                // 禁止DOCTYPE，防止外部实体注入
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = reader.read(new StringReader(body));
                Element request = document.getRootElement();
                Element inboundMessage = request.element("inboundMessage");
                String senderAddress = inboundMessage.element("senderAddress").getTextTrim();
                String mdn = "";
                if (senderAddress.contains("@")) {
                    // For example, "sip:+8613800000000@host" gives "13800000000"; a tel address
                    // only has "tel:+86" removed.
                    mdn = senderAddress.split("@")[0].replace("sip:+86", "");
                } else {
                    mdn = senderAddress.replace("tel:+86", "");
                }
                String content = inboundMessage.element("bodyText").getTextTrim();
                // Text the message marks as base64 is decoded as UTF-8; other text, and Base64 the
                // decoder refuses, stay as sent.
                if("base64".equals(inboundMessage.elementTextTrim("contentEncoding")) && isBase64(content)){content=new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);}

                Date d = new Date();
                String replytime = fdt.format(d);
                // The calling number is always recorded as empty in this path.
                String callMdn = "";
                logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",replytime:" + replytime);
                writerReply(mdn, content, callMdn, replytime, true);
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }

    }

    /**
     * Returns true only if the basic decoder accepts the whole string. That decoder rejects line
     * breaks and other characters outside the Base64 alphabet, so wrapped Base64 is left as sent.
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
