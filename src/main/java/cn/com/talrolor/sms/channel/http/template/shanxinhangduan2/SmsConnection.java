/*
 * Sends one SMS per request as a JSON POST and records the outcome of each submission. sendSms
 * applies the configured speed setting and starts the template reader on first use, then hands off
 * to sendSmsJson. sendSmsJson builds the body with createRequestJson, posts it to the "sendurl"
 * parameter and passes the reply to processResponse. createRequestJson maps the text to a template
 * name plus variable values, either by exact match through containTemplate or by pattern match
 * through TemplateStringUtilV2. The billingId set as the message id is read back by
 * processResponse as the id of a successful submission.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinhangduan2;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
	private TemplateReadThread templateReadThread = null;
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	@Override
	public String sendSms(SendRequest sendRequest) {
		// A positive "speed" parameter selects controlSpeed; a missing, zero or negative one falls
		// back to getSpeed.
		Integer speed = param.getInteger("speed");
		if(speed!=null && speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		// The reader is created once, from the first request's channel id; containTemplate
		// dereferences it, so requests must pass through sendSms before createRequestJson runs.
		if(templateReadThread == null){
			log.info("templateReadThreadStart");
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		String send_url = param.getString("sendurl");
		return this.sendSmsJson(send_url,sendRequest,"UTF-8");
	}

	 
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		// Requests for this channel are built as JSON by createRequestJson.
		return null;
	}

	
	@Override
	public JSONObject createRequestJson(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try{
        	String content = sendRequest.getContent();
			// Each line break style, CRLF, CR or LF, becomes a single form feed, so "a\r\nb" turns
			// into "a\fb".
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
        	// Day precision in yyyy-MM-dd form, so the token for a given pair of numbers stays the
        	// same for the whole day.
        	String Date1 = fastd.format(new Date());
			String srcId="";
			String callOutNumber = sendRequest.getMdn();
			// Only one trailing comma is dropped: "13800000000," becomes "13800000000".
			if(callOutNumber.endsWith(",")){
				callOutNumber = callOutNumber.substring(0, callOutNumber.lastIndexOf(","));
			}
			String Key = param.getString("key");
			String sequenceId = sendRequest.getTaskId();
			// The billing id ends with the called number, which SmsRPTService later takes back
			// from its last 11 characters.
			String billingId = Key+sequenceId+callOutNumber;
			String shortSms = param.getString("shortSms");
			// Any value other than "1", null included, is sent as "0".
			if(!"1".equals(shortSms)){
				shortSms = "0";
			}
			String callInNumber = sendRequest.getCallMdn();
			String prefix = param.getString("prefix");
			// token: upper-case MD5 of callInNumber + callOutNumber + current date
			String token = MD5Util.getMD5((callInNumber+callOutNumber+Date1)).toUpperCase();
			JSONArray params = new JSONArray();
			// An exact match with a stored template body sends that template's name with no
			// variable values.
			String[] templates = this.containTemplate(content);
			String newContent = content;
			if(templates!=null){
				newContent = templates[0];
			}else{
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				// When matching succeeds, the template name is element 0 and element 2 is passed
				// to getVarAndValMap to pull out variable values, which are added to params in the
				// returned map's iteration order.
				templates = templateStringUtilV2.matcheTemplate(content);
				if(templates!=null){
					String template_str = templates[2];
					Map<String, String> su = templateStringUtilV2.getVarAndValMap(content, template_str);
					newContent = templates[0];
					if(su!=null &&su.size()>0){
						Iterator<String> it= su.keySet().iterator();
				        while (it.hasNext()) {
				            String key= it.next();
				            String value=su.get(key);
				            params.add(value);
				        }
					}
				}
				
			}
			log.info("sequenceId:"+sequenceId+",mdn:"+callOutNumber+",Date:"+Date1+",billingId:"+billingId+",shortSms"+shortSms+",token"+token+"templateName:"+newContent);
			
			if(prefix!=null && !"".equals(prefix) && callInNumber.length()>prefix.length()){
				srcId = callInNumber.substring(prefix.length());
			}
			// processResponse reads this id back as the message id of a successful send.
			sendRequest.setMsgId(billingId);
			param_map.put("billingId", billingId);
			param_map.put("shortSms", shortSms);
			param_map.put("callOutNumber", callOutNumber);			
			param_map.put("callInNumber", callInNumber);
			param_map.put("templateName", newContent);
			param_map.put("params", params);
			param_map.put("token", token);
		}catch(Exception e){
			log.error("fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	/**
	 * Returns the first stored template row whose element 1 equals the content exactly; a row that
	 * throws is logged and skipped, and null means no rows or no match.
	 */
	public String[] containTemplate(String smsContent){
		List<String[]> list = templateReadThread.getTemplate();
		if(list!=null && list.size()>0){
			for(int i=0;i<list.size();i++){
				try{
					String[] templates = list.get(i);
					String template_str = templates[1];
					if(smsContent != null && smsContent.equals(template_str)){
						return templates;
					}
				}catch(Exception e){
					e.printStackTrace();
					log.error("audit template:"+e);
				}
			}
		}else{
			return null;
		}
		return null;
	}
	 
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// Failure is the default: only rcode "200" gives result "0" and the billing id, so
		// {"rcode":"200","msg":"ok"} records "0", "ok" and the billing id.
		String result = "1";
		String msgId = "0";
		String desc = "conn:fail";
        try{        		
			if(resp != null){
				JSONObject res = JSONObject.parseObject(resp);
				if("200".equals(res.getString("rcode"))){
					result = "0";
					msgId = sendRequest.getMsgId();
				}
				desc = res.getString("msg");
			}
			log.info("writerSubmit：result="+result+" desc="+desc+" smsId="+msgId);
			writerSubmit(sendRequest, result, desc, msgId,false);
		}catch(Exception e){
			// The submission is recorded even when parsing the reply fails, using whatever values
			// were set by then.
			log.info("writerSubmit：result="+result+" desc="+desc+" smsId="+msgId);
			writerSubmit(sendRequest, result, desc, msgId,false);
			e.printStackTrace();
			log.error(msgId+"_"+e.getMessage(),e); 
		}
		return result;
	}
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,
			String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
        long begin=System.currentTimeMillis();
        JSONObject param_map = this.createRequestJson(sendRequest);
		String resp = "";
		Map<String,String> retMap = new HashMap<>();
        // createRequestJson never returns null, so only an empty or null mdn skips sending, and
        // the result stays "1".
        if(!"".equals(mdn) && mdn != null && param_map != null){
        	// If the POST throws, this placeholder remains; it has no "rcode", so processResponse
        	// records a failure.
        	resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";   
        	try {
        		resp = HttpClientUtil.post(send_url, param_map, "utf-8");
    			long duration=System.currentTimeMillis()-begin;
    			log.info(channelId + "," + Thread.currentThread().getName() + ":param:"+param_map+",resp:"+resp +" ("+duration+"ms)");
    		}catch(Exception e) {
    			long duration=System.currentTimeMillis()-begin;
    			log.error(channelId + "," + Thread.currentThread().getName() + ":param:"+param_map+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
    		}
        	try{
        		result = this.processResponse(sendRequest, resp);
        	}catch(Exception e){
        		long duration=System.currentTimeMillis()-begin;
    			log.error(channelId + "," + Thread.currentThread().getName() + ":param:"+param_map+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
        	}
        }
		return result;
	}

	
}
