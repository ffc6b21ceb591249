/*
 * Sends SMS through a JSON HTTP gateway in one pass: sendSms applies the speed setting, builds a
 * signed body with createRequestJson, posts it and hands the reply to processResponse, which
 * records the outcome through writerSubmit. Signing values are carried inside the body rather than
 * in the query string.
 */
package cn.com.talrolor.sms.channel.http.template.gaoxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		if(speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
    	}else {
    		speedUtil.getSpeed(param);
    	}
		// Stays "1" when the number is null or empty, and then nothing is posted or recorded.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();	
		JSONObject param_json = createRequestJson(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_json != null) {
			// If the post throws, this placeholder goes to processResponse so the failure is still
			// recorded.
			String resp = "1";
			
			try {
				resp = HttpClientUtil.post(send_url, JSONObject.parseObject(JSON.toJSONString(param_json)), "utf-8", false);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:" + resp
						+ " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
			
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json
						+ ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}
	
	public JSONObject createRequestJson(SendRequest sendRequest)  {
		JSONObject json = new JSONObject();
		try{
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String sign = null;
			String extendNumber = "";
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String mdns[] = mdn.split(",");
			String prefix = param.getString("prefix");
			// The extend number is the caller number minus as many leading characters as the
			// prefix has, e.g. prefix "1069" and callMdn "106912" give "12"; it is only set when
			// the caller number is longer than the prefix.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				extendNumber = callMdn.substring(prefix.length());
			}
			JSONArray vmsParams = new JSONArray();
			// Each number becomes one vmsParams entry with empty vars.
			for (int i = 0; i < mdns.length; i++) {
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("vars", "");
				jsonobject.put("mobile", mdns[i]);
				vmsParams.add(jsonobject);
			}
			String appId = param.getString("appId");
			String appSecret = param.getString("appSecret");
			// The timestamp is in seconds, and the sign is the MD5 of appId, timestamp and
			// appSecret concatenated.
			long timestamp = System.currentTimeMillis() / 1000;
			String timestampStr = Long.toString(timestamp);
			sign = MD5Util.getMD5(appId + timestampStr + appSecret);
			
			// appId is sent as a number, so a non-numeric value throws here, before any field is
			// put, and the body comes back empty.
			json.put("appId", Long.parseLong(appId));
			// The whole message content is sent as the template id.
			json.put("templateId", content);
			json.put("sign", sign);
			json.put("vmsParams", vmsParams);
			json.put("timestamp", timestamp);
			if (extendNumber != null && !"".equals(extendNumber)) {
				json.put("extendNumber", extendNumber);
			}
		}catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return json;
	}
	
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";  // 0 = success, 1 = failure
    	String smsId = "0";
        String desc = "conn:fail";
		try {
			if(resp != null){
				JSONObject res =  JSONObject.parseObject(resp);
				// Code "0" is success with msgId as the message id; otherwise the gateway's
				// message becomes the description.
				if("0".equals(res.getString("code"))){
					result = "0";
					smsId = res.getString("msgId");
				}else {
					desc = res.getString("message");
				}
			}
		   	writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			// Records the submit even when the reply cannot be parsed, keeping the failure
			// defaults.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
		   	log.error(smsId+"_"+e.getMessage(),e);
		}
		return result;
	}

	/**
	 * Returns null; this gateway takes no separate parameter map.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

}
