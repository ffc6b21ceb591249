/*
 * Sends SMS through an HTTP channel and reads its answers. sendSms throttles with SpeedControlUtil
 * using the configured "speed", then hands the configured "sendurl" to the base class send with
 * UTF-8. createRequestmap turns a SendRequest into form fields: a signature, a message body and
 * recipients. processResponse parses the JSON reply and records one submit result per returned
 * message through writerSubmit, or one failure record otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.unisms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);	
	public static FastDateFormat fast =  FastDateFormat.getInstance("yyyyMMddHHmmss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();



	/**
	 * A positive "speed" goes to controlSpeed; a missing, zero or negative value only calls
	 * getSpeed. The send runs in either case.
	 */
	public String sendSms(SendRequest sendRequest) {

		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		if(speed != null && speed>0){
			speedUtil.controlSpeed(speed,param);
		} else {
			speedUtil.getSpeed(param);
		}
		return super.sendSms(send_url, sendRequest,"utf-8");

	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<String ,String>();
		try{
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
			// 获取自定义拓展号码
			String prefix =  param.getString("prefix");
			// The part of the calling number after the prefix becomes the extension, e.g. prefix
			// "1069" and callMdn "106912" give "12". A null callMdn with a prefix set throws here,
			// and the catch returns an empty map.
			if(prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()){
					srcId = callMdn.substring(prefix.length());
			}
			// Drops one trailing comma, e.g. "a,b," becomes "a,b".
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			param.getString("accessKeyId");
			// Content must look like "【Sign】Hello", which gives signature "Sign" and content
			// "Hello". Without 】, substring(1,-1) throws, and the catch returns the map without
			// these keys.
			param_map.put("signature",content.substring(1,content.indexOf("】")));
			param_map.put("content",content.substring(content.indexOf("】")+1,content.length()));
			// Several numbers are sent as a JSON array string such as ["a","b"]; a single number
			// is sent as plain text.
			if(mdn.contains(",")){
				param_map.put("to", JSONArray.toJSONString(mdn.split(",")));
			}else {
				param_map.put("to", mdn);
			}
		}catch (Exception e) {
			// Any failure above leaves only the keys put before it.
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	/**
	 * Defaults to result "1". A null reply or one without "code" writes nothing and returns "1".
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";	
		String smsId = "0";	
		String desc = "connection:fail";
		try{
			 if(resp != null){
				//校验返回结果
				JSONObject json = JSONObject.parseObject(resp);
				if (json.containsKey("code")) {
					if("0".equals(json.getString("code"))){
						JSONObject data = json.getJSONObject("data");
						JSONArray messages=data.getJSONArray("messages");
						// Each entry is recorded on its own with its id. The returned result is
						// the one from the last entry.
						for (int i = 0, l = messages.size(); i < l; i++) {
							JSONObject msg = messages.getJSONObject(i);
							String status = msg.getString("status");
							// "+8613800000000" becomes "13800000000" so the recorded number
							// matches the local form.
							String mdn = msg.getString("to").replace("+86","");
							smsId=msg.getString("id");
							if("sent".equals(status)){
								result = "0";
							}else {
								result = "1";
							}
							writerSubmit(sendRequest, result, desc, smsId, false,mdn);
						}
					} else {
						// On a non-zero code, the service "message" becomes desc and one record is
						// written with smsId "0".
						desc = json.getString("message");
						writerSubmit(sendRequest, result, desc, smsId, false);
					}
				}

			 }
		}catch (Exception e) {
			e.printStackTrace();
			writerSubmit(sendRequest, result, desc, smsId, false);
			log.error(resp + "_"+e.getMessage(), e);
		}
		return result;		
	}

}
