/*
 * Sends SMS through a JSON HTTP endpoint. sendSms applies the configured speed, creates the two
 * per-channel helpers on first use, then calls sendSmsJson. sendSmsJson builds the body with
 * createRequestJSONAim, posts it and hands the reply to processResponse, which records each submit
 * with writerSubmit. The body builder tries an exact template match, then a pattern match, and
 * maps the matched template to an aim id and content held by channelAimIdThread. Both helpers must
 * exist before the builder runs, so sendSms is the entry point.
 */
package cn.com.talrolor.sms.channel.http.template.dongxin5gSms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.ChannelAimIdThread;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	/**
	 * Fourteen-digit timestamp format; the same string is sent as timestamp and salts the MD5
	 * password.
	 */
	public static FastDateFormat fast=FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public static FastDateFormat fast2=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static FastDateFormat fastd=FastDateFormat.getInstance("yyyy-MM-dd");
	
	/**
	 * Created by the first sendSms call for that request's channel id and reused afterwards;
	 * containTemplate reads its template list.
	 */
	private TemplateReadThread templateReadThread = null;
	
	/**
	 * Holds the aim id and aim content per channel template id, read by createRequestJSONAim.
	 */
	private ChannelAimIdThread channelAimIdThread = null;
	
	private SpeedControlUtil speedUtil =new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {
		
		// A positive speed throttles through controlSpeed; a missing, zero or negative speed goes
		// to getSpeed with the same param.
		Integer speed = param.getInteger("speed");
    	if(speed!=null && speed>0){
    		this.speedUtil.controlSpeed(speed, param);
    	}else{
    		this.speedUtil.getSpeed(param);
    	}
		
    	// Both helpers are bound to the channel id of the first request; later requests reuse them
    	// whatever their channel id.
    	if(templateReadThread == null){
    		templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
    	}
    	if(channelAimIdThread == null){
    		channelAimIdThread = new ChannelAimIdThread(sendRequest.getChannelId());
    	}
		String send_url = param.getString("sendurl");
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,
			String charset) {
		
		// Defaults to failure "1" and is returned as is when the number is empty, with no post and
		// no submit record.
		String result = "1";
		String mdn = sendRequest.getMdn();
    	long begin = System.currentTimeMillis();
    	// The body is built before the number check, so the builder runs even for an empty number.
    	JSONObject param_map = this.createRequestJSONAim(sendRequest);//创建请求参数.
		if(!"".equals(mdn)&& mdn!=null){
        	if(param_map != null){
        		// If the post throws, resp keeps "1" and still goes to processResponse.
        		String resp = "1";
    			try {
    				Map<String, String> headerMap = new HashMap<String, String>();
    				headerMap.put("Content-Type", "application/json;charset=UTF-8");
    				headerMap.put("Accept", "application/json");
    				resp = HttpClientUtil.post(send_url, param_map, charset, false,headerMap);
    				long duration = System.currentTimeMillis()-begin;
    				log.info(channelId+","+Thread.currentThread().getName()+",url:"+send_url+",param:"+param_map+",resp:"+resp+" ("+duration+"ms)");
				} catch (Exception e) {
					long duration = System.currentTimeMillis()-begin;
					log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
				}
        		//4.处理响应.
        		try {
        			result = this.processResponse(sendRequest, resp);
        		} catch (Exception e) {
        			long duration = System.currentTimeMillis()-begin;
        		    log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
        		}
        	}else{
        		// A null body, from no template match or no aim entry, is recorded as a failure
        		// with id "0".
        		writerSubmit(sendRequest, "1","param null","0",false);
        	}
        }
		return result;
	}

	public JSONObject createRequestJSONAim(SendRequest sendRequest) {
		
		// Returns null only when no template matches or no aim entry exists; on any exception the
		// partly filled map is returned instead.
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";
			String content = sendRequest.getContent();
	        String mobile = sendRequest.getMdn();
	        // Only the last trailing comma is dropped, so "a,b," becomes "a,b".
	        if(mobile.endsWith(",")){
	        	mobile = mobile.substring(0, mobile.lastIndexOf(","));
	        }
	        
	        // CRLF is replaced first so it becomes a single form feed; "a\r\nb" gives "a\fb".
	        content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
	        
	        String account = param.getString("account");
			String token = param.getString("token");
			String appId = param.getString("appId");
			String paramUrl = param.getString("paramUrl");
			String t  = fast.format(new Date());	
			
			String[] mobiles=mobile.split(",");
			
			JSONArray phoneList = new JSONArray();
			String paramValue = "";
			
			// An exact match carries no variables, so paramValue stays empty and paramType becomes
			// "0".
			String[] templates = containTemplate(content);
			String templateId =null;
			if(templates!=null){
				templateId = templates[0];
			}else{
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				// Element 0 is the template id and element 2 the pattern string; no match yields a
				// null body.
				templates = templateStringUtilV2.matcheTemplate(content);
				
				if(templates==null){
					return null;
				}
				
				String template_str=templates[2];
				Map<String,String> su = templateStringUtilV2.getVarAndKey(content, template_str);
				
				log.info("su:"+su);
				
				templateId = templates[0];
				// 判断是否有参数.
				if(su!=null && su.size()>0){
					// With paramUrl set, the last variable is copied trimmed into a new slot: from
					// v1 and v2, v3 becomes trimmed v2.
					if(!StringUtil.isNullOrEmpty(paramUrl)){
						int i = su.size();
						int j = i+1;
						String val = su.get("v"+i);
						if(!StringUtil.isNullOrEmpty(val)){
							val=val.trim();
						}
						su.put("v"+j, val);
					}
					
					// Joins v1..vn in key order with ";": v1="a", v2="b" gives "a;b"; an absent
					// key adds "null".
					for(int i =0;i < su.size() ; i++){
						int index = i + 1;
						String value = su.get("v"+index);
						paramValue += value+";";
					}
					
					if(paramValue.endsWith(";")){
						paramValue = paramValue.substring(0, paramValue.lastIndexOf(";"));
					}
				}
			}
			
			//判断是否有参数.
			if(StringUtil.isNullOrEmpty(paramValue)){
				param_map.put("paramType", "0");
				for (String s : mobiles) {
					JSONObject json = new JSONObject();
					json.put("phone", s);
					phoneList.add(json);
				}
			}else{
				param_map.put("paramType", "1");
				for (String s : mobiles) {
					JSONObject json = new JSONObject();
					json.put("phone", s);
					json.put("param", paramValue);
					phoneList.add(json);
				}
			}
			
			// The template id is split on "_": "T1_B2" gives channel template id "T1" and chatbot
			// id "B2".
			String [] tempId_ChatbotId = templateId.split("_");
			String channelTemplateId = tempId_ChatbotId[0];
			String ydChatBotId = tempId_ChatbotId[1];
			// Lowercase MD5 hex of token followed by t; t is sent as timestamp so the server can
			// recompute it.
			String password = DigestUtils.md5Hex(token+t).toLowerCase();
			
			Map<String, String> aimInfo = (Map<String, String>) channelAimIdThread.template.get(channelTemplateId);
			if(aimInfo== null) return null;
			String aimTemplateId = aimInfo.get("aimId");
			String aimContent = aimInfo.get("aimContent");
			
			param_map.put("account", account);
			param_map.put("password", password);
			param_map.put("appId", appId);
			param_map.put("timestamp", t);
			param_map.put("ydChatBotId", ydChatBotId);
			param_map.put("ydTemplateId", channelTemplateId);
			param_map.put("sendType", "SendOrFallAim");
			param_map.put("smsContent", aimContent);
			// A non-numeric aim id throws here, and the caught exception leaves phoneList out of
			// the returned map.
			param_map.put("aimTemplateId", Integer.parseInt(aimTemplateId));
			param_map.put("phoneList", phoneList);
		} catch (Exception e) {
			log.error("fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		
		// Stays "1" unless the reply code is 0; a null reply returns "1" with no submit record.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				// A missing code fails on unboxing and falls to the catch, which records a
				// failure.
				int code=res.getInteger("code");
				smsId=res.getString("msgId");
				if(code==0){
					result="0";
					
					JSONArray phoneList = res.getJSONArray("phoneList");
					// One submit record per phone in the reply's list, all under the batch msgId.
					for(int i = 0; i<phoneList.size(); i++){
						JSONObject phoneInfo = phoneList.getJSONObject(i);
						String phone = phoneInfo.getString("phone");
						String phoneMsgId = phoneInfo.getString("phoneMsgId");
						this.writerSubmit(sendRequest, result, desc, smsId, false, phone);
					}
					
				}else{
					// The failure description prefers text and falls back to message.
					desc=res.getString("text");
					if(StringUtil.isNullOrEmpty(desc)){
						desc=res.getString("message");
					}
					this.writerSubmit(sendRequest, result, desc, smsId, false);
				}
			}
		} catch (Exception e) {
			// Any parse error is recorded as a failure with whatever desc and smsId were set so
			// far.
			this.writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		}
		
		return result;
	}
	
	/**
	 * 遍历模板，查找模板和内容是否匹配
	 * @param smsContent 短信内容
	 * @return 匹配的模板数组，未匹配返回null
	 */
	public String[] containTemplate(String smsContent) {
		// Compares the whole content for equality with element 1 of each entry; a bad entry is
		// logged and skipped, and a null or empty list returns null.
		List<String[]> list =templateReadThread.getTemplate();
		if(list!=null&&list.size()>0){
			for (int i = 0; i < list.size(); i++) {
				try {
					String[] templates = list.get(i);
					String template_str = templates[1];
					if (smsContent != null && smsContent.equals(template_str)) {
						log.info("<"+templates[0]+"><"+smsContent+">");
						return templates;
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:"+e);
				}
			}
		}
		return null;
	}
	
}
