/*
 * Sends outbound SMS over HTTP for one channel. sendSms reads the target URL and a rate from the
 * shared param object, paces the call through a static SpeedControlUtil, then hands off to the
 * base class. The base class uses createRequestmap to build the form fields and processResponse to
 * interpret the reply. The request is signed with an uppercase MD5 over a fixed field order plus
 * the configured key, and every reply, success or failure, is recorded through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.borui1020;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	private static Map<String, String> template = new HashMap<String, String>();

	/**
	 * Static, so every instance of this class paces through the same SpeedControlUtil object.
	 */
	private static SpeedControlUtil speedUtil = new SpeedControlUtil();

	/**
     * 
     * 
     * 发送短信调用send_url接口
     */
	@Override
	public String sendSms(SendRequest sendRequest) {

		// 初始化参数
		String send_url = param.getString("sendurl");

		Integer speed = param.getInteger("speed");

		// A positive configured speed goes to controlSpeed; a missing, zero or negative one leaves
		// the decision to getSpeed with only param.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		return super.sendSms(send_url, sendRequest, "utf-8", false, false);
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();

			// Only the last trailing comma is removed, so "a,b," becomes "a,b".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			String prefix = param.getString("prefix");

			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}

			String member = param.getString("member");
			String key = param.getString("key");
			// 获取unix时间戳
			long timestamp = System.currentTimeMillis() / 1000;
			String time = String.valueOf(timestamp);

			param_map.put("member", member);
			param_map.put("content", content);
			param_map.put("phone", mdn);
			param_map.put("timestamp", time);

			
			// 计算签名
			StringBuffer sb = new StringBuffer();
			// The signed text has a fixed order: content, member, phone, timestamp (Unix seconds),
			// then key. The values are used raw, so the MD5 is taken over exactly these
			// characters.
			sb.append("content=" + content + "&member=" + member + "&phone="+mdn+"&timestamp="+time+"&key=");
			sb.append(key);
			String sign = MD5Util.getMD5(sb.toString()).toUpperCase();
			
			param_map.put("sign", sign);

		} catch (Exception e) {
			// Any failure (for example a null mdn, or a null callMdn with a prefix set) is only
			// logged, and the map built so far is returned, possibly without a sign field.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// 0成功，1失败
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				String code = res.getString("rst");

				// Success needs the rst field to be the text true, and then id becomes the submit
				// id; otherwise msg becomes the description. A null response keeps result 1 and
				// desc conn:fail.
				if ("true".equals(code)) {
					result = "0";
					smsId = res.getString("id");
				} else {
					desc = res.getString("msg");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
			// A parse failure still records the submit, using whatever values were set before the
			// exception.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}

}
