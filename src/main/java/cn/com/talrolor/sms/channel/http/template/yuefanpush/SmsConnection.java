/*
 * Sends template-based rich messages through an HTTP channel and records the outcome. sendSms
 * throttles according to the configured speed, then passes the endpoint to the inherited sendSms3.
 * sendSms3 uses createRequestmap to build the form fields and processResponse to interpret the
 * reply. Settings such as url, account, password and superSmsType all come from the inherited
 * param object.
 */
package cn.com.talrolor.sms.channel.http.template.yuefanpush;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.http.template.yuefan.Base64Self;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	/**
	 * The fixed path /http/sendSuperSms is appended to the configured base url on every call.
	 */
	@Override
	public String sendSms(SendRequest sendRequest) {
		String url = param.getString("url");
		url += "/http/sendSuperSms";

		Integer speed = param.getInteger("speed");
		// A positive speed triggers throttling through controlSpeed. A missing, zero or negative
		// speed only calls getSpeed with the configuration.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}

		return sendSms3(url, sendRequest, "UTF-8");
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:" + sendRequest);
		Map<String, String> param_map = new HashMap<>();
		try {
			String mdn = sendRequest.getMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();

			String account = param.getString("account");
			String password = param.getString("password");
			String superSmsType = param.getString("superSmsType"); // 彩信类型

			// The channel receives the MD5 digest of the configured password, not the plain value.
			String passwordMD5 = MD5Util.getMD5(password);
			param_map.put("account", account);
			param_map.put("password", passwordMD5);
			param_map.put("superSmsType", superSmsType);
			
			JSONArray templateparam = new JSONArray();

			JSONObject json = new JSONObject();
			json.put("template", "0");
			// Only one trailing comma is removed, so "13800000000,13900000000," becomes
			// "13800000000,13900000000".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			// vars is parsed as a JSON array and only its first object is used. That object's
			// values are added in its key iteration order, so a first object holding the values x
			// and y gives a two-element templateparam and switches template from "0" to "1".
			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {

				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				JSONObject var = vars.getJSONObject(0);

				for (String str : var.keySet()) {
					templateparam.add(var.getString(str));
				}
				json.put("templateparam", templateparam);
				json.put("template", "1");
			}
			

			json.put("productid", channelTemplateId);
			json.put("phones", mdn);

			// The whole JSON payload is Base64-encoded with Base64Self and sent as the single
			// message field.
			String messageStrBase64 = Base64Self.encodeBase64(json);

			param_map.put("message", messageStrBase64);
			

		} catch (Exception e) {
			// Any exception in this block, not only one from hashing, is logged here, and the map
			// built so far is still returned.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// The defaults describe a failed submission. A null response leaves them as they are,
		// writes no submit record and returns "1".
		String result = "1";
		String smsId = "0";
		String mdn = "0";
		String desc = "conn:fail";

		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				JSONArray data = res.getJSONArray("data");
				// On code "0", one success record is written per element of data, each carrying
				// that element's msgid and phone. Any other code writes a single failure record
				// with the server's msg and smsId "0".
				if ("0".equals(res.getString("code"))) {
					result = "0";
					for (int i = 0; i < data.size(); i++) {
						JSONObject content = data.getJSONObject(i);
						smsId = content.getString("msgid");
						mdn = content.getString("phone");
						writerSubmit(sendRequest, result, desc, smsId, false, mdn);
					}
				} else {
					desc = res.getString("msg");
					writerSubmit(sendRequest, result, desc, smsId, false);
				}

			}
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}

		return result;
	}

}
