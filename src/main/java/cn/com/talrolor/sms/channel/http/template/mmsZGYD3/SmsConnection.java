/*
 * Sends MMS messages over HTTP for one channel. sendSms applies the configured rate limit, makes
 * sure GetToken holds a token for this channel and then calls sendSmsJson. sendSmsJson builds a
 * signed body in createRequestJson, posts it with the token as the Authorization header and passes
 * the reply to processResponse, which records the submit result. param and channelId come from the
 * base class and carry the channel's settings.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD3;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD.Md5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	public static FastDateFormat fast=  FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2=  FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd=  FastDateFormat.getInstance("yyyyMMdd");
	
	/**
	 * Each SmsConnection instance paces its own sends.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	/**
	 * Channel ids whose refresh thread has started. The set is static, so at most one GetToken
	 * thread is started here for each channel id.
	 */
	private static final Set<Object> refreshStarted = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());
	
	
	public String sendSms(SendRequest sendRequest) {
		
		
		//读取限速配置
		Integer speed = param.getInteger("speed");
		if(speed!=null && speed.intValue()>0) {
			speedUtil.controlSpeed(speed, param);
		}else {
			speedUtil.getSpeed(param);
		}
		

		
		// With no token yet, logs in synchronously so this send carries one, then starts the
		// 12-hour refresh thread once per channel. Login errors are logged and the send still goes ahead.
		if(null==GetToken.tokens.get(channelId)||"".equals(GetToken.tokens.get(channelId))){
			try {
				String username=param.getString("apiKey");
				String password=param.getString("apiSecrect");
				String send_url=param.getString("sendurl");
				GetToken  getToken=new GetToken(username,password,send_url,channelId);
				// login runs on the caller's thread before start, so the token exists for this
				// send; the same object then becomes the refresh thread, whose run logs in again
				// right away.
				getToken.login();
				synchronized (param) {
					// add returns true only for the first caller per channel, so a second send
					// that gets here does not start another thread.
					if(refreshStarted.add(channelId)){
						getToken.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.info(e.getMessage());
			}
			
		}
		// The send endpoint is the configured sendurl with /api/send/mms appended.
		String send_url=param.getString("sendurl");
		send_url=send_url+"/api/send/mms";
		return sendSmsJson(send_url,sendRequest,"UTF-8");
		
	}
	
	/**
	 * Posts the body with the cached token, which is put into the header as is. If the post
	 * throws, resp stays "1" and still goes to processResponse.
	 */
	@Override
	public String sendSmsJson(String sendurl, SendRequest sendRequest,String charect) {

        JSONObject param_json = createRequestJson(sendRequest);
        String token = GetToken.tokens.get(channelId);
        Map<String,String> header = new HashMap<>();
        header.put("Authorization", token);
        String result = "1";
        String resp = "1";
        long begin = System.currentTimeMillis();
        try {
        	resp = HttpClientUtil.post(sendurl, param_json, "utf-8",header);
             long duration = System.currentTimeMillis() - begin;
        	log.info(channelId+","+Thread.currentThread().getName() + ":sendurl:" + sendurl + "param:" + param_json + ",header" + header + ",resp:" + resp+" ("+duration+"ms)");
        } catch (Exception e) {
        	 long duration = System.currentTimeMillis() - begin;
        	 log.error(channelId+","+Thread.currentThread().getName() + ":sendurl:" + sendurl + "param:" + param_json + ",header" + header + ",resp:" + e.getMessage()+" ("+duration+"ms)",e);
        }
        result = processResponse(sendRequest, resp);
        return result;
	}
	
	/**
	 * Builds a TreeMap of mmsId, mobile, messageId and, when vars is given, variableText, then
	 * signs it and adds sign. Any exception makes the method return null.
	 */
	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
        TreeMap<String,Object>  param_map =  new TreeMap<String, Object>();
		 try {
				String srcId="";
				String mdn=sendRequest.getMdn();
				String content=sendRequest.getContent();
				String callMdn=sendRequest.getCallMdn();
				String channelTemplateId=sendRequest.getChannelTemplateId();
				// One trailing comma is dropped, so "a,b," becomes "a,b".
				if(mdn.endsWith(",")){
					mdn=mdn.substring(0,mdn.lastIndexOf(","));
				}
				String prefix=param.getString("prefix");
				if(prefix!=null&&!"".equals(prefix)&&callMdn.length()>prefix.length()){
					srcId=callMdn.substring(prefix.length());
				}
				
				
				param_map.put("mmsId", channelTemplateId);
				param_map.put("mobile", mdn);
				param_map.put("messageId", SequeuesHandler.nextId());
				List<String> list=Arrays.asList(mdn.split(","));
				
				// vars is a JSON array of objects, and the variables of all objects are joined
				// into one string. An object with n keys adds v1..vn, read by those names, so
				// [{v1:a,v2:b},{v1:c}] gives v1=a,v2=b,v1=c. mdn must list at least as many
				// numbers as vars has entries, or list.get throws and null is returned.
				if(null!=sendRequest.getVars()&&!"".equals(sendRequest.getVars())){
					 StringBuffer buffer = new StringBuffer();
					 JSONArray	vars = JSONArray.parseArray(sendRequest.getVars());
					 String param = null;
					 for(int i=0;i<vars.size();i++){
						JSONObject var=vars.getJSONObject(i);
						JSONObject sender = new JSONObject();
						String phone = list.get(i);
						
						//拼接参数
						int index = 1;
						for(String str : var.keySet()){
							String key="v"+index;
							if(param==null){
								param=key+"="+ var.getString(key);
							}else{
								param +=","+key+"="+ var.getString(key);
							}
							index ++;
						}

					}
					 param_map.put("variableText", param);
				}
				// The signature covers the fields in key order because param_map is a TreeMap;
				// sign is added only after signing.
				String sign=Md5Util.getSign(param_map);
				param_map.put("sign", sign);
			
				// Round-trips through a JSON string to turn the map into a JSONObject.
				JSONObject res = JSONObject.parseObject(JSONObject.toJSONString(param_map));
				return res;
				
			} catch (Exception e) {
				log.error("md5 password fail_"+e.getMessage(),e);
				return null;
			}
	}
	
	/**
	 * Returns "0" with the server's messageId only when code is "0"; otherwise it returns "1" with
	 * the server's msg, or with conn:fail when resp is null. writerSubmit runs once in each path,
	 * even when parsing throws, using the values set before the failure.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {

        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {

            if (resp != null) {
            	JSONObject res = JSONObject.parseObject(resp);
    			if("0".equals(res.getString("code"))){
    				result = "0";
    				smsId= res.getString("messageId");
    			}else{
    				desc=res.getString("msg");
    			}
            }  

            writerSubmit(sendRequest, result, desc, smsId, false);
            


        } catch (Exception e) {
        	writerSubmit(sendRequest, result, desc, smsId, false);
        	e.printStackTrace();
            log.error(smsId+"_"+e.getMessage(),e);
        }

        return result;
	
		
	}
	/**
	 * Always returns null; the request body is built as JSON by createRequestJson.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
	
}
