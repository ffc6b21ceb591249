/*
 * Sends SMS to an HTTP gateway using this channel's inherited param config. sendSms(SendRequest)
 * first applies rate control, then the five-argument sendSms builds a signed form map via
 * createRequestmap. It posts that map with app id/key headers and passes the reply text to
 * processResponse. processResponse writes submit records either per mobile number or once for the
 * whole request, and its status string ("0" success, "1" failure) becomes the send result.
 */
package cn.com.talrolor.sms.channel.http.template.smslengjing;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Held per connection instance, so rate state is not shared between SmsConnection objects.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive configured speed goes to controlSpeed; a missing, zero or negative speed goes
		// to getSpeed instead.
		if(speed != null && speed>0){	
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		// Always posted as a UTF-8 form, never as JSON or Base64.
		return sendSms(send_url, sendRequest, "utf-8", false, false);
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<String,String>();
		try{
			// srcId stays empty unless prefix stripping applies; when empty it adds nothing to the
			// signature and no extport field is sent.
			String srcId="";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			Date d = new Date();
			String date = fdt.format(d);
			// smsid is the 14-digit current time plus the task id from index 12 onward; a task id
			// shorter than 12 characters throws here, which the catch below turns into an empty
			// map.
			String smsid = date+sendRequest.getTaskId().substring(12) ;
			Long timestamp = System.currentTimeMillis();
			// Only one trailing comma is removed, e.g. "138...,139...," becomes "138...,139...".
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			/**
			 * 查看通道号码是否需要去除前缀
			 */
			String prefix = param.getString("prefix");
			// The prefix is cut by length only, not checked against callMdn's start; with prefix
			// "1065" and callMdn "106512345", srcId becomes "12345".
			if(prefix!=null && !"".equals(prefix) && callMdn.length()>prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			String auth_code = param.getString("auth_code");
			String spid = param.getString("spId");
			String msgfmt = param.getString("msgfmt");
			String auth_key = param.getString("auth_key");
			// The signature covers these fields in exactly this order, with content URL-encoded
			// (platform default charset), while the map carries raw content; changing order or
			// encoding changes the hash.
			String sign=shaEncode(auth_code+spid+srcId+smsid+mdn+ URLEncoder.encode(content)+timestamp+auth_key);
			param_map.put("auth_code", auth_code);
			param_map.put("spid", spid);
			param_map.put("smsid", smsid);
			param_map.put("mobiles", mdn);
			param_map.put("content", content);
			param_map.put("timestamp", timestamp.toString());
			param_map.put("msgfmt", msgfmt);
			param_map.put("sign", sign);
			if(srcId!=null && !"".equals(srcId)){
				param_map.put("extport", srcId);
			}
		}catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		String[] mdns = sendRequest.getMdn().split(",");
		String stat="1";
		try {
			// A null reply writes no submit record and returns "1".
			if(resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				// Only code 1 counts as accepted; then stat becomes "0" and the gateway smsid is
				// used.
				if(res.getInteger("code")!=null && res.getInteger("code")==1){
					result = "0";
					stat = "0";
					smsId = res.getString("smsid");
				}else{
					desc = res.getString("text");
				}
				String phones = res.getString("phones");
				// When the gateway lists accepted phones, each requested number gets its own
				// record; matching uses substring containment.
				if(mdns!=null && mdns.length>0 && phones!=null && phones.length()>0){
					 for (int j = 0; j < mdns.length; j++) {
						String mdn = mdns[j];
						// A number absent from phones is marked "1" even on an accepted request;
						// the returned result is the one set for the last number.
						if(!phones.contains(mdn)){
							result = "1";
							desc = "通道无效号码";
						}else{
							result = stat;
							desc = res.getString("text");
						}
						writerSubmit(sendRequest, result, desc, smsId, false, mdn);
					}
				}else{
					// Without a phones list, one record covers the whole request.
					writerSubmit(sendRequest, result, desc, smsId, false);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
			// A response that cannot be read gets one record for the whole request.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
	/**
	 * "SHA" resolves to SHA-1 in the standard JDK, giving 40 lowercase hex characters; if the
	 * algorithm is unavailable, "" is returned.
	 */
	public static String shaEncode(String inStr) throws Exception {
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA");
		} catch (Exception e) {
			log.info(e.toString());
			e.printStackTrace();
			return "";
		}

		byte[] byteArray = inStr.getBytes("UTF-8");
		byte[] md5Bytes = sha.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking gives 0-255, and values below 16 get a leading zero, so byte 0x0a becomes
			// "0a", not "a".
			int val = md5Bytes[i] & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
	@Override
	public String sendSms(String send_url,SendRequest sendRequest,String charset,boolean isJson,boolean isBase64) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String,String> param_map = createRequestmap(sendRequest);
		Map<String,String> headers =new HashMap<String,String>();
		String X_APP_ID = param.getString("X_APP_ID");
		String X_APP_KEY = param.getString("X_APP_KEY");
		headers.put("X-APP-ID",X_APP_ID );
		headers.put("X-APP-KEY",X_APP_KEY);
		// An empty or null mdn skips the HTTP call entirely and returns "1".
		if(!"".equals(mdn) && mdn!=null && param_map!=null){
			log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
			// resp starts as "1", so after a failed post processResponse still receives non-null
			// text rather than null.
			String resp="1";
			try {
				if(isJson){
					JSONObject paramJson = null;
					paramJson = JSONObject.parseObject(JSON.toJSONString(param_map));
					resp = HttpClientUtil.post(send_url, paramJson , charset,isBase64,headers);
				}else{
					resp	=HttpClientUtil.post(send_url,param_map,charset,headers);
				}
				log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
			}catch(Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)",e);
			}
			// Errors from processResponse are logged here, leaving result at "1".
			try {
				result = processResponse(sendRequest, resp);
			}catch(Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)",e);
			}
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
		}
		return result;
		
	}
}
