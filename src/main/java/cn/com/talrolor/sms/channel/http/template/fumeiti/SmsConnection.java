/*
 * Sends an SMS through an HTTP gateway and records the submit outcome. sendSms applies the
 * configured speed setting, then sendSmsJson builds the JSON body with createRequest and the
 * signed query values with createRequestmap, posts them and passes the raw reply to
 * processResponse, which turns it into a success flag and message id and writes a submit record.
 */
package cn.com.talrolor.sms.channel.http.template.fumeiti;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private SpeedControlUtil speedUtil = new SpeedControlUtil(); 
	
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive speed goes to controlSpeed with the parameters; a missing or non-positive one
		// falls back to getSpeed, so one of the two runs before every send.
		if(speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
    	}else {
    		speedUtil.getSpeed(param);
    	}
		
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		// Stays "1" (failure) when the number is null or empty; in that case nothing is posted and
		// no submit record is written.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();	
		JSONObject param_map = createRequest(sendRequest);
		Map<String, String> param_heard = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// If the post throws, resp keeps this placeholder and processResponse still runs, so a
			// failed connection still produces a submit record.
			String resp = "1";
			try {
				// The signing values travel in the query string while the message itself goes in
				// the JSON body.
				send_url = send_url+ "?appid="+param_heard.get("appid")+"&timestamp="+param_heard.get("timestamp")+"&sign="+param_heard.get("sign");
				resp = HttpClientUtil.postFumeiti(send_url, param_map, charset, true);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + resp
						+ " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
			
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map
						+ ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}
	
	public JSONObject createRequest(SendRequest sendRequest)  {
		JSONObject param_map = new JSONObject();
		try {
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			// Strips one trailing comma, e.g. "13800000000,13900000000," becomes
			// "13800000000,13900000000"; the numbers are then sent as one comma-separated string.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			param_map.put("mms_from", prefix);
			// the template id is the text after the closing signature bracket
			param_map.put("mms_id", content.substring(content.indexOf("】")+1,content.length()));
			param_map.put("phones", mdn);
		}  catch (Exception e) {
			log.error("Base64Encoder fail_" + e.getMessage(), e);
		}
		return param_map;
	}
	
	public Map<String,String>createRequestmap(SendRequest sendRequest)  {
		Map<String,String> param_map = new HashMap<>();
		try {
			String appid = param.getString("appid");
			String apikey = param.getString("apikey");
		    // The timestamp is in milliseconds, and the sign is the MD5 of apikey, appid,
		    // timestamp and apikey again concatenated, so it changes on every call.
		    String tm = System.currentTimeMillis()+"";
		    String sign = MD5Util.getMD5(apikey+appid+tm+apikey);
		    param_map.put("appid", appid);
		    param_map.put("timestamp",tm);
		    param_map.put("sign",sign);
		}  catch (Exception e) {
			log.error("Base64Encoder fail_" + e.getMessage(), e);
		}
		return param_map;
	}
	
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";  // 0 = success, 1 = failure
    	String smsId = "0";
        String desc = "conn:fail";
		try {
			if(resp != null){
				JSONObject respJson =  JSONObject.parseObject(resp);
				if(respJson.containsKey("code")){
					// Only the code "T" counts as success, with the message id read from data; any
					// other code becomes the description, and a reply without a code keeps
					// "conn:fail".
					if("T".equals(respJson.getString("code"))){
						result = "0";
						smsId = respJson.getString("data");
					}else {
						desc = respJson.getString("code");
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		   	log.error(smsId+"_"+e.getMessage(),e);
		} finally {
			// Runs in finally so a submit record is written even when the reply is not valid JSON.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}

}
