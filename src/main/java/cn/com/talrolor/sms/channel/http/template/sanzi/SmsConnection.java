/*
 * Sends template MMS through an HTTP gateway and records one submit result per recipient. sendSms
 * applies the speed setting and picks the endpoint, then sendSmsJson builds the body with
 * createRequestJson, signs the request and posts it. processResponse parses the reply and calls
 * writerSubmit. The endpoint choice and the body shape must agree: both test whether the request
 * carries a non-empty vars string. All settings (sendurl, accessKey, secretKey, extendCode, speed)
 * come from the inherited param object.
 */
package cn.com.talrolor.sms.channel.http.template.sanzi;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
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

		Integer speed = param.getInteger("speed");
		// A positive speed goes to controlSpeed; a missing, zero or negative value goes to
		// getSpeed instead.
		if (speed != null && speed > 0) {
			this.speedUtil.controlSpeed(speed, param);
		} else {
			this.speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		// Non-empty vars means per-recipient template parameters and the dotSend endpoint;
		// otherwise one shared message goes to bathSend. createRequestJson applies the same test
		// to choose between a sendItems array and a flat destNumber.
		if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
			send_url = send_url + "/api/mms/dotSend";
		} else {
			send_url = send_url + "/api/mms/bathSend";
		}

		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public String sendSmsJson(String sendurl, SendRequest sendRequest, String charect) {

		JSONObject param_json = createRequestJson(sendRequest);
		Map<String, String> header = new HashMap<>();

		// If the post throws, resp keeps this "1" and is still handed to processResponse, whose
		// catch then records "conn:fail".
		String result = "1";
		String resp = "1";
		long begin = System.currentTimeMillis();
		try {

			String t = System.currentTimeMillis() + "";
			String accessKey = param.getString("accessKey");
			String secretKey = param.getString("secretKey");
			// The token is the hex HMAC-SHA256 of accessKey followed by the millisecond timestamp,
			// keyed by secretKey. The same timestamp string goes in the Timestamp header so both
			// sides sign identical input.
			String token = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretKey).hmacHex(accessKey + t);

			header.put("Access-Key", accessKey);
			header.put("Access-Token", token);
			header.put("Timestamp", t);

			resp = HttpClientUtil.post(sendurl, param_json, "utf-8", header);
			long duration = System.currentTimeMillis() - begin;

			log.info(channelId + "," + Thread.currentThread().getName() + ",url:" + sendurl
					+ ",param:" + param_json + ",resp:" + resp + " (" + duration + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ",url:" + sendurl
					+ ",param:" + param_json + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}

		result = processResponse(sendRequest, resp);

		return result;
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {

		return null;
	}

	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:" + sendRequest);
		JSONObject param_json = new JSONObject();
		try {
			String srcId = "";

			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();

			// Only one trailing comma is stripped, so "A,B," becomes "A,B" before the split.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}

			String extendCode = param.getString("extendCode");
			String[] mobiles = mdn.split(",");

			JSONArray sendItems = new JSONArray();

			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				// The i-th vars object is paired with the i-th number. For example, vars
				// [{"v1":"x"},{"v1":"y"}] with mdn "A,B" yields items {destNumber:A,
				// templateParam:{v1:x}} and {destNumber:B, templateParam:{v1:y}}.
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var = vars.getJSONObject(i);
					JSONObject item = new JSONObject();
					item.put("destNumber", mobiles[i]);
					item.put("templateParam", var);
					if (!StringUtil.isNullOrEmpty(extendCode)) {

						item.put("extendCode", extendCode);
					}
					sendItems.add(item);
				}

				param_json.put("sendItems", sendItems);
			} else {
				// In the shared-message case, the comma-separated list is sent as one destNumber
				// string.
				param_json.put("destNumber", mdn);
				if (!StringUtil.isNullOrEmpty(extendCode)) {
					param_json.put("extendCode", extendCode);
				}
			}
			param_json.put("templateId", channelTemplateId);
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_json;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";

		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {

				JSONObject res = JSONObject.parseObject(resp);

				String code = res.getString("code");

				// An outer code "0" means the batch was accepted; each data entry then carries its
				// own code, uuid and destNumber. Each entry is written separately, and the
				// returned result reflects only the last entry.
				if ("0".equals(code)) {

					JSONArray data = res.getJSONArray("data");
					for (int i = 0; i < data.size(); i++) {

						JSONObject jsonObject = data.getJSONObject(i);
						String sendCode = jsonObject.getString("code");
						if("0".equals(sendCode)) {

							result = "0";
						}else {

							result = "1";
						}
						String destNumber = jsonObject.getString("destNumber");
						String message = jsonObject.getString("message");

						String uuid = jsonObject.getString("uuid");
						writerSubmit(sendRequest, result, message, uuid, false, destNumber);
					}
				} else {
					result = "1";
					writerSubmit(sendRequest, result, "request:fail", smsId, false);
				}

			}
		} catch (Exception e) {
			result = "1";

			writerSubmit(sendRequest, result, desc, smsId, false);
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

}
