/*
 * Sends SMS through an HTTP gateway that takes every parameter in the URL query.
 * sendSms(SendRequest) first throttles using the "speed" setting, builds the endpoint from
 * "sendurl", and passes it to the five-argument sendSms. That method gets parameters from
 * createRequestmap, URL-encodes them into the query, posts with an empty body and hands the reply
 * to processResponse. processResponse records the outcome through writerSubmit. Settings come from
 * the inherited param object, read again on each call.
 */
package cn.com.talrolor.sms.channel.http.template.guanggaoyingxiao;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * Static and shared by all instances; FastDateFormat is thread-safe. The pattern yields a
	 * 17-character digit string, which is used as the msgid.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmssmmm");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	/**
	 * 处理发送短信请求
	 * 
	 * @param sendRequest
	 * @return 发送结果，"0"为成功
	 */
	public String sendSms(SendRequest sendRequest) {
		// A positive speed makes controlSpeed throttle at that rate; a null, zero or negative
		// speed calls getSpeed(param) instead.
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		send_url = send_url + "/pushsms1069/SendMsg_Post.asp";
		return sendSms(send_url, sendRequest, "UTF-8", true, false);
	}

	/**
	 * 把参数处理成map
	 * 
	 * @param sendRequest
	 * @return 请求参数
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		// The map is returned even when a step below throws, so it may hold only the keys put
		// before the failure.
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			// Only one trailing comma is removed: "138,139," becomes "138,139".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String username = param.getString("username");
			String userpwd = param.getString("userpwd");
			// The msgid is the current time, formatted with the static fdt.
			String msgid = fdt.format(new Date());
			param_map.put("username", username);
			param_map.put("userpwd", userpwd);
			param_map.put("mobilelist", mdn);
			param_map.put("msg", content);
			param_map.put("msgid", msgid);
		} catch (Exception e) {
			log.error("guanggaoyingxiao SmsConnection processParam fail! " + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * 处理提交完请求之后的返回值，写入提交结果
	 * 
	 * @param sendRequest
	 * @param resp
	 * @return 提交结果，"0"为成功
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		// These defaults are recorded when resp is null or when parsing throws: failure "1", id
		// "0" and desc "conn:fail".
		String result = "1";
		String msgId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				// Jsoup accepts plain text or HTML; body().text() drops the tags, so both "0" and
				// "<html><body>0</body></html>" give "0".
				Document jsoup = Jsoup.parse(resp);
				Element element = jsoup.body();
				String rspResult = element.text();
				log.info("processResponse resp rspResult:" + rspResult);
				if ("0".equals(rspResult)) {
					result = "0";
				} else {
					// Any other text, such as "-2", is kept as the description and the result
					// stays "1".
					desc = rspResult;
				}
			}
			writerSubmit(sendRequest, result, desc, msgId, true);
		} catch (Exception e) {
			log.error("guanggaoyingxiao SmsConnection processResponse fail！" + e.getMessage(), e);
			// The catch records the values reached so far, so a submit record is still written
			// after a parse error.
			writerSubmit(sendRequest, result, desc, msgId, true);
		}
		return result;
	}

	/**
	 * Passes null through and percent-encodes as UTF-8, so "a b&c" becomes "a+b%26c". UTF-8 is
	 * always supported, so the fallback branch does not run in practice.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@SuppressWarnings("unused")
	private String getMessage(String type) {
		StringBuilder result = new StringBuilder();

		if (type.contains("-1")) {
			result.append("用户名不存在 ");
		}
		if (type.contains("-2")) {
			result.append("密码不正确 ");
		}
		if (type.contains("-3")) {
			result.append("余额不足 ");
		}
		if (type.contains("-4")) {
			result.append("单次提交手机号码数超过20000 ");
		}
		if (type.contains("-5")) {
			result.append("群发语中有关键字: ");
			// For "-5:spam-x", the second ":" part is "spam-x", and the keyword is the text before
			// its first "-", giving "spam".
			String[] tmp = type.split(":");
			if (tmp.length >= 2) {
				String tmpStr = tmp[1];
				String keyword = tmpStr.substring(0, tmpStr.indexOf("-"));
				result.append(keyword + " ");
			}
		}
		if (type.contains("-6")) {
			result.append("短信内容超过400字 ");
		}
		if (type.contains("-8")) {
			result.append("Msgid超过20位长度 ");
		}
		return result.toString();
	}

	/**
	 * 请求网络发送短信，并处理返回值
	 * 
	 * @param send_url
	 * @param sendRequest
	 * @param charset
	 * @param isJson
	 * @param isBase64
	 * @return 发送结果，"0"为成功
	 */
	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset, boolean isJson, boolean isBase64) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		// If the post throws, resp stays "1". processResponse reads that as text "1", so the
		// request is recorded as failed with desc "1".
		String resp = "1";
		long begin = System.currentTimeMillis();
		Map<String, String> paramMap = this.createRequestmap(sendRequest); // 请求参数组装
		// Every value is sent in the query string, which is why the post body is empty.
		String urlParam = "?username=" + encodeParam(paramMap.get("username")) + "&userpwd=" + encodeParam(paramMap.get("userpwd")) + "&mobilelist=" + encodeParam(paramMap.get("mobilelist")) + "&msg=" + encodeParam(paramMap.get("msg")) + "&msgid=" + encodeParam(paramMap.get("msgid"));
		send_url = send_url + urlParam;
		// When mdn is empty, nothing is posted and nothing is recorded, and "1" is returned.
		if (!"".equals(mdn) && mdn != null && paramMap != null) {
			// 日志中隐藏密码
			Map<String, String> logParam = new HashMap<String, String>(paramMap);
			logParam.put("userpwd", "***");
			// The password is matched in its encoded form, the same form it has in send_url.
			String logUrl = send_url.replace("userpwd=" + encodeParam(paramMap.get("userpwd")), "userpwd=***");
			try {
				log.info(this.channelId + "," + Thread.currentThread().getName() + ":param:" + logParam + "sendUrl:" + logUrl);
				resp = HttpClientUtil.post(send_url, "", "GB2312");
				// The duration is measured from before the parameters were built, so it includes
				// that work as well as the HTTP call.
				long duration = System.currentTimeMillis() - begin;
				log.info(this.channelId + "," + Thread.currentThread().getName() + ":resp:" + resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(this.channelId + "," + Thread.currentThread().getName() + ":param:" + logParam + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			try {
				// If processResponse throws, the error is logged and result keeps "1".
				result = this.processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(this.channelId + "," + Thread.currentThread().getName() + ":param:" + logParam + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}
}
