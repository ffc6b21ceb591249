/*
 * Submits SMS to an HTTP gateway with an MD5-hashed password and records one submit result per
 * recipient entry of the reply. sendSms applies speed control and passes the configured URL to the
 * inherited sendSms. createRequestmap builds the form fields. processResponse walks the data array
 * of the JSON reply.
 */
package cn.com.talrolor.sms.channel.http.template.smsdongxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");

	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		Integer speed = this.param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, this.param);
		} else {
			speedUtil.getSpeed(this.param);
		}

		String send_url = this.param.getString("sendurl");
		this.param.getString("clientid");

		return sendSms(send_url, sendRequest, "UTF-8",true,false);
	}

	/**
	 * 创建提交包
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String content = sendRequest.getContent();
			// "\r\n" is replaced first, so one Windows line break becomes one form feed.
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");

			String mobile = sendRequest.getMdn();

			String clientid = this.param.getString("clientid");
			String smstype = this.param.getString("smstype");
			// The map carries the MD5 digest of the configured password, not the password itself.
			String password = MD5Util.getMD5(this.param.getString("password"));
			String callMdn = sendRequest.getCallMdn();

			if (mobile.endsWith(",")) {
				mobile = mobile.substring(0, mobile.lastIndexOf(","));
			}
			// extend is callMdn with its first prefix.length() characters removed, taken only when
			// callMdn is longer than the prefix: prefix "1065" and callMdn "106512" give "12". The
			// prefix text itself is not compared; with no prefix, extend stays empty.
			String prefix = this.param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() >prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			param_map.put("smstype", smstype);
			param_map.put("clientid", clientid);
			param_map.put("password", password);
			param_map.put("mobile", mobile);
			param_map.put("content", content);
			param_map.put("extend", srcId);

		} catch (Exception e) {
			log.error("fail_" + e.getMessage(), e);
		}

		return param_map;

	}

	/**
	 * 回调结果处理 处理提交结果
	 */
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		// These defaults are returned when resp is null, and in that case no record is written.
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				JSONArray data = res.getJSONArray("data");
				boolean IsNullPhone = false;
				String nullPhoneDesc = desc;
				// result and smsId are reset per entry.
				for (int i = 0; i < data.size(); i++) {
					JSONObject r = (JSONObject) data.get(i);
					result = "1";
					smsId = "0";
					// code "0" marks success; dashes are stripped from sid, so "ab-cd" is stored
					// as "abcd", the same form the report parser produces.
					if ("0".equals(r.getString("code"))) {
						result = "0";
						smsId = r.getString("sid");
						if(!StringUtils.isBlank(smsId)&&smsId.contains("-")){
							smsId = smsId.replace("-","");
						}
					} else {
						desc = r.getString("msg");
					}
					// An entry that carries a mobile gets its own record. A successful entry
					// without a mobile writes nothing.
					String mobile = (String) r.get("mobile");
					if (StringUtils.isNotBlank(mobile)) {
						writerSubmit(sendRequest, result, desc, smsId, false, mobile);
					} else {
						if (!"0".equals(r.getString("code"))) {
							IsNullPhone = true;
							// A later failing entry without a mobile overwrites this, so the
							// request-level record carries the last such desc.
							nullPhoneDesc = desc;
						}
					}
				}
				// A failed entry with no mobile produces one failure record for the whole request,
				// with that entry's desc.
				if (IsNullPhone) {
					writerSubmit(sendRequest, "1", nullPhoneDesc, "0", false);
				}
			}

		} catch (Exception e) {
			// After an exception one request-level record is written with the values of the entry
			// being processed at that point.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}

		// Returns the last entry's result, or "1" when data is empty.
		return result;
	}

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

}
