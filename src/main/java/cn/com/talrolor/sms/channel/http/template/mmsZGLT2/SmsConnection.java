/*
 * Submits an outgoing message to the gateway configured in param and records the outcome. sendSms
 * applies rate control, chooses the endpoint path by whether the request carries vars, and passes
 * the URL to sendSmsJson. sendSmsJson builds the JSON body with createRequestJson, posts it with
 * HttpClientUtil, and hands the raw reply to processResponse. processResponse reports the result
 * through writerSubmit. The returned result string is "0" for an accepted submission and "1"
 * otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT2;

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
	// 时间格式
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * One instance per connection object; sendSms hands it the channel param on every call.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		// speed comes from the channel config; null, zero or a negative value takes the getSpeed
		// branch instead of controlSpeed.
		Integer speed = param.getInteger("speed");
		// 控制速率
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}

		String encode = "UTF-8";
		String send_url = this.param.getString("sendurl");
		// A non-empty vars string means per-recipient template parameters, sent to the cuParamSend
		// path; otherwise the plain send path is used, e.g. sendurl "S" becomes
		// "S/api/cuParamSend" or "S/api/send".
		if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
			send_url += "/api/cuParamSend";
		} else {
			send_url += "/api/send";
		}
		String res = sendSmsJson(send_url, sendRequest, encode);
		return res;
	}
	
	@Override
	public String sendSmsJson(String sendurl, SendRequest sendRequest, String charect) {
		String result = "1";
		JSONObject param_json = createRequestJson(sendRequest);
		// resp starts as "1" so that if the post throws, processResponse still receives a non-null
		// string.
		String resp = "1";
		// begin is taken before the post so both the success log and the failure log carry the
		// elapsed milliseconds.
		long begin = System.currentTimeMillis();
		try {
			resp = HttpClientUtil.post(sendurl, param_json, "utf-8", false);
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ":" + "param:" + param_json + ","
					+ "resp:" + resp + " (" + duration + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":" + "param:" + param_json + ","
					+ "resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}
		result = processResponse(sendRequest, resp);
		return result;
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	/**
	 * Builds the authenticated body: appKey, authenticator, ts, mmsId (the channel template id)
	 * and a phones array with one object per number.
	 */
	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:" + sendRequest);
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();
			// A trailing comma is stripped, so "a,b," becomes "a,b" before splitting.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = this.param.getString("prefix");
			// prefix is checked first, so callMdn is read only when a prefix is configured; prefix
			// "106" with callMdn "10690001" gives srcId "90001".
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			String appKey = this.param.getString("appKey");
			Long ts = System.currentTimeMillis();
			String secret = this.param.getString("secret");
			// authenticator is the MD5 of appKey, the millisecond timestamp and secret
			// concatenated in that order; the same ts value goes into the body as a string.
			String authenticator = MD5Util.getMD5(appKey + ts + secret);

			param_map.put("appKey", appKey);
			param_map.put("authenticator", authenticator);
			param_map.put("ts", ts + "");
			param_map.put("mmsId", channelTemplateId);
			List<String> list = Arrays.asList(mdn.split(","));
			JSONArray phones = new JSONArray();
			// vars is a JSON array with one object per recipient, matched by position: entry i
			// pairs with the i-th number, so vars must not have more entries than there are
			// numbers.
			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
				StringBuffer sb = new StringBuffer();
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				for (int i = 0; i < vars.size(); i++) {
					String param = null;
					JSONObject var = vars.getJSONObject(i);
					JSONObject json = new JSONObject();
					String phone = list.get(i);
					// Keys v1 to vN are read in order, N being the object's size, and joined with
					// commas: {"v1":"a","v2":"b"} gives param "a,b".
					for (int i1 =1; i1 <= var.size(); i1++) {
						String val = var.getString("v" + i1);
						if (i1==1) {
							param = val;
						} else {
							param += ("," + val);
						}
					}
					json.put("phone", phone);
					json.put("param", param);
					phones.add(json);
				}
			} else {
				// Without vars, each number becomes an object holding only phone.
				for (String phone : list) {
					JSONObject json = new JSONObject();
					json.put("phone", phone);
					phones.add(json);
				}
			}
			
			param_map.put("phones", phones);
			
		} catch (Exception e3) {
			log.error("md5 password fail_" + e3.getMessage(), e3);
		}
		return param_map;
	}

	/**
	 * Code "0000" gives result "0" with smsId taken from transId; any other code keeps "1" with
	 * the reply's msg as desc. A null reply keeps desc "conn:fail" and smsId "0". The catch path
	 * also calls writerSubmit, with whatever values were set before the failure.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:" + "fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("0000".equals(res.getString("code"))) {
					result = "0";
					smsId = res.getString("transId");// 获取具体返回的msgid
				} else {
					desc = res.getString("msg");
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
}
