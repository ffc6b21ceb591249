/*
 * Sends SMS through an HTTP channel configured by the inherited param settings. The one-argument
 * sendSms applies speed control and then calls the three-argument sendSms. That method builds a
 * JSON body with createRequestJson, posts it with HttpClientUtil, and passes the reply to
 * processResponse. processResponse records each outcome through writerSubmit and yields "0" for
 * success or "1" for failure. Every request carries a fresh transaction id, and its MD5 signature
 * combines that id with the account credentials.
 */
package cn.com.talrolor.sms.channel.http.template.mmsbaiwu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	public static FastDateFormat fast = FastDateFormat
			.getInstance("yyyyMMddHHmmss"); // 时间格式yyyyMMddHHmmss

	/**
	 * Matches one key=value pair of a form-encoded string. Group 1 is a key containing no = or &,
	 * and group 2 is the value up to the next &.
	 */
	private static String parsePattern = "([^=&]+)=([^&]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);

	/**
	 * One SpeedControlUtil per connection instance, so throttling state is shared by all sends
	 * made through this object.
	 */
	SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl"); // 接口调用url
		Integer speed = param.getInteger("speed");
		// A positive configured speed is passed to controlSpeed. A missing, zero or negative speed
		// leaves getSpeed to work from the channel settings alone.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}

		return sendSms(send_url, sendRequest, "utf-8");
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";

			String mdn = sendRequest.getMdn();
			sendRequest.getContent();

			String callMdn = sendRequest.getCallMdn(); // 扩展码

			String materialId = sendRequest.getChannelTemplateId(); // 物料编码

			String prefix = param.getString("prefix"); // 扩展码前缀
			if (prefix != null && !"".equals(prefix)
					&& callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			String userId = param.getString("userId");// 用户名
			String userPwd = param.getString("userPwd");// 密码
			String serviceCode = param.getString("serviceCode");// 业务编码

			String sign = getSign(userId, userPwd, serviceCode);

			param_map.put("userId", userId);
			param_map.put("userPwd", userPwd);
			param_map.put("serviceCode", serviceCode);
			param_map.put("sign", sign);
			param_map.put("materialId", materialId);

			// content数组
			JSONArray contentJsonArray = new JSONArray();

			JSONArray param = new JSONArray();

			if (sendRequest.getVars() != null
					&& !"".equals(sendRequest.getVars())) {
				param = JSONArray.parseArray(sendRequest.getVars());
			}

			String[] mdns = mdn.split(",");
			for (String m : mdns) {
				JSONObject json = new JSONObject();
				json.put("mobile", m);
				json.put("param", param);

				contentJsonArray.add(json);
			}
			param_map.put("content", "");

		} catch (Exception e) {
			log.error(" fail_" + e.getMessage(), e);
		}

		return param_map;
	}

	/**
	 * Builds the request body. If any step throws, the error is logged and the partly filled
	 * object is returned, so a caller can receive a body without content.
	 */
	public JSONObject createRequestJson(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";

			String mdn = sendRequest.getMdn();
			sendRequest.getContent();

			String callMdn = sendRequest.getCallMdn(); // 扩展码

			String materialId = sendRequest.getChannelTemplateId(); // 物料编码

			String prefix = param.getString("prefix"); // 扩展码前缀
			// The prefix is stripped from the extension code only when callMdn is longer than the
			// prefix. For example, prefix "1068" and callMdn "1068123" give "123".
			if (prefix != null && !"".equals(prefix)
					&& callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			String userId = param.getString("userId");// 用户名
			String userPwd = param.getString("userPwd");// 密码
			String serviceCode = param.getString("serviceCode");// 业务编码
			 // A new UUID is made per request and used both as the transactionId field and inside
			 // the signature, so the two always match.
			 String transactionId= String.valueOf(UUID.randomUUID());

			String sign = getSign(userId, userPwd, transactionId);

			param_map.put("userId", userId);
			param_map.put("userPwd", userPwd);
			param_map.put("serviceCode", serviceCode);
			param_map.put("transactionId", transactionId);
			param_map.put("sign", sign);
			param_map.put("materialId", materialId);

			// content数组
			JSONArray contentJsonArray = new JSONArray();

			JSONArray param = new JSONArray();

			if (sendRequest.getVars() != null
					&& !"".equals(sendRequest.getVars())) {

				// Only the first element of vars is used. It is wrapped back into a one-element
				// array and split per key, so [{"v1":"a","v2":"b"},{...}] yields
				// [{"v1":"a"},{"v2":"b"}].
				JSONArray jsonArray = JSONArray.parseArray(sendRequest
						.getVars());
				StringBuilder sb = new StringBuilder();
				sb.append("[").append(jsonArray.getString(0)).append("]");
				param = getParams(sb.toString());
			}

			log.info("vars:" + sendRequest.getVars() + ",param:" +
					param.toJSONString());

			// Every mobile in the comma-separated list gets its own content entry, and all entries
			// share the same param array.
			String[] mdns = mdn.split(",");
			for (String m : mdns) {
				JSONObject json = new JSONObject();
				json.put("mobile", m);
				json.put("param", param);

				contentJsonArray.add(json);
			}
			param_map.put("content", contentJsonArray);

		} catch (Exception e) {
			log.error(" fail_" + e.getMessage(), e);
		}

		return param_map;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest,
			String charset) {
		// "1" (failure) is returned unchanged when mdn is empty or null, because the send block is
		// skipped.
		String result = "1";
		String mdn = sendRequest.getMdn();

		long begin = System.currentTimeMillis();

		JSONObject param_map = createRequestJson(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// 日志中不输出密码
			JSONObject logParams = new JSONObject(param_map);
			logParams.put("userPwd", "******");
			log.info(channelId + "," + Thread.currentThread().getName()
					+ ":param_map:" + logParams);
			// This fallback body is kept when the post throws. It has no "code" field, so
			// processResponse takes its else branch and records a failure with "connection:fail".
			String resp = "{"
					+ "\"result\":\""
					+ "99"
					+ "\","
					+ "\"desc\":\""
					+ "TIMEOUT" + "\"}";

			try {
				resp = HttpClientUtil.post(send_url, param_map, charset);
				log.info(channelId + "," + Thread.currentThread().getName()
						+ ":resp:" + resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName()
						+ ",sendurl:" + send_url + ":param_map:" + logParams
						+ ",resp:" + e.getMessage() + " (" + duration + "ms)",
						e);
			}

			// 执行报文解析
			try {
				// Parsing errors are logged here and result stays "1". An HTTP failure still
				// reaches this step with the fallback body.
				result = this.processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName()
						+ ",sendurl:" + send_url + ":param_map:" + logParams
						+ ",processResponse:" + e.getMessage() + " ("
						+ duration + "ms)", e);
			}

			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + send_url + ":param_map:" + logParams
					+ ",resp:" + resp + " (" + duration + "ms)");
		}

		return result;
	}

	// 将返回的response结果转换为JSONObject
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";

		try {
			if (resp != null && !"".equals(resp)) {
				JSONObject res = JSONObject.parseObject(resp);

				String code = res.getString("code");
				if (code != null && "VMS00000".equals(code)) {

					JSONArray data = res.getJSONArray("data");
					for (int i = 0; i < data.size(); i++) {
						JSONObject json = data.getJSONObject(i);
						String dataCode = json.getString("code");
						if (dataCode != null && "VMS00000".equals(dataCode)) {

							result = "0";
						} else {
							result = "1";
						}
						smsId = json.getString("msgId");
						desc = json.getString("msg");
						writerSubmit(sendRequest, result, desc, smsId, true, json.getString("mobile"));

						log.info("sendRequest:" + sendRequest + ",result:"
								+ result + ",desc:" + desc + ",smsId:" + smsId);
					}
				} else {
					// A non-success top-level code is recorded once for the whole request, with
					// the defaults "1", "0" and "connection:fail".
					writerSubmit(sendRequest, result, desc, smsId, true);

					log.info("sendRequest:" + sendRequest + ",result:" + result
							+ ",desc:" + desc + ",smsId:" + smsId);
				}
			}
		} catch (Exception e) {
			// A parse failure, such as a non-JSON reply or a missing data array, is recorded with
			// the values reached so far.
			writerSubmit(sendRequest, result, desc, smsId, true);

			log.error(resp + "_" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * 签名计算方法 MD5（userId+userPwd+transactionId）
	 */
	public String getSign(String userId, String userPwd, String transactionId) {

		// The three parts are joined with no separator before hashing, so "u1", "p1" and "t1" are
		// signed as MD5 of "u1p1t1".
		String sign = userId + userPwd + transactionId;
		try {
			sign = MD5Util.getMD5(sign);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return sign;

	}

	/**
	 * 
	 * @param vars
	 * @return [{"v1": "111"}, {"v2": "222"}, {"v3": "333"}]
	 */

	public static JSONArray getParams(String vars) {
		JSONArray originalArray = JSONArray.parseArray(vars);
		List<JSONObject> newArray = new ArrayList<>();

		for (int i = 0; i < originalArray.size(); i++) {
			JSONObject jsonObject = originalArray.getJSONObject(i);

			for (String key : jsonObject.keySet()) {
				JSONObject newObj = new JSONObject();
				newObj.put(key, jsonObject.get(key));
				newArray.add(newObj);
			}
		}

		// The list is serialized and parsed again to return it as a JSONArray.
		JSONArray newArrayJson = JSONArray.parseArray(newArray.toString());
		return newArrayJson;

	}

	/**
	 * Shows the first-element wrapping done in createRequestJson, printing the first object of the
	 * sample array inside brackets.
	 */
	public static void main(String[] args) {
		String msg = "[{\"v1\":\"1111\",\"v2\":\"2222\",\"v3\":\"3333\"},{\"v1\":\"1111\",\"v2\":\"2222\",\"v3\":\"3333\"}]";
		JSONArray jsonArray = JSONArray.parseArray(msg);
		String string = jsonArray.getString(0);
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(string).append("]");
		System.out.println(sb.toString());

	}
}
