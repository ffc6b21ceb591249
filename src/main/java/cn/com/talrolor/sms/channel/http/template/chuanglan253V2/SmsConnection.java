/*
 * Sends text messages over HTTP as JSON and records each submit result. sendSms throttles by the
 * configured speed and creates one TemplateReadThread per instance under a lock on channelId. It
 * then calls this class's five-argument sendSms with JSON on and Base64 off. That method builds
 * the request with createRequestmap, posts it with HttpClientUtil, and hands the reply to
 * processResponse, which calls writerSubmit. When the content matches a template pattern, the
 * request carries comma-joined phone and variable values and goes to a fixed variable-message
 * endpoint. Passwords are masked in every log line.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglan253V2;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat
			.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat
			.getInstance("yyyy-MM-dd");

	/**
	 * One throttling helper per connection instance.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	private TemplateReadThread templateReadThread = null;

	@Override
	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		// Locking on channelId lets concurrent senders on this instance create only one
		// TemplateReadThread; containTemplate needs it before createRequestmap runs.
		synchronized (channelId) {
			if (templateReadThread == null) {
				templateReadThread = new TemplateReadThread(
						sendRequest.getChannelId());
			}
		}

		String send_url = param.getString("sendurl");
		return sendSms(send_url, sendRequest, "UTF-8", true, false);

	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String content = sendRequest.getContent();
			content = content.replace("\r\n", "\f").replace("\r", "\f")
					.replace("\n", "\f");
			String mobile = sendRequest.getMdn();
			String account = param.getString("account");
			String password = param.getString("password");
			String callMdn = sendRequest.getCallMdn();
			// Only one trailing comma is removed, so "13800000000," becomes "13800000000".
			if (mobile.endsWith(",")) {
				mobile = mobile.substring(0, mobile.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// A null calling number with a non-empty prefix throws here, and the catch returns a
			// map holding nothing.
			if ((prefix != null) && (!"".equals(prefix))
					&& (callMdn.length() > prefix.length())) {
				srcId = callMdn.substring(prefix.length());
			}
			// An exact template match keeps the original content as msg and sends it with the
			// plain phone entry.
			String[] templates = containTemplate(content);
			String newContent = content;
			param_map.put("phone", mobile);
			if (templates == null) {
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(
						templateReadThread);
				templates = templateStringUtilV2.matcheTemplate(content);
				log.info("template为空" + templates);
				if (templates != null) {
					log.info("进入第二个if");
					String template_str = templates[2];
					List<String> su = templateStringUtilV2.getVarAndVal(
							content, template_str);
					// On a pattern match, the template string itself becomes msg, and the values
					// travel separately in params.
					newContent = templates[2];
					StringBuffer st = new StringBuffer();
					st.append(mobile);
					// Mobile comes first and then each value, so mobile "13800000000" with values
					// ["1234","5"] gives "13800000000,1234,5". Phone is then removed so only
					// params identifies the recipient.
					for (String var : su) {
						st.append(",");
						st.append(var);
					}
					param_map.put("params", st.toString());
					param_map.remove("phone");
				}

			}
			param_map.put("account", account);
			param_map.put("password", password);
			param_map.put("msg", newContent);
			param_map.put("report", "true");
			// extend is empty unless the prefix stripping above produced a value.
			param_map.put("extend", srcId);
		} catch (Exception e) {
			log.error("fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest,
			String charset, boolean isJson, boolean isBase64) {
		// Returns "1" without sending when mdn is null or empty; createRequestmap never returns
		// null, so that part of the check always passes.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// Preset reply used when the post throws. processResponse then finds no code and
			// records result "1" with a null desc.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				if (isJson) {
					JSONObject paramJson = null;
					paramJson = JSONObject.parseObject(JSON
							.toJSONString(param_map));

					// Only a pattern match adds "params", and then the configured URL is
					// overridden by the fixed variable-message endpoint.
					if (paramJson.containsKey("params")) {
						send_url = "https://smssh1.253.com/msg/variable/json";
					}
					resp = HttpClientUtil.post(send_url, paramJson, charset,
							isBase64);
					log.info(channelId + ","
							+ Thread.currentThread().getName()
							+ ":param_map:" + JSON.toJSONString(maskPassword(param_map)) + ",resp:" + resp);
				} else {
					// Form post path; sendSms(SendRequest) always passes isJson true, so it does
					// not come through here.
					resp = HttpClientUtil.post(send_url, param_map, charset);
				}
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + ","
						+ Thread.currentThread().getName() + ",sendurl:"
						+ send_url + ":param_map:" + maskPassword(param_map) + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}

			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + ","
						+ Thread.currentThread().getName() + ",sendurl:"
						+ send_url + ":param_map:" + maskPassword(param_map) + ",processResponse:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
			
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId
					+ ","
					+ Thread.currentThread().getName()
					+ ":param_map:" + maskPassword(param_map) + ",resp:" + resp + " ("
					+ duration + "ms)");
		}
		return result;
	}

	// Copy of the request map with the password hidden, for logging
	private Map<String, String> maskPassword(Map<String, String> map) {
		// The map that was sent is left untouched; only this copy is changed.
		Map<String, String> masked = new HashMap<String, String>(map);
		if (masked.containsKey("password")) {
			masked.put("password", "******");
		}
		return masked;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("0".equals(res.getString("code"))) {
					result = "0";
					smsId = res.getString("msgId");
				} else {
					desc = res.getString("errorMsg");
				}
				writerSubmit(sendRequest, result, desc, smsId, false);
			}

		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}
	/**
	 * Returns the first cached array whose element 1 equals the content exactly. Entries that
	 * throw are logged and skipped. An empty list, a null list or null content gives null.
	 */
	public String[] containTemplate(String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					String[] templates = list.get(i);
					String template_str = templates[1];
					if (smsContent != null && smsContent.equals(template_str))
						return templates;
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e);
				}
			}
			return null;
		} else {
			return null;
		}

	}
}
