/*
 * Submits SMS as a UTF-8 form POST and records the outcome. sendSms(SendRequest) throttles by the
 * configured speed, then calls the three-argument sendSms. That method builds fields with
 * createRequestmap, posts them through HttpClientUtil, and hands the reply to processResponse.
 * Authentication is an MD5 sign over appId, secretKey and a 14-digit timestamp, and that same
 * timestamp is sent alongside it. A SUCCESS reply writes one submit record per returned entry; any
 * other code writes a single record for the whole request.
 */
package cn.com.talrolor.sms.channel.http.template.yimei;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * A shared FastDateFormat is thread-safe across concurrent sends.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive speed goes to controlSpeed. A missing or non-positive speed goes to getSpeed.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		// This resolves to the overriding three-argument sendSms below, with UTF-8 as the charset.
		return sendSms(send_url, sendRequest, "utf-8");
	}


	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			// Strips one trailing comma. A null mdn throws here and the empty map is returned.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String appId = param.getString("appId");
			String secretKey = param.getString("secretKey");
			// One value of t feeds both the sign and the timestamp field, so the two always match.
			// Formatting twice could cross a second boundary and produce different values.
			String t = fdt.format(new Date());
			String sign = MD5Util.getMD5(appId + secretKey + t);
			String prefix = param.getString("prefix");
			// srcId is taken only when callMdn is longer than the prefix. It keeps the characters
			// that follow the prefix length.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			param_map.put("appId", appId);
			param_map.put("timestamp", t);
			param_map.put("sign", sign);
			param_map.put("mobiles", mdn);
			param_map.put("content", content);
		} catch (Exception e) {
			// On failure, the map returned holds only the fields added before the error.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// on SUCCESS each entry of "data" is written as a separate submit record
		String result = "1";
		String desc = "conn:fail";
		String smsId = "0";
		try {
			// A null resp writes no record and returns "1".
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				String code = res.getString("code");
				JSONArray data = res.getJSONArray("data");
				if ("SUCCESS".equals(code)) {
					result = "0";
					for (int i = 0; i < data.size(); i++) {
						JSONObject jsonObject = data.getJSONObject(i);
						String mobile = jsonObject.getString("mobile");
						smsId = jsonObject.getString("smsId");
						String customSmsId = jsonObject.getString("customSmsId");
						// Each entry gets its own record, keyed by its mobile and smsId.
						writerSubmit(sendRequest, result, desc, smsId, false, mobile);
					}
				} else {
					desc = code;
					// For a non-SUCCESS reply, the code becomes desc and smsId stays "0".
					writerSubmit(sendRequest, result, desc, smsId, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
			// A fallback record is written only while result is still "1", meaning the failure
			// came before SUCCESS was read, for example when the reply is not JSON. Once result is
			// "0", the catch writes nothing.
			if ("1".equals(result)) {
				writerSubmit(sendRequest, result, desc, smsId, false);
			}
		}
		return result;
	}
	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		// This local param hides the inherited config field for the rest of the method.
		Map<String, String> param = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param != null) {
			// If the post throws, processResponse receives this placeholder "1".
			String resp = "1";
			try {
				resp = HttpClientUtil.post(send_url, param, charset);
				log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param + ",resp:" + resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			// A separate try logs processResponse failures with their own duration, and the
			// returned result stays "1".
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			long duration = System.currentTimeMillis() - begin;
			// This duration covers building the request, posting it and processing the reply.
			log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param + ",resp:" + resp + " (" + duration + "ms)");
		}
		return result;
		
	}
	
}
