/*
 * Sends an SMS request to the gateway as a JSON body and records the outcome through writerSubmit.
 * The body is signed with an MD5 of the numbers, an hourly timestamp, appKey and appSecret.
 * sendSms throttles with SpeedControlUtil using the inherited param configuration. sendSmsJson
 * then builds the body with createRequestmap2, posts it, and passes the reply to processResponse,
 * which writes the submit record in its finally block. createRequestmap holds the same fields as a
 * flat string map. Returned results are "0" when the gateway code is 0 and "1" otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.boruiyunmax;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClient3Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * A ten-digit year-month-day-hour pattern, so the ts value and the signature built from it
	 * change only once an hour.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHH");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	/**
	 * A configured speed above zero is passed to controlSpeed; a missing or non-positive speed
	 * falls through to getSpeed with the same param.
	 */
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
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		// Stays "1" when the number is null or empty, or when processResponse throws.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		// Runs before the number check and catches its own exceptions, so a null number produces
		// an empty object rather than a throw, and the guard below then skips the post.
		JSONObject param_map = createRequestmap2(sendRequest);
		if(!"".equals(mdn) && mdn!=null && param_map != null){
			// If the post throws, resp keeps "1" and is still handed to processResponse, so a
			// submit record is written for the failed attempt too.
			String resp = "1";
			try {
				resp = HttpClient3Util.post(send_url,param_map,charset);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",resp:"+resp+" ("+duration+"ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
			}
			
			try {
				result = processResponse(sendRequest,resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
			}
		}
		
		return result;		
	}
	
	
	/**
	 * Example: mdn "13000000001,13000000002," becomes mobiles ["13000000001","13000000002"], and
	 * sign is the MD5 of "13000000001,13000000002" followed by ts, appKey and appSecret.
	 */
	public JSONObject createRequestmap2(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			// Only one trailing comma is removed; a leading comma or doubled commas produce empty
			// entries after the split.
			if(mdn.endsWith(",")) {
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if(prefix != null && !"".equals(prefix)) {
				// With prefix "1065" and callMdn "10651234", srcId becomes "1234"; a callMdn no
				// longer than the prefix leaves srcId empty.
				if(callMdn.length()>prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			
			String appKey = param.getString("appKey");
			String notifyUrl = param.getString("notifyUrl");
			String appSecret = param.getString("appSecret");
			
			// The same timestamp string goes into ts and into the signature, so both must come
			// from this single call.
			String timestamp = fast.format(new Date());
			param_map.put("ts", timestamp);
			param_map.put("appKey", appKey);
			param_map.put("notifyUrl", notifyUrl);
			
			String[] split = mdn.split(",");
			// The array is serialised as a JSON array, while the signature below uses the
			// comma-joined string.
			param_map.put("mobiles", split);
			param_map.put("modeId", content);
			
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append(mdn);
			stringBuffer.append(timestamp);
			stringBuffer.append(appKey);
			// Fields are concatenated with no separators in the order numbers, timestamp, appKey,
			// appSecret; a null key or secret is appended as the text "null".
			stringBuffer.append(appSecret);
			
			String signMac = encryptToMD5(stringBuffer.toString());
			param_map.put("sign", signMac);
			
			
		} catch (Exception e) {
			// Any exception leaves param_map holding only the fields put before it and still
			// returns it.
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	/**
	 * Same fields and signature as createRequestmap2, but mobiles is the single comma-joined
	 * string instead of an array.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<>();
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
			
			String appKey = param.getString("appKey");
			String notifyUrl = param.getString("notifyUrl");
			String appSecret = param.getString("appSecret");
			
			String timestamp = fast.format(new Date());
			param_map.put("ts", timestamp);
			param_map.put("appKey", appKey);
			param_map.put("notifyUrl", notifyUrl);
			
			String[] split = mdn.split(",");
			param_map.put("mobiles", mdn);
			param_map.put("modeId", content);
			
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append(mdn);
			stringBuffer.append(timestamp);
			stringBuffer.append(appKey);
			stringBuffer.append(appSecret);
			
			String signMac = encryptToMD5(stringBuffer.toString());
			param_map.put("sign", signMac);
			
			
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	/**
	 * A code of "0" sets result "0" and takes rets.taskId as the message id; any other code keeps
	 * "1" with the gateway's msg as the description. A null resp keeps "conn:fail".
	 */
	public String processResponse(SendRequest sendRequest,String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(resp != null){
				JSONObject res = JSONObject.parseObject(resp);
				if("0".equals(res.getString("code"))) {
						result = "0";
						// result is already "0" here, so if rets is absent the exception still
						// records success, with smsId "0".
						smsId = res.getJSONObject("rets").getString("taskId");
				}else{
					desc = res.getString("msg");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		}finally{
			// The finally block gives exactly one writerSubmit per call, even when parsing fails.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		
		return result;
	}
	/**
	 * MD5加密 32位
	 */
	public static String encryptToMD5(String password) {
		byte[] digesta = null;
		String result = null;
		try {
			MessageDigest mdi = MessageDigest.getInstance("MD5");
			mdi.update(password.getBytes("utf-8"));
			digesta = mdi.digest();
			result = byteToHex(digesta);
		} catch (NoSuchAlgorithmException e) {

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 将byte类型加密数据转Hex十六进制
	 */
	public static String byteToHex(byte[] pwd) {
		StringBuilder hs = new StringBuilder("");
		String temp = "";
		for (int i = 0; i < pwd.length; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending, e.g. byte -1 becomes 255
			// and then "ff"; a single digit such as "a" is padded to "0a", so a 16-byte digest
			// yields 32 characters.
			temp = java.lang.Integer.toHexString(pwd[i] & 0XFF);
			if (temp.length() == 1) {
				hs.append("0").append(temp);
			} else {
				hs.append(temp);
			}
		}
		return hs.toString().toLowerCase();
	}
	
	public static void main(String[] args) {
	}
	
	
}
