/*
 * An HTTP SMS channel built on AbstractBaseConnection, configured through the inherited param
 * object. sendSms picks the endpoint and applies speed control. createRequestmap builds signed
 * form fields, and processResponse turns the JSON reply into submit records for each phone. A
 * non-empty vars value other than the literal text null selects the distinct endpoint and
 * per-recipient templated messages. Otherwise the batch endpoint sends one template to every
 * number.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3New2;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * FastDateFormat instances, unlike SimpleDateFormat, can be shared between threads, so these
	 * formats can be static.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		// Uses the same vars test as createRequestmap, so the endpoint always matches the request
		// shape built there.
		if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars()) && !"null".equals(sendRequest.getVars())) {
			send_url += "/sms/distinct/v1";
		} else {
			send_url += "/sms/batch/v1";
		}
		Integer speed = param.getInteger("speed");
		// 根据配置流控
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		return sendSms(send_url, sendRequest, "UTF-8", true, false);
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:" + sendRequest);
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();
			String appkey = param.getString("appkey");
			String appsecret = param.getString("appsecret");
			String appcode = param.getString("appcode");
			Long timestamp = System.currentTimeMillis();
			// The sign is the MD5 of appkey, appsecret and timestamp joined in that order; the
			// timestamp sent below is this same value.
			String sign = MD5Util.getMD5(appkey + appsecret + timestamp);
			// Only one trailing comma is removed: 138,139, becomes 138,139.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// With prefix 1069 and callMdn 106912, extend becomes 12; it stays empty when callMdn
			// is not longer than the prefix. callMdn must be non-null whenever a prefix is set.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			List<String> list = Arrays.asList(mdn.split(","));
			log.info(sendRequest.getVars());
			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars()) && !"null".equals(sendRequest.getVars())) {
				StringBuffer var_str = new StringBuffer();
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				JSONArray sms = new JSONArray();
				// The i-th object in vars belongs to the i-th phone in mdn; more objects than
				// phones makes list.get throw, and the map is returned without sms.
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var = vars.getJSONObject(i);
					JSONObject json = new JSONObject();
					String phone = list.get(i);
					json.put("phone", phone);
					json.put("extend", srcId);
					String msg = channelTemplateId;
					// For an object with N entries, keys v1..vN are appended as p1..pN: template
					// T1 with {v1:A, v2:B} gives T1,p1=A,p2=B.
					for (int j = 0; j < var.size(); j++) {
						int a = j + 1;
						String key = "v" + a;
						msg += (",p" + a + "=" + var.get(key));
					}
					json.put("msg", msg);
					sms.add(json);
				}
				param_map.put("sms", sms.toJSONString());
			} else {
				param_map.put("phone", mdn);
				param_map.put("extend", srcId);
				param_map.put("msg", channelTemplateId);
			}
			param_map.put("appkey", appkey);
			param_map.put("appcode", appcode);
			param_map.put("sign", sign);
			param_map.put("timestamp", timestamp + "");
		} catch (Exception e) {
			// Any failure is logged, and the map as filled so far is returned.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// The defaults describe a connection failure; a null resp keeps them and writes no record.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// A top-level code of 00000 leads to per-item handling of the JSON array held in
				// result.
				if ("00000".equals(res.getString("code"))) {
					String response = res.getString("result");
					if (response != null && !"".equals(response)) {
						JSONArray resArray = JSONArray.parseArray(response);
						for (int i = 0; i < resArray.size(); i++) {
							JSONObject re = (JSONObject) resArray.get(i);
							String phone = re.getString("phone");
							desc = re.getString("desc");
							// Each item writes its own record for its phone. result becomes 0 once
							// any item succeeds and stays 0, while desc keeps the text of the last
							// item.
							if ("00000".equals(re.getString("status"))) {
								result = "0";
								// The top-level uid is preferred, and the item's uid is used when
								// it is blank.
								smsId = res.getString("uid");
								if (StringUtils.isBlank(smsId)) {
									smsId = re.getString("uid");
								}
								writerSubmit(sendRequest, result, desc, smsId, false, phone);
							} else {
								writerSubmit(sendRequest, "1", desc, "0", false, phone);
							}
						}
					}
				} else {
					desc = res.getString("desc");
					// A rejected request writes a single record through the five-argument
					// writerSubmit, which takes no phone.
					writerSubmit(sendRequest, result, desc, smsId, false);
				}
			}
		} catch (Exception e) {
			// Records written before the exception remain; this extra record carries whatever
			// result, desc and smsId held at that point.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}
}
