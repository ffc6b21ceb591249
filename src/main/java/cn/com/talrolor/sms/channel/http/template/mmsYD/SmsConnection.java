/*
 * Submits MMS messages to the gateway over HTTP. sendSms first throttles through SpeedControlUtil,
 * then builds a signed JSON body with createRequestJson and posts it to the configured base URL
 * plus "/mms/submit". It passes the raw reply to processResponse, which records the outcome with
 * writerSubmit and returns "0" on success or "1" otherwise. Account, password, URL and speed all
 * come from the inherited param object. If the post throws, resp keeps its placeholder value and
 * is still handed to processResponse, so a failed result is recorded either way.
 */
package cn.com.talrolor.sms.channel.http.template.mmsYD;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	/**
	 * Kept per connection instance, so throttling state is shared by every sendSms call made on
	 * this object.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		String sendurl = param.getString("sendurl");
		// The path is appended on each call, so "sendurl" must hold only the gateway base address.
		sendurl += "/mms/submit";
		Integer speed = param.getInteger("speed");
		// A positive configured speed enforces that rate; a missing, zero or negative value falls
		// back to getSpeed on the same param.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		JSONObject param_json = createRequestJson(sendRequest);
		String result = "1";
		// Placeholder that reaches processResponse unchanged when the HTTP call throws.
		String resp = "1";
		long begin = System.currentTimeMillis();
		try {
			resp = HttpClientUtil.post(sendurl, param_json, "utf-8", false);
			long duration = System.currentTimeMillis() - begin;
			log.info(
					channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:" + resp + " (" + duration + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:" + e.getMessage() + " ("
					+ duration + "ms)", e);
		}

		result = processResponse(sendRequest, resp);
		return result;
	}

	@SuppressWarnings("deprecation")
	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:" + sendRequest);
		JSONObject json = new JSONObject();
		try {
			String mobile = sendRequest.getMdn();
			String modeId = sendRequest.getChannelTemplateId();
			String callMdn = sendRequest.getCallMdn();
			String acc = param.getString("acc");
			String pwd = param.getString("pwd");
			if (mobile.endsWith(",")) {
				mobile = mobile.substring(0, mobile.lastIndexOf(","));
			}
			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var = vars.getJSONObject(i);

					for (String str : var.keySet()) {
						sb.append(str);
						sb.append("=");
						sb.append(var.getString(str));
					}
					if (i < vars.size() - 1) {
						sb.append("|");
					}
				}
				json.put("params", URLEncoder.encode(sb.toString(), "UTF-8"));
			}
			String ts = Long.toString(System.currentTimeMillis());
			// The token is the MD5 of "acc=<acc>&ts=<ts>|||pwd=<pwd>". The millisecond ts is sent
			// too, so the gateway can rebuild the same string; the password itself is never sent.
			String sign = MD5Util.getMD5("acc=" + acc + "&ts=" + ts + "|||" + "pwd=" + pwd, "UTF-8");
			json.put("acc", acc);
			json.put("ts", ts);
			json.put("src", callMdn);
			json.put("mid", modeId);
			json.put("mobs", mobile);
			json.put("token", sign);
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return json;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("000".equals(res.getString("code"))) {// 发送成功
					result = "0";
					smsId = res.getString("bn");
				} else {
					desc = res.getString("msg");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			// Records the submit again with whatever values were set before the exception, so a
			// parse failure is still written as a failed submit.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

}
