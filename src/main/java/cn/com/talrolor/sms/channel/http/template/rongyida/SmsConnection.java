/*
 * Sends each SMS as an HTTP POST of form fields appid, mobile, msg and sign. sendSms(SendRequest)
 * throttles and then delegates with the utf-8 charset. The three-argument sendSms builds the map
 * with createRequestmap, posts it, and passes the reply to processResponse, which writes a submit
 * record. createRequestJson builds the same fields as JSON, but the send path uses the map.
 */
package cn.com.talrolor.sms.channel.http.template.rongyida;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
		
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
	
		// Throttling happens here, before the request is built. A positive speed goes to
		// controlSpeed; otherwise getSpeed is called on the same config.
		Integer speed = param.getInteger("speed");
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
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();

			Date d = new Date();
			String date = fdt.format(d);
			String smsid = date + sendRequest.getTaskId().substring(12);

			// One trailing comma is removed from the mobile list, so "a,b," becomes "a,b".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			
			String appid = param.getString("appid");
			String appkey = param.getString("appkey");
		
			// msg carries the UTF-8 URL-encoded text, while the signature below is computed over
			// the raw content.
			String msg = URLEncoder.encode(content, "utf-8");
			
			param_map.put("appid",appid);
			param_map.put("mobile",mdn);
			param_map.put("msg",msg);
			// sign is the lowercased MD5 of appid, mobile list, raw content and appkey,
			// concatenated in that order. Changing the order or the form of any part changes the
			// value.
			param_map.put("sign", MD5Util.getMD5(appid + mdn + content + appkey).toLowerCase());

		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}

		return param_map;
	}
	
	/**
	 * Same fields and signing rule as createRequestmap, but built as JSON.
	 */
	public JSONObject createRequestJson(SendRequest sendRequest) {
		JSONObject param_json = new JSONObject();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();

			Date d = new Date();
			String date = fdt.format(d);
			String smsid = date + sendRequest.getTaskId().substring(12);

			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			
			String appid = param.getString("appid");
			String appkey = param.getString("appkey");
		
			String msg = URLEncoder.encode(content, "utf-8");
			
			param_json.put("appid",appid);
			param_json.put("mobile",mdn);
			param_json.put("msg",msg);
			param_json.put("sign", MD5Util.getMD5(appid + mdn + content + appkey).toLowerCase());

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
			// A null reply writes no submit record and returns "1".
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				Integer resultCode = res.getInteger("resultCode");
				String resultMsg = res.getString("resultMsg");
				// {"resultCode":0,"taskId":"T1"} gives result "0" and smsId "T1". Any other code
				// keeps "1" and uses resultMsg as the description.
				if (resultCode != null && resultCode.intValue() == 0) {
					result = "0";
					smsId = res.getString("taskId");
				} else {
					desc = resultMsg;
				}
				writerSubmit(sendRequest, result, desc, smsId, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
			// On a parse failure the record is still written, with the defaults "1", "conn:fail"
			// and "0".
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		// Taken before the map is built, so the logged durations cover building, posting and
		// parsing.
		long begin = System.currentTimeMillis();

		// This local param hides the inherited channel config for the rest of the method.
		Map<String, String> param = createRequestmap(sendRequest);
		
		// An empty or null mdn skips sending and returns "1".
		if (!"".equals(mdn) && mdn != null) {
			if (param != null) {
				// If the post throws, this "1" is what processResponse receives.
				String resp = "1";
				try {
					resp = HttpClientUtil.post(send_url, param, charset);
					log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:"	+ param + ",resp:" + resp);
				} catch (Exception e) {
					long duration = System.currentTimeMillis() - begin;
					log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param
							+ ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
				}

				try {
					result = processResponse(sendRequest, resp);
				} catch (Exception e) {
					long duration = System.currentTimeMillis() - begin;
					log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param
							+ ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
				}
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param + ",resp:"
						+ resp + " (" + duration + "ms)");
			} 
		}
		return result;
	}

}
