/*
 * Sends template messages to an HTTP gateway. sendSms(SendRequest) applies speed control and picks
 * the plain or per-recipient-variables endpoint. The overriding sendSms then builds the JSON body
 * in createRequestmap1, moves its signature into a header and posts it. processResponse turns the
 * reply into "0" for success or "1" for failure and records it through writerSubmit. The settings
 * param and channelId come from the base class.
 */
package cn.com.talrolor.sms.channel.http.template.mmsShuXin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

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

	public String sendSms(SendRequest sendRequest) {
		// A positive configured speed takes the controlSpeed path, while a missing or non-positive
		// one takes getSpeed.
		Integer speed = param.getInteger("speed");
		if (speed != null && speed.intValue() > 0) {
			this.speedUtil.controlSpeed(speed, param);
		} else {
			this.speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");

		// A non-empty vars string selects the /vars endpoint, which matches the per-phone body
		// that createRequestmap1 builds in that same case.
		if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
			send_url = send_url + "/rest/vsms/v1/message/vars";
		} else {
			send_url = send_url + "/rest/vsms/v1/message";
		}
		return sendSms(send_url, sendRequest, "UTF-8");
	};

	/**
	 * Returns an empty map; the send path builds its body with createRequestmap1 instead.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		return param_map;

	}

	public JSONObject createRequestmap1(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();

			// Only one trailing comma is dropped: "138,139," becomes "138,139".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}

			String appKey = param.getString("appKey");
			String appSecret = param.getString("appSecret");

			List<String> list = Arrays.asList(mdn.split(","));

			String ts = System.currentTimeMillis() + "";
			// The signature is the MD5 of "appKey,ts,appSecret", for example "k,123,s". ts is the
			// current time in milliseconds, so each request carries a fresh value.
			String sign = MD5Util.getMD5(String.format("%s,%s,%s", appKey, ts, appSecret));
			param_map.put("appKey", appKey);
			param_map.put("ts", ts);
			param_map.put("tplId", channelTemplateId);
			param_map.put("sign", sign);
			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {

				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				JSONArray mobiles = new JSONArray();
				// Variable sets pair with phones by position: vars[i] goes with the i-th number.
				// More sets than numbers throws IndexOutOfBounds. Only the values are sent, in the
				// object's key iteration order, and the keys are dropped.
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var = vars.getJSONObject(i);
					JSONObject json = new JSONObject();
					List<String> varList = new ArrayList<String>();
					String phone = list.get(i);
					json.put("phone", phone);
					for (String str : var.keySet()) {
						varList.add(var.getString(str));
					}
					json.put("vars", varList);
					mobiles.add(json);
				}
				param_map.put("mobiles", mobiles);
			} else {
				param_map.put("mobiles", list);
			}

		} catch (Exception e) {

			// Any failure is only logged, and the partly filled body is still returned and posted.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;

	}

	/**
	 * Starts from failure defaults. A "success" code yields "0" and the gateway msgId, and any
	 * other code becomes the description. If parsing throws, the catch still records the submit
	 * with the defaults.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("success".equals(res.getString("code"))) {
					result = "0";
					smsId = res.getString("msgId");
				} else {
					desc = res.getString("code");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);

		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}

		return result;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		JSONObject param_map = createRequestmap1(sendRequest);
		// the signature travels in the x-sign header, not in the body
		Map<String, String> header = new HashMap<String, String>();
		// The sign key is removed from param_map right after it is copied, so it never appears in
		// the posted JSON.
		header.put("x-sign", param_map.getString("sign"));
		param_map.remove("sign");
		// The body is built before this check. An empty or null mdn returns "1" without posting
		// and without writerSubmit.
		if (!"".equals(mdn) && mdn != null) {
			if (param_map != null) {
				log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
				// If the post throws, this fallback is processed. It has no "code" field, so
				// processResponse records result "1" with a null description.
				String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
				try {
					resp = HttpClientUtil.post(send_url, param_map, charset, header);
					log.info(channelId + "," + Thread.currentThread().getName() + ":" + send_url + ",param_map:" + param_map + ",resp:" + resp);
				} catch (Exception e) {
					long duration = System.currentTimeMillis() - begin;
					log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
				}
				try {
					// Response handling has its own try so that a failure there is logged with the
					// timing and does not undo the post.
					result = processResponse(sendRequest, resp);
				} catch (Exception e) {
					long duration = System.currentTimeMillis() - begin;
					log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
				}
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
			}
		}
		return result;
	}
}
