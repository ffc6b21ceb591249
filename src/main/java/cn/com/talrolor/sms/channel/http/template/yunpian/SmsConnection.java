/*
 * Sends a template SMS through an HTTP post of key/value parameters and records one submit result
 * for each mobile. sendSms applies speed control and calls sendSmsJson. sendSmsJson builds the
 * parameters with createRequest, posts them, and passes the reply to processResponse. The template
 * id is taken from the message content rather than from config.
 */
package cn.com.talrolor.sms.channel.http.template.yunpian;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The API key is sent as apikey on each request but is removed from the copy that gets logged.
 */
public class SmsConnection extends AbstractBaseConnection{
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		if(speed!=null && speed > 0){
			speedUtil.controlSpeed(speed , param);
		}else{
			speedUtil.getSpeed(param);
		}
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public String sendSmsJson(String send_url , SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String,String> param_map = createRequest(sendRequest);
		//调用发送接口
		if(!"".equals(mdn) && mdn != null && param_map!=null){
			String resp = "1";
			// The logged copy drops apikey so that the key never reaches the log.
			Map<String,String> log_map = new HashMap<String,String>(param_map);
			log_map.remove("apikey");
			try {
				resp = HttpClientUtil.post(send_url, param_map);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName()+":param:"+log_map + 
						",resp:" + resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName()+":param:"+log_map + 
						",resp:" +e.getMessage() + " (" + duration + "ms)" , e);
	        }
			try {
				result = processResponse(sendRequest,resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName()+":param:"+log_map + 
						",processResponse:" +e.getMessage() + " (" + duration + "ms)" , e);
			}
		}
		return result;
	}
	
	/**
	 * Builds the same map as createRequestmap, and this is the map that sendSmsJson posts.
	 */
	public Map<String,String> createRequest(SendRequest sendRequest) {
	
		Map<String,String> param_map = new HashMap<String,String>();
		String mdn = sendRequest.getMdn();
		String content = sendRequest.getContent();
		if(mdn.endsWith(",")){
			mdn = mdn.substring(0, mdn.lastIndexOf(","));
		}
		String uid = param.getString("uid");
		param_map.put("apikey", uid);
		param_map.put("mobile",mdn);
		// tpl_id is everything after the first "】": "【Sign】123" gives "123", and content with no
		// "】" gives indexOf -1 + 1 = 0, so the whole content is sent.
		param_map.put("tpl_id",content.substring(content.indexOf("】")+1,content.length()));
		return param_map;
		
	}

	/**
	 * Produces the same apikey, mobile and tpl_id map as createRequest.
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<String,String>();
		String mdn = sendRequest.getMdn();
		String content = sendRequest.getContent();
		if(mdn.endsWith(",")){
			mdn = mdn.substring(0, mdn.lastIndexOf(","));
		}
		String uid = param.getString("uid");
		param_map.put("apikey", uid);
		param_map.put("mobile",mdn.toString());
		param_map.put("tpl_id",content.substring(content.indexOf("】")+1,content.length()));
		return param_map;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		// Records whether any per-mobile record was written, so that the finally block writes the
		// fallback record only when none was.
		boolean written = false;
		try {
			if (resp != null) {
				JSONObject respJson = JSONObject.parseObject(resp);
				// Only a response with total_count is read. Each data entry with a code is written
				// for its own mobile, with its own sid. A failure stores the platform code itself
				// rather than "1".
				if(respJson.containsKey("total_count")){
					JSONArray dateJson = respJson.getJSONArray("data");
					// result and smsId are overwritten on each entry, so the value returned is the
					// last coded entry's: data with codes "0" then "2" returns "2".
					for (int i = 0; i < dateJson.size(); i++) {
						JSONObject respData = dateJson.getJSONObject(i);
						if(respData.containsKey("code")){
							if("0".equals( respData.getString("code"))){
								result = "0";
								smsId = respData.getString("sid");
							}else{
								result = respData.getString("code");
								// A failed entry gets smsId "0" even if an earlier entry set a
								// real sid.
								smsId = "0";
							}
							writerSubmit(sendRequest,result,desc,smsId,false,respData.getString("mobile"));
							written = true;
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage() , e);
		}
		finally{
			// In finally, so a submit record is written even when parsing throws, unless the data
			// entries were written. desc is always "conn:fail" here.
			if (!written) {
				writerSubmit(sendRequest,result,desc,smsId,false);
			}
		}
		return result;
	}
}
