/*
 * Submits a templated multimedia message to the provider's sendVsms endpoint and records the
 * outcome. sendSms applies the configured rate control, builds a signed JSON body with
 * createRequestJson, and posts it. It then always passes the response text, or its default when
 * posting failed, to processResponse. That method maps the text to a result code and writes the
 * submit record. Settings such as sendurl, appKey, secret, reportUrl and speed come from the
 * inherited param object.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD2;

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
	 * One SpeedControlUtil per connection instance, reused by every sendSms call on that instance.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		String sendurl = param.getString("sendurl");
		sendurl = sendurl + "/sendVsms";
		JSONObject param_json = createRequestJson(sendRequest);
		String result = "1";
		String resp = "1";
		long begin = System.currentTimeMillis();
		try {
			// A positive speed setting throttles through controlSpeed; a missing or non-positive
			// value goes through getSpeed instead.
			Integer speed = param.getInteger("speed");
			if (null != speed && speed > 0) {
				speedUtil.controlSpeed(speed, param);
			} else {
				speedUtil.getSpeed(param);
			}
			// If this post throws, resp keeps its initial value "1" and is still handed to
			// processResponse below.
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
		JSONObject json = new JSONObject();
		try {
			String mobile = sendRequest.getMdn();
			String modeId = sendRequest.getChannelTemplateId();
			String appKey = param.getString("appKey");
			String secret = param.getString("secret");
			String reportUrl = param.getString("reportUrl");
			// Only one trailing comma is removed, so "a,b," becomes "a,b" before splitting.
			if (mobile.endsWith(",")) {
				mobile = mobile.substring(0, mobile.lastIndexOf(","));
			}
			String[] mobiles = mobile.split(",");
			// With vars, vars entry i is paired with mobiles[i], so there must be at least as many
			// numbers as vars entries. Otherwise the index error lands in the catch and the partly
			// built json is returned.
			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				JSONArray mobileVars = new JSONArray();
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var = vars.getJSONObject(i);
					JSONObject mobileVar = new JSONObject();
					String phone = mobiles[i];
					mobileVar.put("mobile", phone);
					StringBuffer sb = new StringBuffer();
					// Values are read by keys v1..vN, N being the entry's key count, and joined
					// with commas: {"v1":"A","v2":"B"} gives "A,B".
					for (int j = 0; j < var.size(); j++) {
						int a = j + 1;
						if (a == var.size()) {
							sb.append(var.get("v" + a));
						} else {
							sb.append(var.get("v" + a));
							sb.append(",");
						}
					}
					mobileVar.put("vars", sb.toString());
					mobileVars.add(mobileVar);
				}
				json.put("mobiles", mobileVars);
			} else {
				json.put("mobiles", mobiles);
			}
			// ts is Unix time in seconds; the same value is sent in the body and fed into the
			// signature, so both must come from this one variable.
			String ts = Long.toString(System.currentTimeMillis() / 1000);
			// The signature input is modeId+ts+appKey+secret, URL-encoded as UTF-8 and then
			// MD5-hashed through MD5Util.
			String sign = URLEncoder.encode(modeId + ts + appKey + secret, "UTF-8");
			json.put("appKey", appKey);
			json.put("modeId", modeId);
			json.put("notifyUrl", reportUrl);
			json.put("ts", ts);
			json.put("sign", MD5Util.getMD5(sign));

		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}

		return json;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			// A null response leaves the defaults: result "1", smsId "0" and desc "conn:fail".
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				JSONObject rets = res.getJSONObject("rets");
				// Success is code "0"; rets.taskId becomes the smsId, the same field SmsRPTService
				// reads as taskId from delivery reports.
				if ("0".equals(res.getString("code"))) {
					result = "0";
					smsId = rets.getString("taskId");
				} else {
					desc = res.getString("msg");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			// The submit record is written here too, with whatever result, desc and smsId were set
			// before the exception.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;

	}

	/**
	 * This connection builds a JSON body instead, so the map form returns null.
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {

		return null;
	}
}
