/*
 * Sends one SMS per request as a JSON POST with a computed Authorization header, picking the
 * template id either by exact match of the whole content or by pattern match with extracted
 * variables. sendSms builds the template reader and matcher once, from the first request's channel
 * id, throttles using the inherited param settings, then calls sendSmsJson. sendSmsJson builds the
 * body through createRequestmapJson, posts it, and passes the response to processResponse, which
 * records the outcome through writerSubmit. The reader and matcher are instance state reused by
 * every later call. containTemplate needs sendSms to have run first so that the reader exists.
 */
package cn.com.talrolor.sms.channel.http.template.heNanDx;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
	/**
	 * Stays null until the first sendSms; from then on it is bound to that first request's channel
	 * id.
	 */
	private TemplateReadThread  templateReadThread = null; 
	private TemplateStringUtilV2  templateStringUtilV2 = null; 
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		// Built only once, so later requests reuse the first request's channel id even if their
		// own differs.
		if(templateReadThread==null) {
			 templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
			 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
		}
		
		// A positive speed throttles through controlSpeed; a null or non-positive one takes the
		// getSpeed path instead.
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
        String send_url = param.getString("sendurl");
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	public JSONObject createRequestmapJson(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";
			String content = sendRequest.getContent();
			
			// CRLF is replaced first so it becomes a single form feed, not two: "a\r\nb" gives
			// "a\fb". Template matching below runs on this normalized text.
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n","\f");
			String mobile = sendRequest.getMdn();
			String receiptNotificationURL = param.getString("receiptNotificationURL");
			String extendedCode = param.getString("extendedCode");
			String callMdn = sendRequest.getCallMdn();
			// Only one trailing comma is removed: "a,," becomes "a,".
			if (mobile.endsWith(",")) {
				mobile = mobile.substring(0, mobile.lastIndexOf(","));
			}
			
            String  prefix = param.getString("prefix");
           // srcId is callMdn minus as many leading characters as the prefix has; the prefix text
           // itself is not compared. For example, prefix "1069" and callMdn "10691234" give srcId
           // "1234".
           if(prefix!=null && !"".equals(prefix) && callMdn.length()>prefix.length())
        	   srcId = callMdn.substring(prefix.length());
            
			
           String [] templates =null;
			// An exact match on the whole content wins, and then no templateParameter is sent.
			templates =containTemplate(content); 
			String templetId = null;
			String vars =""; 
			if(templates !=null){
				  templetId = templates[0];
			} else{
				  // Fallback pattern match: element [0] is the id and [2] the template text, from
				  // which getVarAndVal pulls the values, keyed param0, param1 and so on in order.
				  // With no match either, templetId stays null.
				  templates =  templateStringUtilV2.matcheTemplate(content);
				   if(templates !=null){
					   String template_str = templates[2];
					   ArrayList<String> values =templateStringUtilV2.getVarAndVal(content,template_str);
					    JSONObject json = new JSONObject();
					    templetId =  templates[0];
					   for(int i=0;i<values.size();i++){
						   // This local param hides the inherited param field inside the loop.
						   String param = values.get(i);
						   json.put("param"+i, param);
					   }
					   log.info(json.toString());
					   param_map.put("templateParameter", json);
				   }
				   
			}
			
			param_map.put("templateId",templetId);
			param_map.put("receiptNotificationURL",receiptNotificationURL);
			param_map.put("mobile",mobile);
			// A non-empty extendedCode is sent with srcId appended ("88" + "1234" gives "881234");
			// otherwise the raw callMdn goes under accessnumber.
			if(extendedCode!=null && !"".equals(extendedCode))
				param_map.put("extendedCode",extendedCode+srcId);
			else
				param_map.put("accessnumber",callMdn);
			
		} catch (Exception e) {
			// Any failure returns the map as filled so far, not null.
			log.error("fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		// Seconds since the epoch, used both as the header timestamp and as the start of the
		// signed string.
		long begin2 = begin/1000;
		JSONObject param_map = createRequestmapJson(sendRequest);
		String appsecret1 = param.getString("appsecret1");
		String appid = param.getString("appid");
        Map<String,String> header = new HashMap<>();
        String Authorization = "";
		try {
			// The signature is MD5Util.getMD5 of the seconds followed by appsecret1, taken from
			// index 16 onward. If this throws, Authorization stays "" and is still sent as the
			// header.
			Authorization = "EOPAUTH appid=\""+appid+"\",timestamp=\""+begin2+
					"\",signature=\""+MD5Util.getMD5(begin2+appsecret1).substring(16)+"\"";
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		header.put("Authorization", Authorization);
		// An empty or null mdn skips the POST and processResponse, so "1" is returned and no
		// submit is recorded.
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// If the POST throws, this preset is what gets parsed. It has no "code", so
			// processResponse records result "1" with the null description.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				resp = HttpClientUtil.post(send_url, JSONObject.parseObject(JSON.toJSONString(param_map)), charset,header);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" +
						param_map + ",header:"+JSONObject.toJSONString(header)+",resp:" + resp +
						" (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" +
						param_map + ",header:"+JSONObject.toJSONString(header)+",resp:" + e.getMessage() + 
						" (" + duration + "ms)", e);
			}
			try {
				// A failure inside processResponse is only logged, and result stays "1".
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() +
						":param:" + param_map + ",processResponse:" + e.getMessage() + 
						" (" + duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * Scans the reader's list in order and returns the first entry whose element [1] equals the
	 * content exactly. Entries that throw are logged and skipped. Returns null on a null or empty
	 * list, or when nothing matches.
	 */
	public String[]  containTemplate(String smsContent){
		
		List<String[]> list = templateReadThread.getTemplate();
		if(list!=null && list.size()>0){
			for(int i=0;i<list.size();i++){
				try{
				String[] templates = list.get(i);
				String template_str = templates[1];
				if(smsContent != null && smsContent.equals( template_str)) {
					log.info("<"+template_str+"><"+smsContent+">");
					return  templates; 
				}}catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:"+e);
				}
			}
		} else {
			return null;
		}
		return null;
	}
	
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
     return  null;
	}

	/**
	 * Success only when code is exactly "0000000", and then messageId becomes smsId; otherwise
	 * desc is the response's description. A null resp records nothing. If parsing throws, the
	 * catch records the submit with the values reached so far, by default "1" and "conn:fail".
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if("0000000".equals(res.getString("code"))){
					result = "0";
					smsId = res.getString("messageId");
				}else{
					desc = res.getString("description");
				}
				writerSubmit(sendRequest, result,desc, smsId, false);
			}
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId+"_" + e.getMessage(), e);
		}
		return result;
	}
}
