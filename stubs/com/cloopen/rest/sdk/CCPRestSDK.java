package com.cloopen.rest.sdk;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the voice call REST SDK (served by no registry), with the members that ronglian and
 * ronglianVoiceVerify call. Wire form, JSON over HTTP to serverIP:serverPort of init (serverIP with
 * its scheme, such as http://127.0.0.1):
 * <ul>
 * <li>POST base/landingCall {"accountSid","appId","timestamp","sig","to","media","text","display",
 * "playTimes","respUrl","options":[..]}</li>
 * <li>POST base/voiceVerify {"accountSid","appId","timestamp","sig","verifyCode","to","display",
 * "playTimes","respUrl","options":[..]}</li>
 * </ul>
 * sig is the upper-case MD5 hex of accountSid + authToken + timestamp (yyyyMMddHHmmss). The answer,
 * such as {"statusCode":"000000","data":{"LandingCall":{"callSid":".."}}}, comes back as nested
 * HashMaps; a call that fails answers null.
 */
public class CCPRestSDK {
	private static Logger log = LoggerFactory.getLogger(CCPRestSDK.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private String base;
	private String accountSid;
	private String authToken;
	private String appId;

	public void init(String serverIP, String serverPort) {
		base = serverPort == null || "".equals(serverPort) ? serverIP : serverIP + ":" + serverPort;
	}

	public void setAccount(String accountSid, String authToken) {
		this.accountSid = accountSid;
		this.authToken = authToken;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** Calls to and plays text; options are further call settings, which the folders leave empty. */
	public HashMap<String, Object> landingCall(String to, String media, String text, String display, String playTimes,
			String respUrl, String... options) {
		JSONObject request = new JSONObject();
		request.put("to", to);
		request.put("media", media);
		request.put("text", text);
		request.put("display", display);
		request.put("playTimes", playTimes);
		request.put("respUrl", respUrl);
		request.put("options", Arrays.asList(options));
		return call("landingCall", request);
	}

	/** Calls to and reads out verifyCode; options as for landingCall. */
	public HashMap<String, Object> voiceVerify(String verifyCode, String to, String display, String playTimes,
			String respUrl, String... options) {
		JSONObject request = new JSONObject();
		request.put("verifyCode", verifyCode);
		request.put("to", to);
		request.put("display", display);
		request.put("playTimes", playTimes);
		request.put("respUrl", respUrl);
		request.put("options", Arrays.asList(options));
		return call("voiceVerify", request);
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> call(String path, JSONObject request) {
		String timestamp = fdt.format(System.currentTimeMillis());
		request.put("accountSid", accountSid);
		request.put("appId", appId);
		request.put("timestamp", timestamp);
		request.put("sig", DigestUtils.md5Hex(accountSid + authToken + timestamp).toUpperCase());
		try {
			String resp = HttpClientUtil.post(base + "/" + path, request, "UTF-8");
			log.info(path + ":" + resp);
			return (HashMap<String, Object>) plain(JSON.parse(resp));
		} catch (Exception e) {
			log.error(base + "/" + path + "_" + e.getMessage(), e);
			return null;
		}
	}

	/** JSON objects and arrays as HashMaps and ArrayLists, the forms the callers cast to. */
	private static Object plain(Object value) {
		if (value instanceof JSONObject) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
				map.put(entry.getKey(), plain(entry.getValue()));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (JSONArray) value) {
				list.add(plain(item));
			}
			return list;
		}
		return value;
	}
}
