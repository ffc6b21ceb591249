/*
 * Handles two kinds of channel messages for template filing. When the raw message text contains
 * both "content" and "body", the inner body JSON is a template to submit. Its sign picks a chatbot
 * entry from the per-channel SMSChannelChatbotThread, the text is posted as XML under a signed
 * Authorization header, and the returned templateID is stored with its chatbot under
 * chatbotInfo_<channelId>_<templateID>. Any other message is read as an XML status callback:
 * status "0" looks up that stored chatbot and posts an audit request, while statuses "3" and "4"
 * are written straight to a notification. So a submission must succeed before its audit callback
 * can find its chatbot.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSP;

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

@SuppressWarnings("deprecation")
public class SmsNotifyService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * Formats every notification timestamp written by parseMsg; FastDateFormat is thread-safe, so
	 * one static copy is shared.
	 */
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Created on the first submission message and reused afterwards; its template map, keyed by
	 * sign, supplies chatbot and csptoken.
	 */
	private SMSChannelChatbotThread smsChannelChatbotThread = null;

	@Override
	public void parseMsg(String msg) {

		try {
			logger.info("disanfangCSP msg:"+msg);

			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = null;
			// The test is on the raw text, so any message whose text contains both words anywhere
			// takes the submission path.
			if (msg.contains("content") && msg.contains("body")) {
				report = JSONObject.parseObject(body.getString("body"));
				if(smsChannelChatbotThread == null) {
					smsChannelChatbotThread = new SMSChannelChatbotThread(this.channelId);
				}
				String MsgID = null;
				String contents = report.getString("content");
				String desc = report.getString("desc");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				String name = report.getString("name");
				// Only the first "%#%" segment is the template text. A content with no separator
				// is one segment, and a null content throws and ends in the catch below.
				String[] contentGroup = contents.split("%#%");
				String content = contentGroup[0];
				String sign = ReplaceSignUtil.hasSign(content);
				// Without a sign no chatbot can be chosen, so a failure with MsgID "sign null" is
				// written and no request is sent.
				if (sign == null || StringUtil.isNullOrEmpty(sign)) {//签名无效
					desc="material";
					MsgID = "sign null";
					writerNotifySms("1",desc,MsgID,fast2.format(new Date()),local_template);
					return;
				}
				Map<String, String> chatbot = smsChannelChatbotThread.template.get(sign);//取机器人id
				if (chatbot == null) {//签名无效
					desc="material";
					MsgID = "chatbot null";
					writerNotifySms("1",desc,MsgID,fast2.format(new Date()),local_template);
					return;
				}
				String chatbotId = chatbot.get("chatbot");
				String token = chatbot.get("csptoken");
				String chatbotUri = "sip:" + chatbotId;
				String sendUrl = this.param.getString("sendurl");
				Map<String, String> header = new HashMap<>();
				String cpsId = this.param.getString("cpsId");
				String t = getCurTimestamp();
				// The token itself is never sent. The header carries Base64 of cpsId, a colon and
				// SHA-256 of token followed by t, and the same t goes out as the Date header, so
				// both must come from this one call.
				String base = cpsId + ":" + SHA256Util.getSHA256(token + t);
				String authorization = "Basic " + Base64.getEncoder().encodeToString(base.getBytes());
				header.put("Authorization", authorization);
				header.put("Date", t);
				StringBuilder sbxml = new StringBuilder();
				sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				sbxml.append("<request>");
				//XML注意：内容里面%#%切割有有几个元素就有几个{$n},$n从1开始
				sbxml.append("<contentType>text/plain</contentType>");
				sbxml.append("<bodyText><![CDATA[");
				// The sign is stripped from the text first; any remaining "{$" placeholder then
				// selects the dynamic endpoint.
				content = content.replace(sign,"");
				if (content.contains("{$")) {
					sendUrl = sendUrl + "/dynamic-template/add/" + chatbotUri + "/requests";
					// Each placeholder is rewrapped, e.g. "{$1}" becomes "{{$1,0123,20}}"; every
					// "}" is replaced, so a closing brace elsewhere in the text changes the same
					// way.
					content = content.replace("{$", "{{$");
					content = content.replace("}", ",0123,20}}");
				}else {
					sendUrl = sendUrl + "/static-template/add/" + chatbotUri + "/requests";
				}
				sbxml.append(content);
				sbxml.append("]]></bodyText>");
				sbxml.append("<templateName>");
				sbxml.append(name);
				sbxml.append("</templateName>");
				sbxml.append("</request>");
				String resp = HttpClientUtil.postXml(sendUrl, sbxml.toString(), "utf-8", header);
				logger.info(this.channelId + ",url:" + sendUrl + ",param:" + sbxml.toString() + ",resp:" + resp);
				if (StringUtil.isNullOrEmpty(resp)) {
					desc="material";
					MsgID = "resp null";
					writerNotifySms("1",desc,MsgID,fast2.format(new Date()),local_template);
					return;
				}
				JSONObject res = JSONObject.parseObject(resp);
				desc = "material";
				String result = "1";
				// Only code "00000" counts as success. The chatbot map is then kept for seven days
				// (604800 s), so the later status callback for this templateID can sign its audit
				// request. On failure, MsgID carries the reply's msg.
				if ("00000".equals(res.getString("code"))) {
					MsgID = res.getString("templateID");
					result = "0";
					String key = "chatbotInfo_" + this.channelId + "_" + MsgID;
					JedisUtil.set(key, JSONObject.toJSONString(chatbot));
					JedisUtil.expire(key, 604800);
					logger.info("topic:"+key);
				} else {
					desc = "material";
					MsgID = res.getString("msg");
				}
				writerNotifySms(result,desc,MsgID,fast2.format(new Date()),local_template);
			}else {
				String report2 = body.getString("body");
				if (StringUtil.isNullOrEmpty(report2)) {
					return;
				}
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(report2));
		        Element root = document.getRootElement();
		        // A missing templateID, status or descriprion element throws here, and the
		        // callback is only logged.
		        String templateId = root.element("templateID").getTextTrim();
		        String status = root.element("status").getTextTrim();
		        String descriprion = root.element("descriprion").getTextTrim();
		        // Status "0" triggers an audit request, "3" writes result "2", and "4" writes
		        // result "0" with the callback's text; any other status writes nothing.
		        if ("0".equals(status)) {
		        	String key = "chatbotInfo_" + this.channelId + "_" + templateId;
		        	String chatbotStr = JedisUtil.get(key);
		        	// Nothing is stored if the submission never succeeded, and the entry is gone
		        	// after its seven-day expiry; either way the callback is dropped with only a
		        	// log line.
		        	if(StringUtil.isNullOrEmpty(chatbotStr) || "null".equals(chatbotStr)) {
		        		logger.info("get topic:"+key+",data null!");
		        		return;
		        	}
		        	logger.info("get topic:"+key);
		        	JSONObject chatbotObj = JSONObject.parseObject(chatbotStr);
		        	String chatbotId = chatbotObj.getString("chatbot");
		        	String token = chatbotObj.getString("csptoken");
		        	String chatbotUri = "sip:" + chatbotId;
		        	// Unlike submission, the audit request goes to a fixed host, not the
		        	// configured sendurl.
		        	String sendUrl = "https://api.5gcsp.mas.10086.cn/ocsp/developer/template/audit/" + chatbotUri + "/requests";
					Map<String, String> header = new HashMap<>();
					String cpsId = this.param.getString("cpsId");
					String t = getCurTimestamp();
					String base = cpsId + ":" + SHA256Util.getSHA256(token + t);
					String authorization = "Basic " + Base64.getEncoder().encodeToString(base.getBytes());
					header.put("Authorization", authorization);
					header.put("Date", t);
					StringBuilder sbxml = new StringBuilder();
					sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					sbxml.append("<request>");
					sbxml.append("<templateID>");
					sbxml.append(templateId);
					sbxml.append("</templateID>");
					sbxml.append("</request>");
					String resp = HttpClientUtil.postXml(sendUrl, sbxml.toString(), "utf-8", header);
					logger.info(this.channelId + ",url:" + sendUrl + ",param:" + sbxml.toString() + ",resp:" + resp);
					if (StringUtil.isNullOrEmpty(resp)) {
						writerNotifySms("0","audit resp null",templateId,fast2.format(new Date()));
						return;
					}
					JSONObject res = JSONObject.parseObject(resp);
					// A "00000" reply writes nothing; an empty or other reply writes result "0"
					// with the failure text as description.
					if("00000".equals(res.getString("code"))){
						return;
					}
					writerNotifySms("0",res.getString("msg"),templateId,fast2.format(new Date()));
		        } else if ("3".equals(status)) {
		        	writerNotifySms("2",descriprion,templateId,fast2.format(new Date()));
		        } else if ("4".equals(status)) {//报备成功
		        	writerNotifySms("0",descriprion,templateId,fast2.format(new Date()));
		        }
			}
		}catch (Exception e) {
			// Any exception, from parsing, a missing field or the HTTP call, is logged with the
			// raw message and swallowed, so no notification is written for it.
			logger.error(msg+"_"+e.getMessage(),e);
		}
	
	}

	/**
	 * Formats the UTC clock with English day and month names (Locale.US), e.g. "Mon, 05 Jan ...
	 * GMT". This string is both the Date header and part of the signed value.
	 */
	public static String getCurTimestamp(){
		final String GMT_FORMAT_PATTERN =  "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    	final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(GMT_FORMAT_PATTERN, Locale.US);
        // The clock is read at UTC, which makes the literal 'GMT' in the pattern true; Locale.US
        // keeps names such as "Mon" and "Jan" independent of the server locale.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        return  DATE_TIME_FORMATTER.format(now);
	}

}
