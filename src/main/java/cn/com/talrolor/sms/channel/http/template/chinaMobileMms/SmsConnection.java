/*
 * Sends template messages over HTTP for a channel configured through param. sendSms throttles
 * first, either to the configured speed or through getSpeed, and then calls sendSmsJson.
 * sendSmsJson builds the JSON body with createRequestmap2, posts it, and passes the raw response
 * to processResponse. processResponse records the outcome through writerSubmit and returns "0" on
 * success and "1" otherwise. The message text after the signature's closing 】 is used as the
 * template id and is signed with an MD5 over the URL-encoded id, timestamp, appKey and appSecret.
 */
package cn.com.talrolor.sms.channel.http.template.chinaMobileMms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClient3Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
	 * Hour-precision timestamp sent as ts and included in the signature.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHH");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive configured speed is passed to controlSpeed; a missing, zero or negative speed
		// falls back to getSpeed.
		if(speed != null && speed > 0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,
            String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		JSONObject param_map = createRequestmap2(sendRequest);
		// A null or empty mdn returns "1" without posting and without writerSubmit; for a null
		// mdn, createRequestmap2 has already logged its failure.
		if("".equals(mdn) || mdn == null || param_map == null){
			return result;
		}
		// If the post throws, resp keeps "1", which is not a JSON object, so processResponse fails
		// inside its own catch and reports "conn:fail".
		String resp = "1";
        try {
			resp = HttpClient3Util.post(send_url, param_map, charset);
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId+","+Thread.currentThread().getName()+ ":param:" + param_map + ",resp:" + resp + " (" + duration+"ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId+","+Thread.currentThread().getName()+ ":param:" + param_map + ",resp:" + e.getMessage() + " (" + duration+"ms)", e);
		}
		// A failure here is logged and leaves the result at "1".
		try {
			result = processResponse(sendRequest, resp);
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId+","+Thread.currentThread().getName()+ ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration+"ms)", e);
		}
		return result;
	}
	
	/**
	 * Builds the JSON request body with the recipients as an array and the message text after the
	 * signature as modeId. The signature is MD5 hex over the URL-encoded concatenation of modeId,
	 * ts, appKey and appSecret, in that order; changing the order or the encoding changes the
	 * sign.
	 */
	public JSONObject createRequestmap2(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try {
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			// Only one trailing comma is removed: "a,b," becomes "a,b" and then splits into
			// ["a","b"].
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String appKey = param.getString("appKey");
			String notifyUrl = param.getString("notifyUrl");
			String appSecret = param.getString("appSecret");
			String ts = fast.format(new Date());
			param_map.put("ts", ts);
			param_map.put("appKey",appKey);
			param_map.put("notifyUrl",notifyUrl);
			String[] split = mdn.split(",");
			param_map.put("mobiles",split);
			// 去掉签名，剩余内容作为模板ID
			content = content.substring(content.indexOf("】")+1, content.length());
			param_map.put("modeId", content);
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append(content);
			stringBuffer.append(ts);
			stringBuffer.append(appKey);
			stringBuffer.append(appSecret);
			String string = URLEncoder.encode(stringBuffer.toString());
			String  signMac = encryptToMD5(string);
			param_map.put("sign",signMac);
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	/**
	 * Builds a form-style map in which mobiles is the joined number string and modeId is the full
	 * text. The sign here is MD5 over mdn, ts, appKey and appSecret, without URL encoding.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)
					&& callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			String appKey = param.getString("appKey");
			String notifyUrl = param.getString("notifyUrl");
			String appSecret = param.getString("appSecret");
			String ts = fast.format(new Date());
			param_map.put("ts", ts);
			param_map.put("appKey",appKey);
			param_map.put("notifyUrl",notifyUrl);
			String[] split = mdn.split(",");
			param_map.put("mobiles",mdn);
			param_map.put("modeId", content);
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append(mdn);
			stringBuffer.append(ts);
			stringBuffer.append(appKey);
			stringBuffer.append(appSecret);
			String  signMac = encryptToMD5(stringBuffer.toString());
			param_map.put("sign",signMac);
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	/**
	 * Parses the response, and writerSubmit runs in finally, so exactly one submit record is
	 * written whether parsing succeeds, fails or resp is null. Code "0" yields result "0" and the
	 * taskId from rets as smsId. Any other code puts the response's msg into desc.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				String code = res.getString("code");//	否	返回码	3101:MODEID_NO_EXIST(不存在该业务) / 3501:ACCTKEY_NO_EXIST(查询不到appKey) / 3503:URL_CHECK_ERROR(回调url与配置的不一致) / 1008:NO_FUNDS(余额不足) 都不扣费
				if ("0".equals(code)) {
					result = "0";
					JSONObject rets = res.getJSONObject("rets");
					smsId = rets.getString("taskId");//否	短信ID
				}else{
					desc = res.getString("msg");//否	返回码描述
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		} finally {
			writerSubmit(sendRequest, result, desc, smsId,
					false);
		}
		return result;
	}
	
	/**
	 * Hashes the UTF-8 bytes with MD5 and returns 32 lowercase hex characters, or null when the
	 * digest cannot be computed.
	 */
	public static String encryptToMD5(String password) {
		byte[] digesta = null;
		String result = null;
		try {
			MessageDigest mdi = MessageDigest.getInstance("MD5");
			mdi.update(password.getBytes("utf-8"));
			digesta = mdi.digest();
			String byteToHex = byteToHex(digesta);
			result = byteToHex;
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Masking with 0xFF stops negative bytes from sign-extending: byte -1 gives "ff" rather than
	 * "ffffffff", and 0x0A gives "a", which is padded to "0a".
	 */
	public static  String byteToHex(byte[] b){
		StringBuilder hs = new StringBuilder("");
		String temp = "";
		for(int i = 0;i < b.length;i++){
			temp = Integer.toHexString(b[i]&0xFF);
			if(temp.length() == 1){//1得到一位的进行补0操作  
				hs.append("0").append(temp);
			}else{
				hs.append(temp);  
			}
		}
		return hs.toString().toLowerCase();
	}
	
	public static void main(String[] args) {
	}
}
