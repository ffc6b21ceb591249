/*
 * Sends SMS through a channel configured by the inherited param object. sendSms first applies rate
 * control driven by the "speed" setting. It then passes the configured sendurl to the inherited
 * two-argument sendSms. createRequestmap builds the form fields and an MD5 sign over appKey, appId
 * and the mobile list. processResponse parses the JSON reply, writes submit records through
 * writerSubmit and returns a result code.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210330;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private final Logger logger = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * One instance per connection, shared by every sendSms call on it.
	 */
	private final SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	@Override
	public String sendSms(SendRequest sendRequest) {
		// A missing, zero or negative speed takes the getSpeed path; a positive value goes to
		// controlSpeed.
		Integer speed = param.getInteger("speed");
		if(speed == null || speed <=0){
			 speedUtil.getSpeed(param);
		}else{
			speedUtil.controlSpeed(speed, param);
		}
		
		String sendurl = param.getString("sendurl");
		return sendSms(sendurl,sendRequest);
	}
	
	@Override
	public Map<String,String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> params = new HashMap<String,String>();

		try {
			String appId = param.getString("appId");
			String appKey = param.getString("appKey");
			param.getString("notifyUrl");
			String channelTemplateId = sendRequest.getChannelTemplateId();
			String mdn = sendRequest.getMdn();
			// Removes only the final comma, so "111,222," becomes "111,222".
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			
			// Digest of appKey, appId and mdn joined with no separators; changing the order or the
			// trimmed mdn changes the sign.
			String sign = MD5Util.getMD5(appKey + appId +  mdn);
			
			params.put("appId", appId); // 在我平台的唯一id
			params.put("modeId", channelTemplateId);
			params.put("mobile", mdn);
			params.put("sign", sign);
			return params;
		
		} catch (Exception e) {
			// The partly filled map is still returned; a null mdn throws at endsWith before any
			// put, so the caller gets an empty map.
			logger.error("SmsConnection :: createRequestmap 构建参数错误:{}", e.getMessage(), e);
		}
		return params;
	}

	public String processResponse(SendRequest sendRequest, String response) {
		logger.info("待处理参数:{}", response);
		// Defaults: a null or empty response returns "1" and writes nothing.
		String result = "1";
		String smsId = "0";
		String msg = "send fail";
		if(response !=null && response.length()>0){
			JSONObject jsonObject = JSONObject.parseObject(response);
			// A top-level code of "0" means the request was accepted; per-mobile outcomes come in
			// rets.
			if("0".equals(jsonObject.getString("code"))){
				//提交成功的结果
				JSONArray successList = jsonObject.getJSONArray("rets");
				if(successList != null && !successList.isEmpty()){
					// 存在报备失败的情况
					for (Object obj : successList) {
						JSONObject job = (JSONObject) obj;
						String respCode = job.getString("respCode");
						String mobile = job.getString("mobile");
						String msgId = job.getString("sendId");
						
						// result is overwritten for each element, so the returned value reflects
						// the last one: rets with respCodes "0" then "5" returns "1".
						if ("0".equals(respCode)) {
							result = "0";
						}else{
							result = "1";
						}
						// One submit record per mobile, with respCode as the message text and
						// sendId as the message id.
						writerSubmit(sendRequest, result, respCode , msgId, false, mobile);
					}
				}
			}else{
				// The remote code becomes the return value, and a single record is written with
				// message id "0".
				result = jsonObject.getString("code");
				msg = jsonObject.getString("msg");
				writerSubmit(sendRequest, result, msg , smsId, false);
			}
		}
		return result;
	}
	

}
