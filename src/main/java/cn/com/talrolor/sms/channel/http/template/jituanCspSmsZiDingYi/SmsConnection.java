/*
 * Sends chatbot text messages as XML over HTTP and records each outcome. sendSms takes the
 * signature from the message content and looks up the chatbots configured for it. It picks one by
 * weighted round robin and applies per-chatbot speed control, then builds the outbound URL and
 * hands off to sendSmsXml. sendSmsXml builds the XML body with createRequestmap, signs the headers
 * and posts the request. It then passes the reply to processResponse, which parses it and reports
 * the result through writerSubmit. The rotation caches in groupWeightMap and groupChatbotsMap are
 * instance state kept per signature across calls.
 */
package cn.com.talrolor.sms.channel.http.template.jituanCspSmsZiDingYi;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng.ChatbotSpeed;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng.ChatbotSpeedControlUtil;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng.ChatbotSpeedController;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng.ChatbotWeight;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng.WeightRoundRobin;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.Base64Encoder;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SMSChannelChatbotAllThread;
import cn.com.talrolor.sms.channel.util.SMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    private SMSChannelChatbotThread channelChatbotThread = null;
    private SMSChannelChatbotAllThread smsChannelChatbotAllThread = null;
    //发送缓存，key为签名，值为该签名下机器人的加权轮询
    public Map<String, WeightRoundRobin> groupWeightMap = new HashMap<>();
    /**
     * Per signature, the string form of the chatbot list that the cached rotation in
     * groupWeightMap was built from; comparing against it detects edits that leave the count
     * unchanged.
     */
    private Map<String, String> groupChatbotsMap = new HashMap<>();
    private ChatbotSpeedControlUtil chatbotSpeedControlUtil = new ChatbotSpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        // "1" is returned on every failure path inside this method; only the hand-off to
        // sendSmsXml can return another value.
        String result = "1";
        String send_url = "";
        try {
            // Created from the first request's channel id and reused for all later calls on this
            // connection.
            if (smsChannelChatbotAllThread == null) {
                smsChannelChatbotAllThread = new SMSChannelChatbotAllThread(sendRequest.getChannelId());
            }
            // The signature taken from the content is both the key into the chatbot template and
            // the key of both rotation caches.
            String sign = ReplaceUtils.getSmsSignStr(sendRequest.getContent());
            List<Map<String, String>> chatbots = (List) smsChannelChatbotAllThread.template.get(sign);
            if (chatbots == null || chatbots.size() == 0) {
                writerSubmit(sendRequest, "1", "chatbot null", "0", false);
                return result;
            }

            WeightRoundRobin weightRoundRobin = groupWeightMap.get(sign);
            // Rebuilt when nothing is cached for the signature or the chatbot count or any entry changed.
            String chatbotsKey = String.valueOf(chatbots);
            if (weightRoundRobin == null || chatbots.size() != weightRoundRobin.getTotalServer()
                    || !chatbotsKey.equals(groupChatbotsMap.get(sign))) {
                List<ChatbotWeight> list = new ArrayList<>();
                for (int i = 0; i < chatbots.size(); i++) {
                    Map<String, String> chatbot = chatbots.get(i);
                    String chatbotId = chatbot.get("chatbot");
                    String csptoken = chatbot.get("csptoken");
                    // Every chatbot gets the same weight, 10, so the rotation is effectively even;
                    // the index is the chatbot's list position and is passed on to speed control.
                    ChatbotWeight chatbotWeight = new ChatbotWeight(chatbotId, csptoken, i, 10);
                    list.add(chatbotWeight);
                }
                WeightRoundRobin tmp = new WeightRoundRobin(list);
                // A rotation is cached only when it reports at least one server.
                if (tmp.getTotalServer() > 0) {
                    groupWeightMap.put(sign, tmp);
                    groupChatbotsMap.put(sign, chatbotsKey);
                    weightRoundRobin = tmp;
                }
            }
            ChatbotWeight chatbotWeight = weightRoundRobin.round();
            String chatbotId = chatbotWeight.getChatbot();

            int chatbotIndex = chatbotWeight.getIndex();
            Integer speed = param.getInteger("speed");
            // Speed state lives in a process-wide registry keyed by chatbot id; the first use of a
            // chatbot registers it with lastTime 0 and speed 0.
            ChatbotSpeed chatbotSpeed = ChatbotSpeedController.getInstance().getItem(chatbotId);
            if (chatbotSpeed == null) {
                chatbotSpeed = new ChatbotSpeed();
                chatbotSpeed.setChatbot(chatbotId);
                chatbotSpeed.setLastTime(0l);
                chatbotSpeed.setSpeed(0);
                ChatbotSpeedController.getInstance().addItem(chatbotId, chatbotSpeed);
            }
            // A positive configured speed throttles this chatbot by its id and index; a missing or
            // zero speed goes through getSpeed with the channel parameters instead.
            if (speed != null && speed > 0) {
                chatbotSpeedControlUtil.controlSpeed(speed, chatbotSpeed, channelId, chatbotIndex, chatbotId);
            } else {
                chatbotSpeedControlUtil.getSpeed(param);
            }

            // The part of the chatbot id before "@" becomes the calling number, so "12345@host"
            // gives "12345" and the URL ends in "/sip:12345@host/requests".
            sendRequest.setCallMdn(chatbotId.split("@")[0]);
            String chatbotUrl = "sip:" + chatbotId;
            send_url = param.getString("sendurl") + "/messaging/group/plain/outbound/" + chatbotUrl + "/requests";
            return sendSmsXml(send_url, sendRequest, "UTF-8");
        } catch (Exception e) {
            // Any failure before the send, such as a missing config value, is recorded as "1" with
            // "系统异常" and returns "1".
            log.info("jituanCspSmsZiDingYi 发送异常:" + e.getMessage(), e);
            writerSubmit(sendRequest, "1", "系统异常", "0", false);
        }
        return result;
    }


    /**
     * 创建请求参数
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        log.info("sendRequest:" + sendRequest);
        Map<String, String> param_map = new HashMap<>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            // "\r\n" is replaced first so a Windows line break becomes one form feed rather than
            // two; lone "\r" and "\n" are then converted too.
            content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
            String callMdn = sendRequest.getCallMdn();
            String spId = sendRequest.getSpId();

            // Only a single trailing comma is dropped, so "138,139," becomes "138,139".
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }

            // "&" is escaped before the other characters so the entities added after it are not
            // escaped again; for example, "a<b&c" becomes "a&lt;b&amp;c".
            content = content.replace("&", "&amp;");
            content = content.replace("<", "&lt;");
            content = content.replace(">", "&gt;");
            content = content.replace("\"", "&quot;");
            // The signature is found in the original content and then removed from the escaped
            // body text.
            String sign = ReplaceUtils.getSmsSignStr(sendRequest.getContent());
            if (!StringUtil.isNullOrEmpty(sign)) {
                content = content.replace(sign, "");
            }
            String[] mdns = mdn.split(",");
            StringBuilder sbxml = new StringBuilder();
            sbxml.append("<?xml version='1.0' encoding='UTF-8'?>");
            sbxml.append("<msg:outboundMessageRequest xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\">");
            // Each comma-separated number gets its own destinationAddress with the "tel:+86"
            // prefix, so "138,139" yields two addresses.
            for (String m : mdns) {
                sbxml.append("<destinationAddress>");
                sbxml.append("tel:+86" + m);
                sbxml.append("</destinationAddress>");
            }
            sbxml.append("<contentType>text/plain</contentType>");
            sbxml.append("<bodyText>");
            sbxml.append(content);
            sbxml.append("</bodyText>");

            sbxml.append("<contributionID>");
            // A new random UUID is used for each request.
            sbxml.append(UUID.randomUUID());
            sbxml.append("</contributionID>");

            sbxml.append("<shortMessageSupported>true</shortMessageSupported>");
            // The same escaped text is sent again as smsBodyText alongside
            // shortMessageSupported=true.
            sbxml.append("<smsBodyText>");
            sbxml.append(content);
            sbxml.append("</smsBodyText>");


            sbxml.append("</msg:outboundMessageRequest>");

            String xml = sbxml.toString();

            // The map's only entry is "xml"; if building fails, the error is logged and an empty
            // map is returned.
            param_map.put("xml", xml);

        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    /**
     * 处理平台返回
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        // These defaults are what gets recorded when resp is null or has no "code".
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {

                JSONObject response = JSONObject.parseObject(resp);
                String resultCode = response.getString("code");
                // "00000" means accepted, and the platform's messageId becomes the stored id. Any
                // other code becomes the result itself, with "msg" as the description.
                if ("00000".equals(resultCode)) {
                    result = "0";
                    smsId = response.getString("messageId");
                } else if (resultCode != null) {
                    result = resultCode;
                    desc = response.getString("msg");
                }
            }
            // A JSON parse failure skips this call and lands in the catch, which records whatever
            // values were set before the failure.
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }


    @Override
    public String sendSmsXml(String send_url, SendRequest sendRequest, String charset) {
        // "1" is returned when mdn is empty or null; that case sends nothing and records nothing.
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        Map<String, String> param_map = createRequestmap(sendRequest);
        Map<String, String> header = new HashMap<>();
        if ("".equals(mdn) || mdn == null) {
        } else {

            if (param_map != null) {
                // This placeholder is kept if the post throws. It has no "code" field, so
                // processResponse records "1" with "conn:fail".
                String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
                try {
                    String xml = param_map.get("xml");
                    String appid = param.getString("appid");
                    String password = param.getString("password");
                    String date = getCurTimestamp();
                    // Authorization is "Basic " plus the Base64 of "appid:" +
                    // SHA256(SHA256(password) + date). The same date string must also go in the
                    // Date header so the platform can recompute the hash.
                    String token = SHA256Util.getSHA256(password);
                    String base = appid + ":" + SHA256Util.getSHA256(token + date);
                    String Authorization = "Basic " + Base64Encoder.encodeString(base);
                    header.put("Authorization", Authorization);
                    header.put("Date", date);
                    // The userType header is added only when it is configured.
                    String userType = param.getString("userType");
                    if (!StringUtil.isNullOrEmpty(userType)) {
                        header.put("userType", userType);
                    }
                    resp = HttpClientUtil.postXml(send_url, xml, charset, header);
                    long duration = System.currentTimeMillis() - begin;
                    log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map + ",header:" + header + ",resp:" + resp + " (" + duration + "ms)");
                } catch (Exception e) {
                    long duration = System.currentTimeMillis() - begin;
                    log.error("sendurl:" + send_url + ",channelId:" + channelId + ":param:" + param_map + ",header:" + header + ",error:" + e.getMessage() + " (" + duration + "ms)", e);
                }
                try {
                    result = processResponse(sendRequest, resp);
                } catch (Exception e) {
                    long duration = System.currentTimeMillis() - begin;
                    log.error(channelId + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
                }
            } else {
                writerSubmit(sendRequest, "2", "param null", "0", false);
            }

        }
        return result;
    }

    /**
     * 获取GMT格式的时间(星期精确到秒)
     * 格式：Sat, 02 Jan 2021 10:05:01 GMT
     * 语言：英文
     *
     * @return GMT
     */
    public static String getCurTimestamp() {
        String GMT_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
        // 星期固定用英文，GMT时间
        DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(GMT_FORMAT_PATTERN, Locale.US);

        // The current UTC time is formatted with a literal 'GMT' suffix, which is correct because
        // the clock is taken in UTC, not the server's zone.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        return DATE_TIME_FORMATTER.format(now);
    }
}
