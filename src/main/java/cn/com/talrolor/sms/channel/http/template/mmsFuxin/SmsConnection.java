/*
 * Sends rich messages to a JSON HTTP gateway for one channel. sendSms throttles using the shared
 * param configuration, then picks the static or dynamic endpoint depending on whether the request
 * carries vars. sendSmsJson builds the body with createRequestmapJson and adds appKey, timestamp,
 * nonce and an MD5 sign. It computes an HMAC-SHA256 Authorization header, posts the request and
 * passes the reply to processResponse. processResponse writes a submit record for each phone
 * through writerSubmit and returns "0" if any phone was accepted, otherwise "1". The endpoint path
 * is chosen twice, once for the URL and once for the signed message, and the two choices must
 * agree.
 */
package cn.com.talrolor.sms.channel.http.template.mmsFuxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD3.SequeuesHandler;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection  extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	/**
	 * A 14-digit compact timestamp format, sent as the timestamp field and fed into the sign.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Each connection object has its own SpeedControlUtil, so throttling state is per instance.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		// A positive configured speed is enforced with controlSpeed; otherwise getSpeed is called
		// with param instead.
		if(speed!=null&&speed>0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl") + "/v1/api/rich/sendMsg";
		// Non-empty vars switch to the dynamic endpoint, where each phone gets its own template
		// parameters.
		if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())) {
			send_url = param.getString("sendurl") + "/v1/api/rich/sendDynamicMsg";
		}
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}
	

	public JSONObject createRequestmapJson(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
		JSONObject param_map = new JSONObject();
		try{
		    String srcId = "";
		    String mdn = sendRequest.getMdn();
		    sendRequest.getContent();
		    String callMdn = sendRequest.getCallMdn();
		    String channelTemplateId = sendRequest.getChannelTemplateId();
		    // Only one trailing comma is removed, so "a,b," becomes "a,b".
		    if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
		    String prefix = param.getString("prefix");
            if(prefix!=null&&!"".equals(prefix)){
            	// srcId is callMdn without its first prefix.length() characters, and is taken only
            	// when callMdn is longer than the prefix; for example, prefix "106" and callMdn
            	// "10612" give "12".
            	if(callMdn.length()>prefix.length()){
                	srcId = callMdn.substring(prefix.length());
                }
            }
            // Phones are paired with vars by position: the i-th vars entry belongs to the i-th
            // number here.
            List<String> list = Arrays.asList(mdn.split(","));
		    JSONArray records = new JSONArray();
			log.info(sendRequest.getVars());
			if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
                JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
                for(int i=0;i<vars.size();i++){
                    JSONObject record = new JSONObject();
                    JSONObject var = vars.getJSONObject(i);
                    // Each vars object is converted to a Map that becomes that phone's paramMap.
                    Map<String,String> map = (Map<String,String>) JSONObject.parseObject(var.toJSONString(), Map.class);
                    String phone = list.get(i);
                    record.put("phone", phone);
                    record.put("paramMap", map);
                    records.add(record);
                }
                param_map.put("dynamicSendList", records);
            }else {
				// Static mode sends the whole number list as one telephones array.
				param_map.put("telephones", mdn.split(","));
            }
			// templateCode is added in both modes.
			param_map.put("templateCode", channelTemplateId);
		}catch(Exception e){
			// On any exception the map is returned as far as it was filled.
			log.info("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}


	public String processResponse(SendRequest sendRequest,String resp){
		// These defaults describe a failed submit. They are written when the reply is blank, when
		// data is empty, or when parsing throws.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(StringUtils.isNotBlank(resp)){
				JSONObject res = JSONObject.parseObject(resp);
				JSONArray datas = res.getJSONArray("data");
				if(datas.size()>0){
					for(int i=0;i<datas.size();i++){
						JSONObject data = datas.getJSONObject(i);
						String phone = data.getString("phone");
						// 每个号码单独记录提交结果
						String phoneResult = "1";
						String phoneSmsId = "0";
						String phoneDesc = "conn:fail";
						// A per-entry result of "1" means the gateway accepted that phone. Any
						// accepted phone sets the overall result to "0", and smsId keeps the last
						// accepted msgId. Per-phone values restart as failure on each pass. For
						// example, entries with results "1" and "2" are written as success with
						// their msgId and as failure with the top-level msg, and the method
						// returns "0".
						if("1".equals(data.getString("result"))){
							result = "0";
							smsId = data.getString("msgId");
							phoneResult = result;
							phoneSmsId = smsId;
						}else{
							// The failure text comes from the top-level msg, not from the entry.
							desc = res.getString("msg");
							phoneDesc = desc;
						}
						writerSubmit(sendRequest,phoneResult,phoneDesc,phoneSmsId,false,phone);
					}
				}else {
					// An empty data array produces a single record for the whole request, using
					// the default failure values.
					writerSubmit(sendRequest,result,desc,smsId,false);
				}
			}else {
				writerSubmit(sendRequest,result,desc,smsId,false);
			}
		} catch (Exception e) {
			// On an exception, one record is written with the values reached so far.
			writerSubmit(sendRequest,result,desc,smsId,false);
			log.error(smsId+ "_"+e.getMessage(),e);
		}
		return result;
	}

	@Override
	public String sendSmsJson(String send_url,SendRequest sendRequest, String charset) {
		// The result stays "1" if mdn is null or empty, because then no request is sent.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		JSONObject param_map = createRequestmapJson(sendRequest);
		Map<String, String> headers = new HashMap<>();
		if(!"".equals(mdn) && mdn != null && param_map != null) {
			// resp starts as this timeout JSON, so processResponse still runs if post throws. That
			// JSON has no data array, so reading its size throws inside processResponse, and its
			// catch block writes one failure record.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				// This path must match the one appended in sendSms, because it is part of the HMAC
				// message.
				String url = "/v1/api/rich/sendMsg";
				if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())) {
					url = "/v1/api/rich/sendDynamicMsg";
				}
				String appKey = param.getString("appKey");
				String appSecret = param.getString("appSecret");
				// The timestamp and a nonce from SequeuesHandler.nextId make each signature
				// distinct.
				String timestamp = fast.format(new Date());
				String nonce = SequeuesHandler.nextId();
				// sign is the MD5 of nonce, timestamp, appKey and appSecret concatenated in that
				// order; a different order gives a different signature.
				String sign = MD5Util.getMD5(nonce+timestamp+appKey+appSecret);  //获取签名
				param_map.put("appKey", appKey);
				param_map.put("timestamp", timestamp);
				param_map.put("nonce", nonce);
				param_map.put("sign", sign);
				// The HMAC key is this constant string, not appSecret.
				String secret = "HMAC_SECRET_PLACEHOLDER";
				String message = url+sign;
		        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");//Mac消息认证码
		        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes("utf-8"), "HmacSHA256");
		        sha256_HMAC.init(secretKey);
		        byte[] hash = sha256_HMAC.doFinal(message.getBytes("utf-8"));
		        // Authorization is built in three steps: hex-encode the 32-byte digest into 64
		        // characters, Base64-encode that hex text, then URL-encode the result so '+', '/'
		        // and '=' survive as a header value.
		        String SHA256 = byteToHex(hash);
		        String encodeStr = Base64.getEncoder().encodeToString(SHA256.getBytes("utf-8"));
		        String Authorization = URLEncoder.encode(encodeStr,"utf-8");
		        headers.put("Authorization", Authorization);
				resp = HttpClientUtil.post(send_url, param_map, charset,headers);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId+"," +Thread.currentThread().getName() + ":param:" + param_map +",resp:" + resp + " ("+duration+"ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+"," +Thread.currentThread().getName() + ":param:" + param_map +",resp:" + e.getMessage()+ " ("+duration+"ms)", e);
			}
			try {
				// processResponse is wrapped on its own, so a failure while parsing is logged
				// apart from the post result that was already logged.
				result = processResponse(sendRequest,resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+"," +Thread.currentThread().getName() + ":param:" + param_map +",processResponse:" + e.getMessage()+ " ("+duration+"ms)", e);
			}
		}
		return result;
	}

	/**
	 * sendSmsJson builds its body with createRequestmapJson instead; this returns null.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
	
	private static String byteToHex(byte[] bytes) {
	    if (bytes == null) {
	        return null;
	    }
	    String strHex = "";
	    StringBuilder sb = new StringBuilder("");
	    for (int n = 0; n < bytes.length; n++) {
	        // Masking with 0xFF maps each byte to 0..255 so negative bytes are not sign-extended,
	        // and one-digit results get a leading zero; for example, -1 gives "ff" and 10 gives
	        // "0a".
	        strHex = Integer.toHexString(bytes[n] & 0xFF);
	        sb.append((strHex.length() == 1) ? "0" + strHex : strHex);
	    }
	    return sb.toString();
	}
}
