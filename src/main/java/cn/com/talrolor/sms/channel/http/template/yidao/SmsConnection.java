/*
 * Builds the submit request for one SMS channel, posts it through the inherited flow, and reads
 * the reply. sendSms throttles first, then passes the configured sendurl to the base-class
 * sendSms. createRequestmap and processResponse override base-class hooks and read settings from
 * the inherited param object: sendurl, speed, username, password and prefix. Every processResponse
 * call writes exactly one submit record.
 */
package cn.com.talrolor.sms.channel.http.template.yidao;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * FastDateFormat is thread-safe, so this one shared instance can format timestamps for all
	 * threads.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive speed throttles through controlSpeed. A missing, zero or negative speed goes
		// to getSpeed instead, and both calls read the same param config.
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
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String password = param.getString("password");
			String username = param.getString("username");
			String prefix = param.getString("prefix");
			// srcId keeps whatever follows the prefix length. For example, a 4-character prefix
			// with an 11-character callMdn keeps the last 7 characters. If prefix is set and
			// callMdn is null, the exception lands in the catch.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			// Drops one trailing comma, so "a,b," becomes "a,b". A null mdn throws here and the
			// empty map is returned.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			param_map.put("username", username);
			// The timestamp is 14 digits of local time, formatted as yyyyMMddHHmmss.
			String timestamp = fast.format(new Date());
			param_map.put("timestamp", timestamp);
			// password is sent as md5(username + md5(password))
			String sign = MD5Util.getMD5(username + MD5Util.getMD5(password));
			param_map.put("password", sign);
			param_map.put("content", content);
			param_map.put("mobile", mdn);
			// These three optional fields are always sent, as empty strings.
			param_map.put("dstime", "");
			param_map.put("ext", "");
			param_map.put("msgfmt", "");
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// a positive number is the message id, anything else is an error code
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		try {
			if (resp != null) {
				// Long.valueOf throws on anything that is not a plain integer. In that case result
				// stays "1". For example, "12345" gives result "0" with smsId "12345", while "-3"
				// gives desc "-3".
				Long res = Long.valueOf(resp);
				if (res > 0) {
					result = "0";
					smsId = String.valueOf(res);
				} else {
					desc = String.valueOf(res);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
		} finally {
			// Because this sits in finally, a record is written even for a null or unparseable
			// reply. For a null reply, desc stays "connection:fail".
			writerSubmit(sendRequest, result, desc, smsId, true);
		}
		return result;
	}
}
