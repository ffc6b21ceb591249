/*
 * Sends one text message to one or more numbers as an XML outbound message request over HTTP, and
 * records a submit result for the request or for each number. sendSms looks up the chatbot
 * configured for the message's signature, throttles, optionally asks a capability endpoint which
 * numbers can receive the message, and splits the batch into supported and unsupported numbers.
 * sendSmsXml then builds the XML through createRequestmap, posts it with a Basic authorization
 * header made from cpsId, the chatbot's token and a GMT timestamp, and passes the reply to
 * processResponse, which writes the submit records. The chatbot and template lookup threads are
 * created on the first sendSms call and reused by later calls on the same instance, and
 * createRequestmap and checkPhone read them, so these must run after sendSms has set them up.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPAim;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Keeps a speed limiter and the two lookup threads as instance state, so every send through the
 * same connection object shares them.
 */
public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * One limiter per connection object, so throttling applies across all sends made through that
     * instance.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    /**
     * Built on the first sendSms call from that request's channel id and kept for every later call
     * on this instance.
     */
    private SMSChannelChatbotThread smsChannelChatbotThread = null;
    private TemplateReadThread templateReadThread = null;

    /**
     * Returns "1" and writes a failed submit record when no chatbot matches the signature, when
     * the capability check finds no supported number, or when anything throws; otherwise it
     * returns what sendSmsXml returns, which is "0" only when the gateway's reply is an outbound
     * message request.
     */
    @Override
    public String sendSms(SendRequest sendRequest) {
        String result = "1";
        String send_url = "";
        try{
            if(smsChannelChatbotThread == null){
                smsChannelChatbotThread = new SMSChannelChatbotThread(sendRequest.getChannelId());
            }
            if(templateReadThread == null){
                templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
            }
            String apiVersion = param.getString("apiVersion");
            // The signature pulled from the content is the key into the chatbot map, whose entries
            // carry a "chatbot" address and a "csptoken" used for authorization.
            String sign = ReplaceUtils.getSmsSignStr(sendRequest.getContent());
            Map<String, String> chatbot = (Map<String, String>) smsChannelChatbotThread.template.get(sign);
            if (chatbot == null) {
                writerSubmit(sendRequest, "1", "未找到chatbot", "0", false);
                return result;
            }
            String chatbotId = chatbot.get("chatbot");
            // Keeps the part of the chatbot address before "@" as the calling number, e.g.
            // "1065@host" gives "1065"; createRequestmap reads it back later.
            sendRequest.setCallMdn(chatbotId.split("@")[0]);
            String chatbotUrl = "sip:"+chatbot.get("chatbot");
            // The send path is sendurl, then "/messaging/group/", the configured apiVersion,
            // "/outbound/", the chatbot address with a "sip:" prefix, and "/requests".
            send_url = param.getString("sendurl") + "/messaging/group/" + apiVersion + "/outbound/" + chatbotUrl + "/requests";

            //限流
            Integer speed = param.getInteger("speed");
            // A positive configured speed is passed to controlSpeed; a missing, zero or negative
            // value leads instead to getSpeed with only the param.
            if (speed != null && speed > 0) {
                speedUtil.controlSpeed(speed,param);
            } else {
                speedUtil.getSpeed(param);
            }

            String checkPhone = param.getString("checkPhone");
            List<String> supportPhones = new ArrayList<>();
            List<String> unSupportPhones = new ArrayList<>();
            // The capability check runs only when checkPhone is configured; otherwise
            // supportPhones stays empty and createRequestmap addresses every number in mdn.
            if(!StringUtil.isNullOrEmpty(checkPhone)) {
                supportPhones = checkPhone(sendRequest,chatbot);
                // checkPhone returns an empty list on any error, so a failed check also ends here
                // with "aim not support".
                if(supportPhones.size() <= 0) {
                    writerSubmit(sendRequest, "1", "aim not support", "0", false);
                    return result;
                }else {
                    // Every number from mdn that the capability reply did not list is collected,
                    // so each one can get its own failure record.
                    unSupportPhones = getUnSuppotPhone(sendRequest,supportPhones);
                    log.info("disanfangCSPAim msg:" + JSONObject.toJSONString(sendRequest) + " ,supportPhones:" + supportPhones + " ,unSupportPhones:" + unSupportPhones);
                }
            }

            result = sendSmsXml(send_url, sendRequest, "UTF-8", supportPhones, unSupportPhones);
            return result;
        }catch (Exception e){
            log.info("disanfangCSP 发送异常:"+e.getMessage(),e);
            writerSubmit(sendRequest, "1", "签名chatbot未配置", "0", false);
        }
        return result;
    }

    /**
     * Returns the numbers the capability endpoint lists for this chatbot, or an empty list if the
     * request, the reply or its parsing fails.
     */
    private List<String> checkPhone(SendRequest sendRequest, Map<String, String> chatbot){
        List<String> result = new ArrayList<>();
        long begin = System.currentTimeMillis();
        try{
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            // A trailing comma is dropped before splitting, so "111,222," gives ["111","222"].
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String mdns[] = mdn.split(",");

            String templateId = null;
            //1 根据短信模板匹配
            String[] templates = containTemplate(content);
            if(templates != null){
                templateId = templates[0];
            }else{
                //2 根据关键字去匹配
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
                templates = templateStringUtilV2.matcheTemplate(content);
                if(templates != null){
                    templateId = templates[0];
                }
            }

            StringBuilder sbxml = new StringBuilder();
            sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            sbxml.append("<queryParams>");
            sbxml.append("<queryList>");
            for(String s : mdns){
                sbxml.append("<address>");
                // Each number is sent in international form with "+86" in front;
                // processCheckPhoneResp strips it again so results compare with the raw numbers.
                sbxml.append("+86"+s);
                sbxml.append("</address>");
            }
            sbxml.append("</queryList>");
            sbxml.append("<template>");
            sbxml.append("<id>");
            sbxml.append(templateId);
            sbxml.append("</id>");
            sbxml.append("</template>");
            sbxml.append("</queryParams>");

            String chatbotUrl = "sip:" +chatbot.get("chatbot");
            String token = chatbot.get("csptoken");
            String url = param.getString("sendurl") + "/ue/v2/capability/5gmsg/" + chatbotUrl;
            String cpsId = param.getString("cpsId");
            String time = getCurTimestamp();
            // The credential is cpsId, a colon, and the SHA-256 of token followed by time, then
            // Base64 encoded; the same time string is sent as the Date header, so both must come
            // from this one getCurTimestamp call.
            String base = cpsId+":"+SHA256Util.getSHA256(token+time);
            base = Base64.getEncoder().encodeToString(base.getBytes());
            String authorization = "Basic " + base;

            Map<String, String> header = new HashMap<>();
            header.put("Authorization",authorization);
            header.put("Date",time);
            String resp = HttpClientUtil.postXml(url, sbxml.toString(),"utf-8", header);
            long duration = System.currentTimeMillis() - begin;
            log.info("cpsId:"+cpsId);
            log.info("checkPhone url:"+ url + ",param:"+ sbxml.toString() +",header:" +header+",resp:"+resp+"("+duration+"ms)");

            // Only the numbers listed in the reply count as supported.
            result = processCheckPhoneResp(resp);

        }catch (Exception e){
            log.info("disanfangCSPAim checkPhone error!" + e.getMessage(),e);
        }
        return result;
    }

    /**
     * Reads the direct "address" children of the reply's root and returns their trimmed text; a
     * null reply, a reply with a DOCTYPE, or unparsable XML gives an empty list.
     */
    private List<String> processCheckPhoneResp(String resp) {
        List<String> result = new ArrayList<>();
        try{
            if(resp != null){
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = reader.read(new StringReader(resp));    //将字符串转为XML
                Element root = document.getRootElement();    //获取根节点

                List<Element> list = root.elements("address");
                for(Element element:list){
                    String phone = element.getTextTrim();
                    if(phone.startsWith("+86")){
                        // replace removes every "+86" in the text, not only the leading one; for
                        // "+8613800000000" the result is "13800000000".
                        phone = phone.replace("+86","");
                    }
                    result.add(phone);
                }
            }
        }catch (Exception e){
            log.info("processCheckPhoneResp error!" + e.getMessage(),e);
        }
        return result;
    }

    /**
     * Keeps the mdn order and compares plain strings, so a number counts as supported only if the
     * reply wrote it in exactly the same form. E.g. mdn "111,222,333," with supported ["222"]
     * gives ["111","333"]; a number listed twice in mdn and not supported appears twice.
     */
    private List<String> getUnSuppotPhone(SendRequest sendRequest, List<String> supportPhones) {
        String mdns = sendRequest.getMdn();
        if (mdns.endsWith(",")) {
            mdns = mdns.substring(0, mdns.lastIndexOf(","));
        }
        String mdnGroup[] = mdns.split(",");

        List<String> unSupportPhones = new ArrayList<>();
        for(String s:mdnGroup){
            if(!supportPhones.contains(s)){
                unSupportPhones.add(s);
            }
        }
        return unSupportPhones;
    }



    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    /**
     * Builds a map with "token" for authorization, "address" for the Address header and "xml" for
     * the body. If anything throws, the error is logged and the map built so far is returned,
     * which may lack "xml".
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest,List<String> supportPhones) {
        log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));

        Map<String, String> param_map = new HashMap<String, String>();

        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn(); //签名的chatbot

            sendRequest.getSpId();

            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String prefix = param.getString("prefix");
            if (null != prefix && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }

            String sign = ReplaceUtils.getSmsSignStr(content);
            // Looks up the chatbot again by the same signature, relying on sendSms having already
            // confirmed it exists.
            Map<String, String> chatbot = (Map<String, String>) smsChannelChatbotThread.template.get(sign);
            String chatbotUrl = "sip:"+chatbot.get("chatbot");
            String token = chatbot.get("csptoken");
            param_map.put("token",token);

            // Removes every occurrence of the signature text from the body before it is sent.
            content = content.replace(sign,"");

            StringBuilder sbxml = new StringBuilder();
            sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            sbxml.append("<msg:outboundMessageRequest xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\">");

            String mdns[] = mdn.split(",");

            String checkPhone = param.getString("checkPhone");
            // Without the capability check, the first number is the address and every number is a
            // destination.
            if(StringUtil.isNullOrEmpty(checkPhone)){
                sbxml.append("<address>");
                sbxml.append("tel:+86"+mdns[0]);
                sbxml.append("</address>");

                for(int i=0;i<mdns.length;i++){
                    sbxml.append("<destinationAddress>");
                    sbxml.append("tel:+86"+mdns[i]);
                    sbxml.append("</destinationAddress>");
                }
                // A single recipient puts its tel URI in the Address header; two or more put the
                // fixed value "00000" there instead.
                if(mdns.length<=1){
                    String address= "tel:+86"+mdns[0];
                    param_map.put("address",address);
                }else{
                    String address= "00000";
                    param_map.put("address",address);
                }
            }else{
                // In check mode supportPhones must hold at least one number; sendSms guarantees
                // this by returning earlier when the list is empty.
                sbxml.append("<address>");
                sbxml.append("tel:+86"+supportPhones.get(0));
                sbxml.append("</address>");

                for(String supportPhone: supportPhones){
                    sbxml.append("<destinationAddress>");
                    sbxml.append("tel:+86"+supportPhone);
                    sbxml.append("</destinationAddress>");
                }
                if(supportPhones.size()<=1){
                    String address= "tel:+86"+supportPhones.get(0);
                    param_map.put("address",address);
                }else{
                    String address= "00000";
                    param_map.put("address",address);
                }
            }





            sbxml.append("<senderAddress>");
            sbxml.append(chatbotUrl);
            sbxml.append("</senderAddress>");
            sbxml.append("<outboundIMMessage>");
            sbxml.append("<conversationID>");
            // Each request gets two separate random UUIDs, one for the conversation and one for
            // the contribution.
            sbxml.append(UUID.randomUUID());
            sbxml.append("</conversationID>");
            sbxml.append("<contributionID>");
            sbxml.append(UUID.randomUUID());
            sbxml.append("</contributionID>");
            sbxml.append("<serviceCapability>");
            sbxml.append("<capabilityId>ChatbotSA</capabilityId>");
            sbxml.append("<version>+g.gsma.rcs.botversion=&quot;#=1&quot;</version>");
            sbxml.append("</serviceCapability>");
            sbxml.append("<reportRequest>Delivered</reportRequest>");
            sbxml.append("<reportRequest>Failed</reportRequest>");
            sbxml.append("<reportRequest>Interworking</reportRequest>");
            sbxml.append("<storeSupported>false</storeSupported>");
            sbxml.append("<contentType>text/plain</contentType>");
            sbxml.append("<bodyText>");
            // The same escaped text fills bodyText and smsBodyText, so content containing "&", "<"
            // or ">" still yields well-formed XML.
            sbxml.append(escapeXmlText(content));
            sbxml.append("</bodyText>");
            sbxml.append("<shortMessageSupported>true</shortMessageSupported>");
            sbxml.append("<smsBodyText>");
            sbxml.append(escapeXmlText(content));
            sbxml.append("</smsBodyText>");
            sbxml.append("</outboundIMMessage>");
            sbxml.append("</msg:outboundMessageRequest>");

            String xml = sbxml.toString();
            param_map.put("xml",xml);
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }



    @Override
    public String processResponse(SendRequest sendRequest, String s) {
        return null;
    }

    /**
     * Decides the outcome from the reply's root element name: "msg:outboundMessageRequest" gives
     * "0" with the first messageId as smsId, "common:requestError" gives "1" with the first "text"
     * element as desc, and any other root or a null reply keeps "1", "conn:fail" and smsId "0".
     */
    public String processResponse(SendRequest sendRequest, String resp,List<String> supportPhones,List<String> unSupportPhones) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try{

            if(resp != null){
                ByteArrayInputStream in = new ByteArrayInputStream(resp.getBytes("UTF-8"));
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder b = f.newDocumentBuilder();
                org.w3c.dom.Document doc = b.parse(in);
                org.w3c.dom.Element root = doc.getDocumentElement();
                log.info("disanfangCSP resp root element: " + root.getNodeName());

                String rootName = root.getNodeName();
                if (!StringUtil.isNullOrEmpty(rootName)) {
                    if(rootName.equals("msg:outboundMessageRequest")){
                        result = "0";
                        NodeList messageId = doc.getElementsByTagName("messageId");
                        if(messageId != null && messageId.getLength() > 0 && messageId.item(0) != null  ){
                            smsId = messageId.item(0).getTextContent();
                        }
                    }else if(rootName.equals("common:requestError")){
                        result = "1";
                        NodeList text = doc.getElementsByTagName("text");
                        if(text != null && text.getLength() > 0 && text.item(0) != null  ){
                            desc = text.item(0).getTextContent();
                        }
                    }
                }
            }
            String checkPhone = param.getString("checkPhone");
            // Without the capability check, one record is written for the whole request; with it,
            // each supported number gets the gateway's result and each unsupported number gets a
            // fixed "aim not support" failure.
            if(StringUtil.isNullOrEmpty(checkPhone)){
                writerSubmit(sendRequest, result, desc, smsId, false);
            }else{
                for(String supportPhone:supportPhones){
                    writerSubmit(sendRequest,result,desc,smsId,true,supportPhone);
                }
                for(String unSupportPhone:unSupportPhones){
                    writerSubmit(sendRequest,"1","aim not support","0",true,unSupportPhone);
                }
            }
        }catch (Exception e){
            // A parse failure writes a single request-level record even in check mode. The
            // placeholder JSON from sendSmsXml is not XML, so a failed post ends here with "1" and
            // "conn:fail".
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns "1" without sending when mdn is empty or null or the request map is null; otherwise
     * it posts and returns processResponse's result.
     */
    public String sendSmsXml(String send_url, SendRequest sendRequest, String charset,List<String> supportPhones,List<String> unSupportPhones) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        String resp = null;
        Map<String, String> param_map = createRequestmap(sendRequest,supportPhones);
        if (!"".equals(mdn) && null != mdn && null != param_map) {
            // Stays as the reply when the post throws, so processResponse still runs and records a
            // failure.
            resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            String xml = param_map.get("xml");
            Map<String, String> header = new HashMap<>();
            String token = param_map.get("token");

            String cpsId = param.getString("cpsId");
            String time = getCurTimestamp();
            // Uses the same credential scheme as checkPhone, with the token that createRequestmap
            // copied from the chatbot map.
            String base = cpsId+":"+ SHA256Util.getSHA256(token+time);
            base = Base64.getEncoder().encodeToString(base.getBytes());
            String authorization = "Basic " + base;

            try {
                header.put("Authorization",authorization);
                header.put("Date",time);
                header.put("Address",param_map.get("address"));

                // A failed post is logged without a stack trace, and control continues to
                // processResponse with the placeholder reply.
                resp = HttpClientUtil.postXml(send_url, xml,charset, header);
                long duration = System.currentTimeMillis() - begin;
                log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" +
                        xml + ",cpsId:"+cpsId+",header:" +header+",resp:"+resp+" (" + duration + "ms)");
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" +
                        xml+ ",cpsId:"+cpsId+",header:" +header+",resp:"+resp+" (" + duration + "ms)");
            }
            try {
                result = processResponse(sendRequest, resp,supportPhones,unSupportPhones);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + ":param:" + xml + ",processResponse:" +
                        e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }



    /**
     * The value is "Basic " followed by a Base64 RSA signature over sha256Hex(password), the
     * timestamp and requestId joined in that order; if signing fails the helper returns null and
     * the text becomes "Basic null".
     */
    public static String createAuthorization(String password, Long timestamp, String requestId,String key) throws Exception {
        String authorization = "Basic ";
        String token = DigestUtils.sha256Hex(password);
        String sign = token + timestamp + requestId;
        authorization += SHA256withRSAPrivateKey(key, sign);
        return authorization;
    }

    /**
     * key is a Base64 PKCS#8 RSA private key; text is encoded with the platform default charset,
     * and any failure is logged and returns null.
     */
    public static String SHA256withRSAPrivateKey(String key, String text) {
        try {
            byte[] privateKeyBytes = Base64.getDecoder().decode(key.getBytes());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(text.getBytes());
            byte[] signatureBytes = signature.sign();
            return Base64.getEncoder().encodeToString(signatureBytes);
        } catch (Exception e) {
            log.info("disanfangCSP SHA256withRSAPrivateKey Fail！"+e.getMessage(),e);
        }
        return null;
    }



    private static void getLen(SendRequest smsRequest)
            throws UnsupportedEncodingException {
        int oldSize = smsRequest.getSize();
        String content = smsRequest.getContent();
        int length = content.getBytes("utf-8").length;
        int size;
        if (length <= 210) {
            size = 1;
        } else {
            size = (length - 1) / 210 + 1;
        }
        log.info("sms size changed!,oldSize:" + oldSize + ",newSize:" + size);
        smsRequest.setSize(size);
    }

    // 判断是否是合法模板
    private String[] containTemplate(String smsContent) {
        // Entries hold the template id at index 0 and the template text at index 1. The first
        // entry whose text equals the whole content is returned, an entry that throws is logged
        // and skipped, and a null or empty list returns null.
        List<String[]> templateall = templateReadThread.getTemplate();
        if (templateall != null && templateall.size() > 0) {
            for (int i = 0; i < templateall.size(); i++) {
                try {
                    String templates[] = templateall.get(i);
                    String template_str = templates[1];
                    if (smsContent != null && smsContent.equals(template_str)) {
                        log.info("<" + templates[0] + "><"+ smsContent +">");
                        return templates;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("audit template:" + e);
                }
            }
        } else {
            return null;
        }
        return null;

    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped a
     * second time; "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeXmlText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Formats the current time in GMT using English day and month names, so the output does not
     * depend on the default locale; a new formatter per call avoids sharing SimpleDateFormat
     * between threads.
     */
    public static String getCurTimestamp(){
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

}
