/*
 * Sends one templated SMS over HTTP and records the outcome. sendSms first paces the call through
 * SpeedControlUtil, then appends the single-task path to the configured base URL and hands off to
 * sendSmsJson. sendSmsJson builds the signed form fields with createRequestJSON, posts them, and
 * passes the raw reply to processResponse. processResponse reads the JSON reply, picks a result
 * code and message id, and writes the submit record through writerSubmit. The returned result is
 * "0" for an accepted request and "1" otherwise, including when the number is empty or the post
 * fails.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxinOne;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat
			.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

	public static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger(
			"redis.summary.interval", 10);// 默认值10

	/**
	 * One SpeedControlUtil per connection instance, used by every sendSms call made on it.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		// A positive "speed" parameter makes controlSpeed pace this call; a missing, zero or
		// negative value goes to getSpeed instead.
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		// createRequestJSON rebuilds the same suffix for the signature, so the two must stay
		// identical or the signed URL will differ from the posted one.
		send_url = send_url + "/rest/v1.0/task/single";
		log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	public Map<String, String> createRequestJSON(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();

		try {
			String send_url = param.getString("sendurl");
			send_url = send_url + "/rest/v1.0/task/single";
			String template_id = sendRequest.getChannelTemplateId();
			String phone_no = sendRequest.getMdn();
			String sign = "";
			String api_key = param.getString("api_key");
			String secret_key = param.getString("secret_key");
			String srcId = "";
			String prefix = param.getString("prefix");
			String callInNumber = sendRequest.getCallMdn();
			// Only the prefix length is used, not its content: with prefix "1065" and call number
			// "106512", srcId is "12". If no prefix is set, or the call number is not longer than
			// the prefix, srcId stays empty and no extNo is signed or sent.
			if (prefix != null && !"".equals(prefix)) {
				if (callInNumber.length() > prefix.length()) {
					srcId = callInNumber.substring(prefix.length());
				}
			}
			// Whole seconds; the same value goes into both the signature and the timestamp field.
			Number timestamp = System.currentTimeMillis() / 1000;
			// The signed text is "POST", the full URL, the name=value pairs in alphabetical name
			// order with no separators, then the secret key, all URL-encoded as UTF-8 and
			// MD5-hashed. Each later branch recomputes it from scratch, so that it covers exactly
			// the fields sent: extNo goes between api_key and phone_no, and vars goes after
			// timestamp.
			sign = MD5Util.getMD5(URLEncoder.encode("POST" + send_url
					+ "api_key" + "=" + api_key + "phone_no" + "=" + phone_no
					+ "template_id" + "=" + template_id + "timestamp" + "="
					+ timestamp + secret_key, "utf-8"));
			if (StringUtils.isNotBlank(srcId)) {
				sign = MD5Util.getMD5(URLEncoder.encode("POST" + send_url
						+ "api_key" + "=" + api_key + "extNo=" + srcId
						+ "phone_no" + "=" + phone_no + "template_id" + "="
						+ template_id + "timestamp" + "=" + timestamp
						+ secret_key, "utf-8"));
			}
			if (sendRequest.getVars() != null) {
				String vars = sendRequest.getVars();
				JSONArray jsonVar = JSONArray.parseArray(vars);
				// Only the first element of the vars array is sent and signed, and any further
				// elements are dropped. An empty array raises an exception here, and the catch
				// below then returns the map still empty.
				String var = jsonVar.get(0).toString();
				param_map.put("vars", var);
				sign = MD5Util.getMD5(URLEncoder.encode("POST" + send_url
						+ "api_key" + "=" + api_key + "phone_no" + "="
						+ phone_no + "template_id" + "=" + template_id
						+ "timestamp" + "=" + timestamp + "vars" + "=" + var
						+ secret_key, "utf-8"));
				if (StringUtils.isNotBlank(srcId)) {
					sign = MD5Util.getMD5(URLEncoder.encode("POST" + send_url
							+ "api_key" + "=" + api_key + "extNo=" + srcId
							+ "phone_no" + "=" + phone_no + "template_id" + "="
							+ template_id + "timestamp" + "=" + timestamp
							+ "vars" + "=" + var + secret_key, "utf-8"));
				}
			}

			param_map.put("template_id", template_id.trim());
			param_map.put("api_key", api_key);
			param_map.put("phone_no", phone_no);
			param_map.put("timestamp", timestamp.toString());
			param_map.put("sign", sign);
			if (StringUtils.isNotBlank(srcId)) {
				param_map.put("extNo", srcId);
			}

		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}

		return param_map;

	}

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,
			String charset) {
		// Stays "1" when the number is empty or null: the post is skipped and no submit record is
		// written.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> params = createRequestJSON(sendRequest);
		if (!"".equals(mdn) && mdn != null && params != null) {
			// If the post throws, resp keeps "1" and still goes to processResponse. Whether
			// parsing fails or finds no "200" ret_code, the submit is recorded as a failure.
			String resp = "1";
			try {
				resp = HttpClientUtil.post(send_url, params, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + sendRequest.getTaskId() + ":param:"
						+ params + ",resp:" + resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + sendRequest.getTaskId() + ":param:"
						+ params + ",resp:" + e.getMessage() + " ("
						+ duration + "ms)", e);
			}

			// 处理结果
			try {

				result = this.processResponse(sendRequest, resp);

			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + sendRequest.getTaskId() + ":param:"
						+ params + ",processResponse:" + e.getMessage() + " ("
						+ duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * Only ret_code "200" counts as success. The task id is read from "resp", a JSON string nested
	 * inside the reply. A null reply keeps desc "conn:fail", and any other code sets the failure
	 * description. The catch repeats writerSubmit, so a parse error still leaves a submit record
	 * carrying whatever values were set before it failed.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {

		String result = "1";

		String msgId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("200".equals(res.getString("ret_code"))) {
					result = "0";
					String respMsg = res.getString("resp");
					JSONObject respJSON = JSONObject.parseObject(respMsg);
					msgId = respJSON.getString("task_id");
				} else {
					desc = "发送失败";
				}
			}
			// 提交
			writerSubmit(sendRequest, result, desc, msgId, false);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, msgId, false);
			e.printStackTrace();
			log.error(msgId + "_" + e.getMessage(), e);
		}

		return result;
	}

}
