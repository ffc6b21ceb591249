/*
 * Handles two kinds of channel callbacks for chatbot message templates. When the raw message text
 * contains both "content" and "body", it takes the first "%#%"-separated segment of the inner
 * content and looks up a chatbot by the signature found in it. It then posts an XML template-add
 * request and, on success, caches the chatbot entry in Redis under
 * "chatbotInfo_<channelId>_<templateID>". Otherwise the body is read as an XML audit notification:
 * status "0" reads that cache back and posts an audit request, while statuses "3" and "4" are
 * written straight out. Both request paths sign with a Basic header built from cpsId, the
 * chatbot's csptoken and the current GMT timestamp.
 */
package cn.com.talrolor.sms.channel.http.template.telecomUnicomCspSms;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    /**
     * Shared formatter for the timestamp argument passed to every writerNotifySms call;
     * FastDateFormat is thread-safe, so one static instance serves all calls.
     */
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * Created lazily on the first template message with this parser's channelId and kept for later
     * calls; its template map is keyed by signature and yields a map holding "chatbot" and
     * "csptoken" entries.
     */
    private SMSChannelChatbotThread smsChannelChatbotThread = null;

    @Override
    public void parseMsg(String msg) {
        try {
            logger.info("disanfangCSP msg:" + msg);
            String contents;
            String desc;
            String result;
            JSONObject body = JSONObject.parseObject(msg);
            String MsgID;
            // Routing is a substring test on the raw text, so any message whose text contains both
            // words, in keys or in values, takes the template-add branch.
            if (msg.contains("content") && msg.contains("body")) {
                body = JSONObject.parseObject(body.getString("body"));
                if (smsChannelChatbotThread == null) {
                    smsChannelChatbotThread = new SMSChannelChatbotThread(channelId);
                }
                contents = body.getString("content");
                desc = body.getString("desc");
                body.getString("spid");
                String local_template = body.getString("local_template");
                String name = body.getString("name");
                // Only the first "%#%" segment is used: for "A%#%B" the content is "A", and a text
                // without the separator is used whole.
                String[] contentGroup = contents.split("%#%");
                String content = contentGroup[0];
                String sign = ReplaceSignUtil.hasSign(content);
                // An empty signature ends processing with a failure record ("1") before any
                // request is sent.
                if (StringUtil.isNullOrEmpty(sign)) {
                    writerNotifySms("1", "material", "sign null", fast2.format(new Date()), local_template);
                    return;
                }
                Map<String, String> chatbot = (Map) smsChannelChatbotThread.template.get(sign);
                // A signature with no chatbot entry also fails early; the entry found here is what
                // gets cached on success and read back later by the audit branch.
                if (chatbot == null) {
                    writerNotifySms("1", "material", "chatbot null", fast2.format(new Date()), local_template);
                    return;
                }
                String chatbotId = chatbot.get("chatbot");
                String csptoken = chatbot.get("csptoken");
                String chatbotUri = "sip:" + chatbotId;
                String sendUrl = param.getString("sendurl");
                Map<String, String> header = new HashMap<>();
                String cpsId = param.getString("cpsId");
                // The same timestamp goes into the SHA-256 input and the Date header, so both must
                // come from this one call; the header value is cpsId, a colon and the digest
                // string, Base64-encoded behind "Basic ".
                String t = getCurTimestamp();
                String base = cpsId + ":" + SHA256Util.getSHA256(csptoken + t);
                String authorization = "Basic " + Base64.getEncoder().encodeToString(base.getBytes());
                header.put("Authorization", authorization);
                header.put("Date", t);

                StringBuilder sbxml = new StringBuilder();
                sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                sbxml.append("<request>");
                sbxml.append("<contentType>text/plain</contentType>");
                sbxml.append("<bodyText><![CDATA[");
                // The signature is removed from the body text before the endpoint is chosen.
                content = content.replace(sign,"");
                // Content with "{$" placeholders goes to the dynamic-template endpoint and is
                // rewritten, so "code {$num}" becomes "code {{$num,0123,20}}"; every "}" in the
                // text is replaced, not only those that close a placeholder.
                if(content.contains("{$")){
                    sendUrl += ("/dynamic-template/add/" + chatbotUri + "/requests");
                    content = content.replace("{$", "{{$");
                    content = content.replace("}", ",0123,20}}");
                }else{
                    sendUrl += ("/static-template/add/" + chatbotUri + "/requests");
                }
                sbxml.append(content);

                sbxml.append("]]></bodyText>");
                sbxml.append("<templateName>");
                sbxml.append(name);
                sbxml.append("</templateName>");
                sbxml.append("</request>");
                String resp = HttpClientUtil.postXml(sendUrl, sbxml.toString(), "utf-8", header);
                logger.info(channelId + ",url:" + sendUrl + ",param:" + sbxml.toString() + ",resp:" + resp);

                // The response is read as JSON although the request is XML; an empty response is
                // recorded as failure "1".
                if (StringUtil.isNullOrEmpty(resp)) {
                    writerNotifySms("1", "material", "resp null", fast2.format(new Date()), local_template);
                    return;
                }
                JSONObject res = JSONObject.parseObject(resp);
                // desc becomes "material" for both outcomes; code "00000" counts as success and
                // its templateID fills the id position, while any other code records "1" with the
                // response's msg text in that position.
                desc = "material";
                if ("00000".equals(res.getString("code"))) {
                    MsgID = res.getString("templateID");
                    result = "0";
                    // Caches the chatbot entry so the later audit notification for this templateID
                    // can rebuild the authorization; the expiry of 604800 limits how late that
                    // notification can arrive and still be handled.
                    String key = "chatbotInfo_" + channelId + "_" + MsgID;
                    JedisUtil.set(key, JSONObject.toJSONString(chatbot));
                    JedisUtil.expire(key, 604800);
                    logger.info("topic:" + key);
                } else {
                    result = "1";
                    MsgID = res.getString("msg");
                }
                writerNotifySms(result, desc, MsgID, fast2.format(new Date()), local_template);
            } else {
                // In this branch the body is an XML string; an absent or empty body ends silently.
                String figNotify = body.getString("body");
                if(StringUtil.isNullOrEmpty(figNotify)){
                    return;
                }
                Document document = parseXml(figNotify);
                Element root = document.getRootElement();
                // dom4j's element returns null for a missing child, so a notification without
                // templateID, status or descriprion throws here and is only logged by the outer
                // catch.
                MsgID = root.element("templateID").getTextTrim();
                String status = root.element("status").getTextTrim();
                desc = root.element("descriprion").getTextTrim();
                // Status "0" triggers an audit request built from the cached chatbot; a missing
                // cache entry, or the literal text "null", drops the notification with only a log
                // line.
                if ("0".equals(status)) {
                    String key = "chatbotInfo_" + channelId + "_" + MsgID;
                    String chatbotStr = JedisUtil.get(key);
                    if(StringUtil.isNullOrEmpty(chatbotStr) || "null".equals(chatbotStr)){
                        logger.info("get topic:" + key + ",data null!");
                        return;
                    }
                    logger.info("get topic:" + key);
                    JSONObject chatbotObj = JSONObject.parseObject(chatbotStr);
                    String chatbotId = chatbotObj.getString("chatbot");
                    String csptoken = chatbotObj.getString("csptoken");
                    String chatbotUri = "sip:" + chatbotId;
                    String sendUrl = "https://api.5gcsp.mas.10086.cn/ocsp/developer/template/audit/" + chatbotUri + "/requests";
                    Map<String, String> header = new HashMap<>();
                    String cpsId = param.getString("cpsId");
                    String t = getCurTimestamp();
                    String base = cpsId + ":" + SHA256Util.getSHA256(csptoken + t);
                    String authorization = "Basic " + Base64.getEncoder().encodeToString(base.getBytes());
                    header.put("Authorization", authorization);
                    header.put("Date", t);

                    StringBuilder sbxml = new StringBuilder();
                    sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    sbxml.append("<request>");
                    sbxml.append("<templateID>");
                    sbxml.append(MsgID);
                    sbxml.append("</templateID>");
                    sbxml.append("</request>");
                    String resp = HttpClientUtil.postXml(sendUrl, sbxml.toString(), "utf-8", header);
                    logger.info(channelId + ",url:" + sendUrl + ",param:" + sbxml.toString() + ",resp:" + resp);

                    // An empty response, or any code other than "00000", writes result "0" with
                    // the failure text as description; success writes nothing.
                    if (StringUtil.isNullOrEmpty(resp)) {
                        writerNotifySms("0", "audit resp null", MsgID, fast2.format(new Date()));
                        return;
                    }
                    JSONObject res = JSONObject.parseObject(resp);
                    if ("00000".equals(res.getString("code"))) {
                        return;
                    }
                    writerNotifySms("0", res.getString("msg"), MsgID, fast2.format(new Date()));
                } else if ("3".equals(status)) {
                    writerNotifySms("2", desc, MsgID, fast2.format(new Date()));
                } else if ("4".equals(status)) {
                    writerNotifySms("0", desc, MsgID, fast2.format(new Date()));
                }
            }
        } catch (Exception e) {
            // Every failure, including JSON or XML parse errors and missing fields, is caught here
            // and logged with the raw message, so the caller never sees an exception.
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }

    /**
     * Parses notification XML with external general and parameter entities and external DTD
     * loading turned off, so the reader resolves nothing outside the given string.
     */
    private static Document parseXml(String xml) throws DocumentException, SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader(xml));
    }

    /**
     * Formats the current UTC time with an English-locale pattern so day and month names do not
     * follow the server locale; the same string is both hashed into the authorization and sent as
     * the Date header.
     */
    public static String getCurTimestamp() {
        final String GMT_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
        final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(GMT_FORMAT_PATTERN, Locale.US);
        final LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        return DATE_TIME_FORMATTER.format(now);
    }

}
