/*
 * Sends multimedia messages over HTTP for the mmsZhuTong channel. sendSms throttles through
 * SpeedControlUtil, picks the plain or the template send endpoint depending on whether the request
 * carries vars, and hands off to sendSmsJson. sendSmsJson builds the JSON body with
 * createRequestmapJson and posts it with a Basic Authorization header. It then passes the response
 * text to processResponse, which records the submit through writerSubmit and returns "0" for
 * success or "1" otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZhuTong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Base64;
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

	/**
	 * Per-instance throttle state, used by sendSms before each send.
	 */
	private SpeedControlUtil speedUtil=new SpeedControlUtil();
	/**
	 * Returns null; this connection builds its request body in createRequestmapJson instead.
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
	
	/**
	 * A positive speed parameter is enforced with controlSpeed, and a missing or non-positive one
	 * falls back to getSpeed. Non-empty vars select /rms/v1/sendRmsTp instead of /rms/v1/send,
	 * matching the records layout that createRequestmapJson builds for that case.
	 */
	@Override
	public String sendSms(SendRequest sendRequest) {
		// 流速控制
		Integer speed = param.getInteger("speed");
		if (speed!=null && speed.intValue() > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}

		String send_url = param.getString("sendurl") + "/rms/v1/send";
		
		if (null != sendRequest.getVars() && !"".equals(sendRequest.getVars())) {
			send_url = param.getString("sendurl") + "/rms/v1/sendRmsTp";
		}

		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	
	public JSONObject createRequestmapJson(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
		JSONObject param_map = new JSONObject() ;
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();

			// One trailing comma is dropped, so the phone field sent in the else branch below has
			// no trailing separator; for example "a,b," becomes "a,b".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			
			String prefix = param.getString("prefix");
			// srcId is callMdn with its first prefix.length() characters cut off, whatever they
			// are. With prefix 1069 and callMdn 1069888 it is 888, and it stays empty when callMdn
			// is no longer than the prefix.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}

			List<String> list = Arrays.asList(mdn.split(","));
			JSONArray records = new JSONArray();
			log.info(sendRequest.getVars());
			// Each vars element is paired by index with the phone at that position, so vars[0]
			// goes with the first number. records is then stored as a JSON string, not a nested
			// array.
			if (null != sendRequest.getVars() && !"".equals(sendRequest.getVars())) {
	    		StringBuffer buf = new StringBuffer();
	    		JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
	    		for (int i = 0; i < vars.size(); i++) {
					JSONObject record = new JSONObject();
					JSONObject var = vars.getJSONObject(i);
					String phone = list.get(i);
					record.put("mobile", phone);
					record.put("tpContent", var);
					records.add(record);
				}
	    		param_map.put("records", records.toString());
			}else {
				param_map.put("phone", mdn);
			}
			param_map.put("rmsId", channelTemplateId);
			// sendTime is always sent empty, and ext is sent only when a suffix was derived above.
			param_map.put("sendTime", "");
			if (srcId.length() > 0)
				param_map.put("ext", srcId);
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Starts from failure defaults, so a null resp is recorded as result 1 with desc conn:fail and
	 * smsId 0. Only code "200" counts as success, taking msgId from data; any other code keeps
	 * result 1 with the server's msg as desc.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:" + "fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("200".equals(res.getString("code"))) {
					JSONObject data = res.getJSONObject("data");
					result = "0";
					smsId = data.getString("msgId");
				} else
					desc = res.getString("msg");
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			// The submit is written again with the values set before the exception, so a response
			// that fails to parse is still recorded.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		JSONObject param_map = createRequestmapJson(sendRequest);
		
		Map<String, String> headers = new HashMap<String, String>();
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// This default has no code field, so if the post throws, processResponse records a
			// failure with result 1.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				String username = param.getString("username");
				String password = param.getString("password");
				// Basic credentials are encoded with the standard Base64 variant and the platform
				// default charset.
				headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes()));
				resp = HttpClientUtil.post(send_url, param_map, charset, headers);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			// result stays "1" when mdn is empty or when processResponse throws.
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}
}
