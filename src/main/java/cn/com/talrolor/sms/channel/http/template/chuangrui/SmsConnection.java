/*
 * Sends template messages through an HTTP video-message API. sendSms throttles by the configured
 * speed, appends the send path to the base URL and delegates to sendSmsJson. sendSmsJson builds
 * the form fields with createRequestmap, posts them, and logs a copy without the secret. It then
 * hands the raw reply to processResponse, which records the outcome through writerSubmit and
 * returns "0" or "1". Every setting comes from the inherited param object, so it must be populated
 * before sending.
 */
package cn.com.talrolor.sms.channel.http.template.chuangrui;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创瑞
 */
public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		// A positive speed calls controlSpeed with that rate; a missing, zero or negative value
		// falls back to getSpeed, and both read the same param.
		Integer speed = param.getInteger("speed");
		if (speed != null && speed>0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		send_url = send_url + "/video/api/send";
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public String sendSmsJson(String sendurl, SendRequest sendRequest, String charect) {
		Map<String, String> param_map = createRequestmap(sendRequest);
		// logged copy without the secret
		Map<String, String> log_map = new HashMap<>(param_map);
		log_map.remove("secret");
		// Both start as "1", so a failed post still reaches processResponse with this placeholder
		// reply rather than null.
		String result = "1";
		String resp = "1";
		long begin = System.currentTimeMillis();
		try {
			resp = HttpClientUtil.post(sendurl, param_map, "utf-8");
			long duration = (System.currentTimeMillis() - begin);
			log.info(
					channelId + "," + Thread.currentThread().getName() + ",url:" + sendurl + "param:" + log_map + ",resp:"
							+ resp + " (" + duration + "ms)");
		} catch (Exception e) {
			long duration = (System.currentTimeMillis() - begin);
			log.error(
					channelId + "," + Thread.currentThread().getName() + ",url:" + sendurl + "param:" + log_map + ",resp:"
							+ e.getMessage() + " (" + duration + "ms)",
					e);
		}
		result = processResponse(sendRequest, resp);
		return result;
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:"+ sendRequest);
		Map<String, String> param_map = new HashMap<>();
		try {
			String	srcId = "";
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();
			// Only one trailing comma is removed, e.g. "13800000000,13900000000," becomes
			// "13800000000,13900000000"; the list is split on commas further down.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// With prefix "1069" and callMdn "106912", srcId becomes "12"; a callMdn no longer
			// than the prefix leaves srcId empty.
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			String accesskey = param.getString("accesskey");
			String secret = param.getString("secret");
			param_map.put("accesskey", accesskey);
			param_map.put("secret", secret);
			param_map.put("templateId", channelTemplateId);
			String[] mobiles = mdn.split(",");
			JSONObject jsonObject = new JSONObject();
			// vars is a JSON array matched by index to the mobile list. Each element's values are
			// read under keys v1 up to v<size> and joined with commas, so [{"v1":"Tom","v2":"5"}]
			// for 13800000000 yields Data {"13800000000":"Tom,5"}. When Data is sent, no mobile
			// field is added.
			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var = vars.getJSONObject(i);
					String var_item = "";
					for (int i1 = 1; i1 <= var.size(); i1++) {
						String var_key = "v" + i1;
						String value = var.getString(var_key);
						var_item = var_item + value + ",";
					}
					// Drops the final comma; an element with no keys leaves an empty string.
					if (var_item.length() > 1) {
						var_item = var_item.substring(0, var_item.length() - 1);
					}
					jsonObject.put(mobiles[i], var_item);
				}
				param_map.put("Data", jsonObject.toJSONString());
			} else {
				param_map.put("mobile", mdn);
			}

		} catch (Exception e) {
			// Any failure is logged and the fields filled so far are returned, so the request can
			// lack templateId or recipients.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			// A null reply writes nothing and returns "1". Code "0" stores batchId as the submit
			// id with result "0"; any other code records the provider's msg as the description.
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				String code = res.getString("code");
				if ("0".equals(code)) {
					smsId = res.getString("batchId");
					result = "0";
					writerSubmit(sendRequest, result, desc, smsId, false);
				} else {
					desc = res.getString("msg");
					writerSubmit(sendRequest, result, desc, smsId, false);
				}
			}

		} catch (Exception e) {
			// Replies that cannot be parsed are still recorded, with result "1", id "0" and the
			// default description.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

}
