/*
 * Sends one request covering many numbers and writes submit records per number. sendSms throttles
 * with SpeedControlUtil. sendSmsJson builds the body with createRequestJson, signs the headers
 * with an MD5 of apiKey, apiSecret and the current seconds, and posts with HttpClientUtil. It then
 * hands the reply and the sent numbers to the three-argument processResponse. That method records
 * each accepted number with its msgId and marks sent numbers missing from the reply as "3"; a
 * non-zero status gives one "2" record with the reason.
 */
package cn.com.talrolor.sms.channel.http.template.bukaBulkSms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	private Long timestamp;
	private String token_key = "";
	
	public String sendSms(SendRequest sendRequest){
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}
	
	/**
	 * Returns null; sendSmsJson builds its body with createRequestJson instead.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
	
	/**
	 * Example: mdn "0062812345,0062899999," gives numbers "62812345,62899999"; any exception
	 * returns the fields set so far, and the object is never null.
	 */
	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			if(mdn.endsWith(",")) {
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if(prefix != null && !"".equals(prefix)) {
				if(callMdn.length()>prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			
			StringBuilder stringBuilder = new StringBuilder();
			String[] mdns = mdn.split(",");
			for (String s : mdns) {
				// Only a leading "00" is removed; numbers without it are sent unchanged.
				if (s.startsWith("00")) {
					String tmp = s.substring(2);
					stringBuilder.append(tmp + ",");
				} else {
					stringBuilder.append(s + ",");
				}
			}
			String paramMdns = stringBuilder.toString();
			// Each loop pass appends a comma, so the final one is dropped here.
			if(paramMdns.endsWith(",")) {
				paramMdns = paramMdns.substring(0, paramMdns.lastIndexOf(","));
			}
			param_map.put("appId", param.getString("appId"));
			param_map.put("numbers", paramMdns);
			param_map.put("content", content);
			String sender = param.getString("senderId");
			// senderId is added only when configured and non-empty.
			if (!StringUtil.isNullOrEmpty(sender)) {
				param_map.put("senderId", param.getString("senderId"));
			}
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	/**
	 * Writes records with msgId "0" for the whole request rather than per number; sendSmsJson uses
	 * the three-argument form.
	 */
	public String processResponse(SendRequest sendRequest,String resp) {
		String result = "1";
		String msgId = "0";
		String desc = "conn:fail";
		try {
			if(resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				String status = res.getString("status");
				if("0".equals(status)) {
					result = "0";
				} else {
					result = "2";
					desc = res.getString("reason");
					writerSubmit(sendRequest, result, desc, msgId,true);
				}
			}
			writerSubmit(sendRequest, result, desc, msgId,true);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, msgId,true);
			e.printStackTrace();
			log.error(msgId+"_"+e.getMessage(),e);
		}
		return result;
	}

	public String processResponse(SendRequest sendRequest, String resp, String mdns) {
		String result = "1";
		String msgId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				String status = res.getString("status");
				// Parsed before the status check, so a missing "success" field throws and the
				// catch writes one record with result "1".
				int succNum = Integer.parseInt(res.getString("success"));
				List<String> sendMdns = Arrays.asList(mdns.split(","));
				List<String> succMdns = new ArrayList<>();
				if ("0".equals(status)) {
					result = "0";
					JSONArray array = res.getJSONArray("array");
					for (int i = 0; i < array.size(); i++) {
						JSONObject info = array.getJSONObject(i);
						String mobile = info.getString("number");
						String id = info.getString("msgId");
						// "00" is prefixed to each returned number, e.g. "62812345" is recorded as
						// "0062812345".
						writerSubmit(sendRequest, result, desc, id,true,"00"+mobile);
						succMdns.add(mobile);
					}
					// Runs only when the success count differs from the sent count; e.g. three
					// sent and two returned marks the third number "3" with "submit fail".
					if (succNum != sendMdns.size()) {
						for (String sendMdn : sendMdns) {
							if (!succMdns.contains(sendMdn)) {
								writerSubmit(sendRequest, "3", "submit fail", "0",true,"00"+sendMdn);
							}
						}
					}
				} else {
					result = "2";
					desc = res.getString("reason");
					writerSubmit(sendRequest, result, desc, msgId,true);
				}
			}
		} catch (Exception e) {
			// An exception, including one partway through the per-number loop, adds one record for
			// the whole request carrying the result set so far.
			writerSubmit(sendRequest, result, desc, msgId,true);
			e.printStackTrace();
			log.error(msgId+"_"+e.getMessage(),e);
		}
		return result;
	}

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		JSONObject param_map = createRequestJson(sendRequest);
		if(param_map != null){
			// If the post throws, resp keeps "1" and is still passed to processResponse.
			String resp = "1";
			try {
				Map<String, String> header = new HashMap<>();
				// t is Unix seconds; Sign is the MD5 of apiKey, apiSecret and t concatenated, and
				// Timestamp carries the same t, so both must use this one value.
				long t = System.currentTimeMillis() / 1000;
				String apiKey = param.getString("apiKey");
				String apiSecret = param.getString("apiSecret");
				String token = MD5Util.getMD5(apiKey + apiSecret + t);
				header.put("Sign", token);
				header.put("Timestamp", t + "");
				header.put("Api-Key", param.getString("apiKey"));
				resp = HttpClientUtil.post(send_url,param_map,charset, header);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId+","+Thread.currentThread().getName()+",sendUrl:"+send_url+",param:"+param_map+",resp:"+resp+" ("+duration+"ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+","+Thread.currentThread().getName()+",sendUrl:"+send_url+",param:"+param_map+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
			}
			
			try {
				// Passes the numbers with "00" already stripped, the form compared against the
				// returned number fields.
				result = processResponse(sendRequest,resp,param_map.getString("numbers"));
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
			}
		}
		
		return result;		
	}

	/**
	 * Counts message segments by UTF-8 bytes: up to 160 bytes is 1, above that it is
	 * ceil(bytes/154), e.g. 161 gives 2 and 309 gives 3. A null or failing input returns 1.
	 */
	public int get160byteLen(String smsContent) {
		int byte_len = 0;
		int length = 1;
		try{
			byte_len = smsContent.getBytes("utf-8").length;
			if(byte_len<=160){
				length = 1;
			}else{
				length = (byte_len-1)/154+1;
			}
		}catch (Exception e) {
			log.error("get160byteLen error:"+e.getMessage(),e);
		}
		return length;	
	}

}
