/*
 * Sends SMS to an HTTP gateway configured in param. sendSms throttles through SpeedControlUtil and
 * then delegates to the base class's sendSms with the configured URL. createRequestmap builds the
 * form fields: account, MD5 password, type, numbers, empty subCode and content. processResponse
 * turns the JSON reply into a result code and records the submit through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.aitaoydwd;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");// 发送地址
		Integer speed = param.getInteger("speed");

		// A positive "speed" setting is enforced through controlSpeed; a missing or non-positive
		// one goes through getSpeed instead, both on the same per-connection SpeedControlUtil.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}

		return super.sendSms(send_url, sendRequest);
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();

			// The two identical checks strip at most two trailing commas, so "13800000000,,"
			// becomes "13800000000"; a third trailing comma would remain.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String username = param.getString("username");// 用户名
			String password = param.getString("password");// 密码
			String smsType = param.getString("smsType");
			param_map.put("account", username);
			// 密码用MD5加密后传递
			param_map.put("password", MD5Util.getMD5(password));
			param_map.put("smsType", smsType);
			// 单发，传一个手机号；群发，多个号码用逗号隔开
			param_map.put("mobile", mdn);
			param_map.put("subCode", "");
			param_map.put("content", content);
		} catch (Exception e) {
			// If any step throws, for example on a null mdn, the map is still returned with only
			// the entries added before the failure.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String jsonStr) {
		// These defaults describe a connection failure and stand unchanged when jsonStr is null.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (jsonStr != null) {
				JSONObject json = JSONObject.parseObject(jsonStr);
				String subStat = json.getString("subStat");
				// Only subStat "r:000" counts as accepted and records result "0" with the
				// gateway's smsId. Any other status keeps result "1" and uses subStatDes as desc.
				if ("r:000".equals(subStat)) {
					result = "0";
					smsId = json.getString("smsId");
					desc = "success";
				} else {
					desc = json.getString("subStatDes");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		} finally {
			// Runs on every path, so a body that cannot be read is recorded with the defaults.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;

	}
}
