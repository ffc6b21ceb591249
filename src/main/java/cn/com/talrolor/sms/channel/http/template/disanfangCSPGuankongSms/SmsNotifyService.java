/*
 * Handles two kinds of incoming notification, both JSON with the payload in "body". Raw text
 * containing both "content" and "body" is a template registration: the sign is removed, the
 * template is posted to the static or dynamic add endpoint, and on success the chatbot entry is
 * cached in Redis under "chatbotInfo_<channel>_<templateID>". Any other message carries an XML
 * audit status; status "0" sends an audit request using that cached entry, so registration must
 * have run first for the same template. Both paths sign requests as sending does and record their
 * results with writerNotifySms.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPGuankongSms;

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
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    
	/**
	 * Created on the first registration message using channelId, then reused.
	 */
	private SMSChannelChatbotThread smsChannelChatbotThread = null;
    
    public void parseMsg(String msg) {
        try {
            logger.info("disanfangCSPGuankongSms msg:" + msg);
            JSONObject body = JSONObject.parseObject(msg);
            // This is a substring test on the whole raw message, not a check of its fields.
            if(msg.contains("content") && msg.contains("body")) {
            	// 模板同步消息：body 为 JSON，含 content、spid、desc、local_template、name
            	
            	JSONObject report = JSONObject.parseObject(body.getString("body"));
            	
            	if(smsChannelChatbotThread == null) {
            		this.smsChannelChatbotThread = new SMSChannelChatbotThread(channelId);
            	}
            	String contents = report.getString("content");
            	report.getString("desc");
            	String spid = report.getString("spid");
            	String local_template = report.getString("local_template");
            	String name = report.getString("name");
            	// Only the part before the first "%#%" is used, so "A%#%B" gives "A".
            	String contentGroup[] = contents.split("%#%");
            	String content = contentGroup[0];
            	String sign = ReplaceSignUtil.hasSign(content);
            	// Content without a sign is recorded as a failed "sign null" registration against
            	// local_template.
            	if(StringUtil.isNullOrEmpty(sign)) {
            		writerNotifySms("1", "material", "sign null", fast2.format(new Date()), local_template);
            		return ;
            	}
            	
				Map<String,String> chatbot = (Map<String,String>) this.smsChannelChatbotThread.template.get(sign);
				if(chatbot == null) {
					writerNotifySms("1", "material", "chatbot null", fast2.format(new Date()), local_template);
					return ;
				}
				
				String chatbotId = chatbot.get("chatbot");
				String token = chatbot.get("csptoken");
				String chatbot_uri ="sip:"+chatbotId;
				String sendUrl = this.param.getString("sendurl");
				Map<String,String> header = new HashMap<String,String>();
				String cpsId=this.param.getString("cpsId");
				String t=getCurTimestamp();
				String base = cpsId+":"+SHA256Util.getSHA256(token+t);
				
				String	authorization = "Basic "+Base64.getEncoder().encodeToString(base.getBytes());
				header.put("Authorization", authorization);
				header.put("Date", t);
				
				StringBuilder sbxml = new StringBuilder();
				sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				sbxml.append("<request>");
				sbxml.append("<contentType>text/plain</contentType>");
				sbxml.append("<bodyText><![CDATA[");
				
				// The sign text is removed from the content before upload, so only the template
				// body is registered.
				content = content.replace(sign, "");
				// Each "{$" becomes "{{$" and every "}" becomes ",0123,20}}", so "{$x}" is sent as
				// "{{$x,0123,20}}".
				if(content.contains("{$")) {
					sendUrl =  sendUrl +"/dynamic-template/add/"+chatbot_uri+"/requests";
					content = content.replace("{$", "{{$");
					content = content.replace("}", ",0123,20}}");
				}else {
					sendUrl =  sendUrl +"/static-template/add/"+chatbot_uri+"/requests";
				}
				sbxml.append(content);
				sbxml.append("]]></bodyText>");
				sbxml.append("<templateName>");
				sbxml.append(name);
				sbxml.append("</templateName>");
				sbxml.append("</request>");
				String resp = HttpClientUtil.postXml(sendUrl,sbxml.toString(), "utf-8",header);
				logger.info(channelId+",url:"+sendUrl+",param:"+sbxml.toString()+",date："+t+",resp:"+resp);
				if (StringUtil.isNullOrEmpty(resp)) {
                    writerNotifySms("1", "material", "resp null", fast2.format(new Date()), local_template);
                    return ;
                }
				JSONObject res = JSONObject.parseObject(resp);
				String desc = "material";
				String result = "1";
				String MsgID;
				// On code "00000", the returned templateID is recorded as MsgID and used as the
				// cache key suffix.
				if("00000".equals(res.getString("code"))){
					MsgID = res.getString("templateID");
					result = "0";
					String key = "chatbotInfo_"+channelId+"_"+MsgID;
					JedisUtil.set(key, JSONObject.toJSONString(chatbot));
					// 604800 seconds is seven days, after which an audit status for this template
					// can no longer find its chatbot.
					JedisUtil.expire(key, 604800);
					logger.info("set topic:"+key+",chatbot:"+chatbotId);
					
					// When channel_key is set, a second copy is stored under that key so either id
					// finds the entry.
					String channelKey = param.getString("channel_key");
					if(!StringUtil.isNullOrEmpty(channelKey)) {
						String key2 = "chatbotInfo_"+channelKey+"_"+MsgID;
						JedisUtil.set(key2, JSONObject.toJSONString(chatbot));
						JedisUtil.expire(key2, 604800);
						logger.info("set topic:"+key2+",chatbot:"+chatbotId);
					}
				}else {
					// On failure, the reply's msg is recorded in the MsgID position.
					MsgID = res.getString("msg");
				}
				writerNotifySms(result, desc, MsgID, fast2.format(new Date()), local_template);
				return ;
            }

            // Anything that is not a registration is read as an XML audit notification.
            String report = body.getString("body");
            if (StringUtil.isNullOrEmpty(report)) {
                return ;
            }
            // 禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(report));
            Element root = document.getRootElement();
            String templateId = root.element("templateID").getTextTrim();
            String status = root.element("status").getTextTrim();

            String descriprion = root.element("descriprion").getTextTrim();
            // Status "3" is recorded as "2" and "4" as "0"; other non-zero statuses are dropped,
            // and only "0" goes on to the audit request.
            if (!"0".equals(status)){
                if ("3".equals(status)) {
                    writerNotifySms("2", descriprion, templateId, fast2.format(new Date()));
                }else if("4".equals(status)){
                    writerNotifySms("0", descriprion, templateId, fast2.format(new Date()));
                }
                return ;
            }
            String key = "chatbotInfo_"+channelId+"_"+templateId;
        	// If no cached entry exists, or it is the text "null", the method stops without
        	// recording anything.
        	String chatbotStr = JedisUtil.get(key);
        	if(StringUtil.isNullOrEmpty(chatbotStr) || "null".equals(chatbotStr)) {
        		logger.info("get topic:"+key+",data null!");
        		return ;
        	}
        	JSONObject chatbot = JSONObject.parseObject(chatbotStr);
        	String chatbotId = chatbot.getString("chatbot");
        	logger.info("get topic:"+key+",chatbot:"+chatbotId);
        	String token = chatbot.getString("csptoken");
        	String chatbot_uri ="sip:"+chatbotId;
			String sendUrl = this.param.getString("sendurl");
			sendUrl = sendUrl+"/template/audit/"+chatbot_uri+"/requests";
			Map<String,String> header = new HashMap<String,String>();
			String cpsId=this.param.getString("cpsId");
			String t=getCurTimestamp();
			String base = cpsId+":"+SHA256Util.getSHA256(token+t);
			String	authorization = "Basic "+Base64.getEncoder().encodeToString(base.getBytes());
			header.put("Authorization", authorization);
			header.put("Date", t);
			
			StringBuilder sbxml = new StringBuilder();
			sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sbxml.append("<request>");
			sbxml.append("<templateID>");
			sbxml.append(templateId);
			sbxml.append("</templateID>");
			sbxml.append("</request>");
			String resp = HttpClientUtil.postXml(sendUrl,sbxml.toString(), "utf-8",header);
			logger.info(channelId+",url:"+sendUrl+",param:"+sbxml.toString()+",date："+t+",resp:"+resp);
			// An empty reply is recorded with "audit resp null"; code "00000" records nothing, and
			// any other code records the reply's msg.
			if (StringUtil.isNullOrEmpty(resp)) {
                writerNotifySms("0", "audit resp null", templateId, fast2.format(new Date()));
                return ;
            }
			JSONObject res = JSONObject.parseObject(resp);
			if("00000".equals(res.getString("code"))){
                return ;
            }else{
            	writerNotifySms("0", res.getString("msg"), templateId, fast2.format(new Date()));
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
    
    // 获取当前系统时间
    public static String getCurTimestamp() {
        // 格式：EEE, dd MMM yyyy HH:mm:ss GMT
        String GMT_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
        // LocalDateTime has no zone, so the time is taken at UTC and "GMT" is written as a
        // literal; Locale.US keeps day and month names in English.
        DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(GMT_FORMAT_PATTERN, Locale.US);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        return DATE_TIME_FORMATTER.format(now);
    }
}
