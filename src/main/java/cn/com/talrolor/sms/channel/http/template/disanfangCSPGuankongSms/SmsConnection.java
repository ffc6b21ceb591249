/*
 * Sends a message through a template-based messaging HTTP API and records each outcome with
 * writerSubmit. sendSms looks up the chatbot entry for the sign found in the content, sets the
 * caller number and applies rate control. It then calls sendSmsXml, which builds the request
 * through createRequestmap, signs it, posts it and passes the reply to processResponse. The two
 * helper threads are created on the first sendSms call, and createRequestmap and containTemplate
 * read them afterwards, so sendSms has to run before either. Content is first compared exactly
 * with the loaded templates and otherwise pattern-matched to pull out variables; having variables
 * selects the dynamic-template path instead of the static one.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPGuankongSms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	
	/**
	 * One rate controller per connection instance, shared by every sendSms call on it.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	/**
	 * Created from the channel id of the first request and then reused by every later request on
	 * this connection.
	 */
	private SMSChannelChatbotThread smsChannelChatbotThread = null;
	
	private TemplateReadThread templateReadThread = null;
	
	@Override
	public String sendSms(SendRequest sendRequest) {
		// "1" is the failure code returned whenever no send completes; processResponse uses "0"
		// for success.
		String result = "1";
		String send_url = "";
		try {
			if(this.templateReadThread == null) {
				log.info(channelId+",disanfangCSPGuankongSms templateReadThreadStart");
				this.templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
			}
			
			if(this.smsChannelChatbotThread == null) {
				this.smsChannelChatbotThread = new SMSChannelChatbotThread(sendRequest.getChannelId());
			}
			
			String sign = ReplaceUtils.getSmsSignStr(sendRequest.getContent());
			// The chatbot entry is keyed by the sign taken from the content; if there is none,
			// status "2" with "chatbot null" is recorded and nothing is sent.
			Map<String,String> chatbot = (Map<String,String>) this.smsChannelChatbotThread.template.get(sign);
			if(chatbot == null) {
				writerSubmit(sendRequest, "2", "chatbot null", "0", false);
				return result;
			}
			
			String chatbotId = chatbot.get("chatbot");
			// The caller number is the chatbot id up to its first "@", so "bot1@host" gives
			// "bot1"; createRequestmap later reads it back.
			sendRequest.setCallMdn(chatbotId.split("@")[0]);
			
			// A positive "speed" parameter is passed to controlSpeed; if it is missing, zero or
			// negative, getSpeed works from the parameters instead.
			Integer speed = this.param.getInteger("speed");
			if(speed == null || speed <= 0) {
				this.speedUtil.getSpeed(this.param);
			}else {
				this.speedUtil.controlSpeed(speed,this.param);
			}
			String resp=	sendSmsXml(sendRequest,"UTF-8");
			return resp;
		}catch (Exception e) {
			log.error("disanfangCSPGuankongSms 发送异常:"+e.getMessage(),e);
			// Any exception before or during sending is recorded as status "1" with "system
			// error", and the method returns "1".
			writerSubmit(sendRequest, "1", "system error", "0", false);
		}
		return result;
	}
	
	/**
	 * Returns a map with token, chatbot, xml and sendUrl, or null when no template matches. If an
	 * exception occurs, it returns whatever keys were filled up to that point.
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		Map<String,String> param_map = new HashMap<String,String>();
		try {
			String srcId  ="";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn =sendRequest.getCallMdn();
			String spId = sendRequest.getSpId();
			
			// CRLF is replaced before the single CR and LF, so "a\r\nb" becomes "a\fb" with one
			// form feed, not two.
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			
			
			// Only one trailing comma is dropped, so "111,222," becomes "111,222".
			if(mdn.endsWith(",")) {
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			
			String prefix =  this.param.getString("prefix");
			// With prefix "106" and a caller number "10612", this gives "12"; it is skipped unless
			// the caller number is longer than the prefix.
			if(prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			
			String sign = ReplaceUtils.getSmsSignStr(content);
			// The sign is taken from the normalized content, and the lookup depends on sendSms
			// having created the chatbot thread.
			Map<String,String> chatbot = (Map<String,String>) this.smsChannelChatbotThread.template.get(sign);
			param_map.put("token", chatbot.get("csptoken"));
			param_map.put("chatbot", chatbot.get("chatbot"));
			
			
			String sendUrl =  this.param.getString("sendurl");
			
			String chatbot_uri = "sip:"+chatbot.get("chatbot");
			
			String templateId = "";
			
			JSONArray temp_param = new JSONArray();
			
			JSONObject send_json = new JSONObject();
			
			long begin = System.currentTimeMillis();
			// An exact match returns an array with the id at index 0; the fallback pattern match
			// returns the pattern text at index 2, which is used to extract the variables.
			String templates[] = containTemplate(content);
			if(templates != null) {
				templateId = templates[0];
				log.info(channelId+",taskId:"+sendRequest.getTaskId()+",mdn:"+sendRequest.getMdn()+",第一个if中的templateId为："+templateId+",t:"+(System.currentTimeMillis()-begin)+"ms");
			}else {
				
				long begin2 = System.currentTimeMillis();
				// 匹配模板
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates = templateStringUtilV2.matcheTemplatePattern(content);
				if (templates == null) {
					log.info(channelId+",taskId:"+sendRequest.getTaskId()+",mdn:"+sendRequest.getMdn()+", template not match!");
					// 模板不存在
					return null;
				}
				log.info(channelId+",taskId:"+sendRequest.getTaskId()+",mdn:"+sendRequest.getMdn()+",进入第二个if"+",t:"+(System.currentTimeMillis()-begin2)+"ms");
				String template_str = templates[2];
				Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
				log.info("su:"+su);
				templateId = templates[0];
				// Variables are read in order as v1..vN for as many entries as the map holds, so
				// {v1:"A", v2:"B"} yields ["A","B"].
				for(int i=0;i<su.size();i++) {
					String v =su.get("v"+(i+1));
					temp_param.add(v);
				}
			}
			
			StringBuilder sbxml = new StringBuilder();
			sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sbxml.append("<msg:outboundMessageRequest xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\">");
			// Each comma-separated number becomes its own destinationAddress with a "tel:+86"
			// prefix.
			String[] mdns = mdn.split(",");
			for(int i=0;i<mdns.length;i++) {
				sbxml.append("<destinationAddress>");
				sbxml.append("tel:+86"+mdns[i]);
				sbxml.append("</destinationAddress>");
			}
			sbxml.append("<contentType>");
			
			send_json.put("templateID", templateId);
			// Any template parameters select the dynamic endpoint and contentType, otherwise the
			// static ones; both paths are base URL plus a suffix ending in
			// "/sip:<chatbot>/requests".
			if(temp_param.size() > 0) {
				send_json.put("templateParam", temp_param);
				sbxml.append("dynamic-template");
				sendUrl = sendUrl+"/messaging/group/dynamicTemplate/outbound/"+chatbot_uri+"/requests";
			}else {
				sbxml.append("static-template");
				sendUrl = sendUrl+"/messaging/group/template/outbound/"+chatbot_uri+"/requests";
			}
			sbxml.append("</contentType>");
			sbxml.append("<contributionID>");
			// A fresh random UUID is used as the contributionID on each request.
			sbxml.append(UUID.randomUUID());
			sbxml.append("</contributionID>");
			sbxml.append("<storeSupported>false</storeSupported>");
			sbxml.append("<bodyText>");
			sbxml.append("<![CDATA[");
			// The same JSON, {"templateID":...} with templateParam added only when variables
			// exist, goes into both bodyText and smsBodyText inside CDATA.
			sbxml.append(send_json.toJSONString());
			sbxml.append("]]>");
			sbxml.append("</bodyText>");
			sbxml.append("<shortMessageSupported>true</shortMessageSupported>");
			sbxml.append("<smsBodyText>");
			sbxml.append("<![CDATA[");
			sbxml.append(send_json.toJSONString());
			sbxml.append("]]>");
			sbxml.append("</smsBodyText>");
			
			sbxml.append("</msg:outboundMessageRequest>");
		
			String xml = sbxml.toString();
			
			param_map.put("xml", xml);
			
			param_map.put("sendUrl", sendUrl);
			
		}catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	/**
	 * Reply code "00000" gives result "0" with messageId as smsId; any other code keeps "1" with
	 * the reply's msg as desc. A null reply keeps "conn:fail" and smsId "0", and a parse failure
	 * still records the current values.
	 */
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		
		String smsId = "0";
		String desc = "conn:fail";
		try{
			if(resp != null){
				JSONObject resp_obj = JSONObject.parseObject(resp);
				String code = resp_obj.getString("code");
				String messageId = resp_obj.getString("messageId");
				if("00000".equals(code)) {
					smsId = messageId;
					result = "0";
				}else {
					result = "1";
					desc = resp_obj.getString("msg");		
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		}catch(Exception e){
			log.error(channelId+",processResponse resp :"+resp+",error!"+e.getMessage(),e);
			writerSubmit(sendRequest, result,desc, smsId, false);
		}
		return result;
	}
	
	/**
	 * createRequestmap runs before mdn is checked; an empty or null mdn returns "1" without
	 * recording anything.
	 */
	public String sendSmsXml(SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String,String> param_map = createRequestmap(sendRequest);
		if(!"".equals(mdn) && mdn != null){
			if(param_map != null){
				// Kept if the post throws; it has no "code" field, so processResponse records it
				// as a failure.
				String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
				String xml = param_map.get("xml");
				
				String sendUrl =param_map.get("sendUrl");
				Map<String,String> header = new HashMap<String,String>();
				// 取出token，避免随请求参数写入日志
				String token=param_map.remove("token");
				String cpsId=this.param.getString("cpsId");
				// One timestamp is used both in the signature and in the Date header, so the two
				// always match.
				String time=getCurTimestamp();
				// The header is "Basic " plus the Base64 of cpsId, ":" and the SHA-256 of token
				// followed by the timestamp.
				String base = cpsId+":"+SHA256Util.getSHA256(token+time);
				String	authorization = "Basic "+Base64.getEncoder().encodeToString(base.getBytes());
				
				try {
					header.put("Authorization",authorization);
					header.put("Date", time);
					resp = HttpClientUtil.postXml(sendUrl, xml, charset, header);
					long duration = System.currentTimeMillis()-begin;
					log.info("sendurl:"+sendUrl+",channelId:"+this.channelId+",param:"+param_map+",cpsId:"+cpsId+",date:"+time+",resp:"+resp+" ("+duration+"ms)");
				}catch (Exception e) {
					long duration = System.currentTimeMillis()-begin;
					log.error("sendurl:"+sendUrl+",channelId:"+this.channelId+",param:"+param_map+",cpsId:"+cpsId+",date:"+time+",resp:"+resp+" ("+duration+"ms)");
				}
				try {
					result = processResponse(sendRequest, resp);
				}catch (Exception e) {
					long duration = System.currentTimeMillis()-begin;
					log.error(this.channelId+":param:"+param_map+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
				}
			}
			else{
				writerSubmit(sendRequest, "2", "param null", "0", false);
			}
		}
		return result;
	}
	
	// 获取当前系统时间
	public static String getCurTimestamp() {
	    // 格式：EEE, dd MMM yyyy HH:mm:ss GMT
	    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	    // Setting the zone to GMT makes "z" print "GMT"; a new SimpleDateFormat is built on each
	    // call because the class is not thread-safe.
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    return sdf.format(new Date());
	}
	
	
	/**
	 * Returns the first entry whose text at index 1 equals the content exactly. An entry that
	 * throws is logged and skipped, and the method returns null for an empty list or when nothing
	 * matches.
	 */
	private  String[] containTemplate(String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					String[] templates = list.get(i);
					String template_str = templates[1];
					if (smsContent != null && smsContent.equals(template_str)) {
						log.info("<"+templates[0]+ "><" + smsContent + ">");
						return templates;
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:"+e);
				}
			}
		}else {
			return null;
		}
		return null;
	}
}
