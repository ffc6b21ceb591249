/*
 * Sends MMS for one channel over an HTTP JSON API. sendSms applies the configured rate limit,
 * picks the plain endpoint or the per-recipient-parameter endpoint, and hands off to sendSmsJson.
 * sendSmsJson builds the body with createRequestJson, posts it, and passes the raw reply to
 * processResponse, which reads the reply code and records the outcome through writerSubmit. The
 * settings (base URL, prefix, appKey, secret, speed) are read from the inherited param object, and
 * the recipients, template id and optional vars come from the SendRequest.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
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

	/**
	 * mms下发
	 */
	public String sendSms(SendRequest sendRequest) {
		// A positive speed setting goes to controlSpeed; a missing, zero or negative one falls
		// through to getSpeed.
		Integer speed = param.getInteger("speed");
		if (null != speed && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");

		// A null or empty vars string selects /api/send and anything else selects /api/paramSend,
		// matching the two phones formats built in createRequestJson.
		if (sendRequest.getVars() == null || "".equals(sendRequest.getVars())) {
			send_url = send_url + "/api/send";
		} else {
			send_url = send_url + "/api/paramSend";
		}
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public String sendSmsJson(String sendurl, SendRequest sendRequest, String charect) {
		JSONObject param_json = createRequestJson(sendRequest);
		// resp starts as "1" and keeps that value if the post throws; processResponse is still
		// called with it afterwards.
		String result = "1";
		String resp = "1";
		long begin = System.currentTimeMillis();

		try {
			resp = HttpClientUtil.post(sendurl, param_json, "utf-8", false);
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:" + resp + " (" + duration + "ms)");

		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}
		result = processResponse(sendRequest, resp);
		return result;
	}

	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:" + sendRequest);
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String msgContent = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();

			// Only one trailing comma is removed, so "a,b," becomes "a,b" before splitting.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (null != prefix && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}

			String appKey = param.getString("appKey");
			Long ts = System.currentTimeMillis();
			String secret = param.getString("secret");
			// The signature is the MD5 of appKey, the millisecond timestamp and secret
			// concatenated, and the same ts value is sent beside it as a string.
			String authenticator = MD5Util.getMD5(appKey + ts + secret);//MD5
			param_map.put("appKey", appKey);
			param_map.put("authenticator", authenticator);
			param_map.put("ts", ts + "");
			param_map.put("mmsId", channelTemplateId);

			List<String> list = Arrays.asList(mdn.split(","));
			JSONArray phones = new JSONArray();
			if (sendRequest.getVars() == null || "".equals(sendRequest.getVars())) {
				for (String phone : list) {
					JSONObject json = new JSONObject();
					json.put("phone", phone);
					phones.add(json);
				}
			} else {
				StringBuffer param = new StringBuffer();
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				// The i-th vars entry pairs with the i-th phone; phones beyond the vars array take
				// its last entry, and entries beyond the phone list are not sent.
				for (int i = 0; i < list.size(); i++) {
					String uParm = null;
					JSONObject var = vars.getJSONObject(Math.min(i, vars.size() - 1));
					JSONObject json = new JSONObject();
					String phone = list.get(i);
					// Values are read from keys v1 to vN, where N is the entry's key count, and
					// joined with commas: {"v1":"A","v2":"B"} gives param "A,B".
					for (int i2 = 1; i2 <= var.size(); i2++) {
						String v = var.getString("v" + i2);
						if (i2 == 1) {
							uParm = v;
						} else {
							uParm += "," + v;
						}
					}
					json.put("phone", phone);
					json.put("param", uParm);
					phones.add(json);
				}
			}
			param_map.put("phones", phones);
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		// With these defaults, a null reply is recorded as result "1", smsId "0" and desc
		// "conn:fail".
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// Only code "0000" counts as accepted, and then the reply's transId becomes the
				// smsId; otherwise the reply's msg becomes the description.
				if ("0000".equals(res.getString("code"))) {
					result = "0";
					smsId = res.getString("transId");
				} else {
					desc = res.getString("msg");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			// The record is written with whatever values were set before the failure, so
			// writerSubmit is called on both paths.
			writerSubmit(sendRequest, result, desc, smsId, false);

			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Always returns null; this connection builds its request as JSON in createRequestJson.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
}
