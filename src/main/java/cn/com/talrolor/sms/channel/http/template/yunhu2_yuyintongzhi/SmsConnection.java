/*
 * Sends a voice notification to a templated JSON endpoint and records the submit outcome. sendSms
 * reads channel settings from param, stores the current time in the timestamp field, signs
 * appId+token+timestamp with MD5 into the URL path, applies speed control, then hands off to
 * sendSmsJson. sendSmsJson builds the body with createRequestJSON, posts it with an Authorization
 * header built from appId and the same timestamp, and passes the reply to processResponse, which
 * writes the submit record. sendSms must run before sendSmsJson, because the signature and the
 * header both rely on the timestamp set there.
 */
package cn.com.talrolor.sms.channel.http.template.yunhu2_yuyintongzhi;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	/**
	 * Created lazily on the first sendSms call for the request's channel, then reused and handed
	 * to every TemplateStringUtilV2 built in createRequestJSON.
	 */
	private TemplateReadThread templateReadThread = null;
	/**
	 * Set in sendSms and read again in sendSmsJson, so the URL signature and the Authorization
	 * header carry the same value.
	 */
	private Long timestamp ;
	
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		String appId = param.getString("appId");
		String token = param.getString("token");
		timestamp = System.currentTimeMillis();
		// md5Hex gives lowercase hex; for appId "a", token "t" and timestamp T it hashes the
		// string "atT".
		String sig = DigestUtils.md5Hex(appId+token+timestamp);
		// The path becomes sendurl + "/voice/1.0.0/notify/" + appId + "/" + sig.
		send_url = send_url + "/voice/1.0.0/notify/"+appId+"/"+sig;
		if(templateReadThread == null){
			log.info("templateReadThreadStart");
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		
		Integer speed = param.getInteger("speed");
		// A positive configured speed throttles through controlSpeed; a missing, zero or negative
		// speed goes through getSpeed instead.
		if(speed!=null && speed > 0){
			speedUtil.controlSpeed(speed , param);
		}else{
			speedUtil.getSpeed(param);
		}
		
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

    public Map<String, String> createRequestmap(SendRequest sendRequest){
		
		return null;
		
	}
    
    /**
     * Returns a JSON object even when a step throws: the exception is logged and the fields filled
     * so far are kept.
     */
    public JSONObject createRequestJSON(SendRequest sendRequest){
    	log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		JSONObject param_map = new JSONObject();
		
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			// Only one trailing comma is removed, so "123," becomes "123" and "123,," becomes
			// "123,".
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if(prefix!=null && !"".equals(prefix) && callMdn.length()>prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
			// On a match, index 0 holds the template id and index 2 the template text; null means
			// no template matched.
			String[] templates = templateStringUtilV2.matcheTemplate(content);
			log.info("templates:"+JSONArray.toJSONString(templates));
			JSONObject templateParam = new JSONObject();
			String templateId = null;
			if(templates!=null){
				String template_str = templates[2];
				// The variable name/value pairs taken from content are copied one by one into
				// templateArgs.
				Map<String,String> su = templateStringUtilV2.getVarAndKey(content,template_str);
				log.info("su:"+su);
				templateId = templates[0];
				if(su!=null && su.size()>0){
					for(Iterator<String> it = su.keySet().iterator();it.hasNext();){
						String key = it.next();
						String value = su.get(key);
						templateParam.put(key, value);
					}
				}
			}
			// With no matched template, templateID is put as null and templateArgs stays empty.
			param_map.put("templateID", templateId);
			param_map.put("templateArgs", templateParam);
			param_map.put("calleeNumber", mdn);
			String callbackUrl = param.getString("callbackUrl");
			// callbackUrl is added only when the channel config has a non-empty value.
			if(!StringUtil.isNullOrEmpty(callbackUrl)){
				param_map.put("callbackUrl", callbackUrl);
			}
			
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(), e);
		}
		
		return param_map;
		
	}

	@Override
	public String sendSmsJson(String send_url , SendRequest sendRequest, String charset) {
		// "1" is returned untouched when mdn is null or empty, and in that case nothing is posted
		// or written.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		JSONObject param_map = createRequestJSON(sendRequest);
		//调用发送接口
		
		if(!"".equals(mdn) && mdn != null && param_map!=null){
			// If the post throws, resp stays "1" and processResponse still runs on it; it writes a
			// submit record whether parsing succeeds or fails.
			String resp = "1";
			try {
				String appId = param.getString("appId");
				// Encodes "appId:timestamp" using the timestamp that sendSms put into the URL
				// signature.
				String Authorization = Base64(appId + ":" + timestamp);
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", Authorization);
				headerMap.put("Content-Type", "application/json");
				headerMap.put("Accept", "application/json");

				log.info(channelId + "," + Thread.currentThread().getName()+":param:"+param_map + 
						"sendUrl:" + send_url);
				resp = HttpClientUtil.post(send_url, param_map , charset , false , headerMap);
				
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName()+":resp:"+resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName()+":param:"+param_map + 
						",resp:" +e.getMessage() + " (" + duration + "ms)" , e);
	        }
			
			try {
				result = processResponse(sendRequest,resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName()+":param:"+param_map + 
						",processResponse:" +e.getMessage() + " (" + duration + "ms)" , e);
			}
		}
		
		return result;
	}

	/**
	 * Returns "0" only when the reply's result field is "000000"; for any other reply it returns
	 * "1", with desc taken from message.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result ="1";
		String msgId = "0";
		String desc = "conn:fail";
		try{
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// callId is kept as msgId even when the call fails, so the failure record still
				// carries the platform id.
				msgId = res.getString("callId");
				if ("000000".equals(res.getString("result"))) {
					result = "0";
				}else{
					desc = res.getString("message");
				}
			}
			writerSubmit(sendRequest,result,desc,msgId,true);
		}catch (Exception e) {
			// Writes with whatever result, desc and msgId were set before the exception, so a bad
			// reply still leaves a record.
			writerSubmit(sendRequest,result,desc,msgId,true);
			e.printStackTrace();
			log.error(msgId + "_" + e.getMessage() , e);
		}
		return result;
	}
	/**
	 * Encodes the UTF-8 bytes with standard Base64; for example "a:1" gives "YTox".
	 */
	public String Base64(String st){
	    String base = "";
	    try {
	    	base = Base64.getEncoder().encodeToString( st.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;
	}

	/**
	 * Shows replace against replaceFirst: "【A】x【B】" prints "A|xB|" and then "A|x【B】".
	 */
	public static void main(String[] args) {
		String content = "【示例平台】尊敬的示例客户，您领取的专属权益【示例平台30天免息券】已到账，请前往示例营业厅APP-示例信用分-借现金查看使用。回TD退订 ";
		System.out.println(content.replace("】","|").replace("【",""));
		System.out.println(content.replaceFirst("】","|").replaceFirst("【",""));
	}
}
