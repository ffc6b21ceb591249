/*
 * Sends one SMS to the gateway as an HTTP form POST and records whether the submission was
 * accepted. The one-argument sendSms throttles by the channel's configured speed, reads the send
 * URL from the channel parameters and hands off to the three-argument sendSms. That method builds
 * the form with createRequestmap, posts it, and passes the raw reply to the private
 * processResponse, which calls writerSubmit. The random linkid put into the form is recorded as
 * the message id on success, and the report handler later reads FLinkID as the sms id.
 */
package cn.com.talrolor.sms.channel.http.template.jiuwuyunxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接通道下发短信
 */
public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	// 速率控制
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public static FastDateFormat fast = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	private TemplateReadThread templateReadThread = null;

	public String sendSms(SendRequest sendRequest) {
		log.info("jiuwuyunxin send start");

		// 速率控制
		Integer speed = param.getInteger("speed");
		// A positive configured speed goes to controlSpeed; a missing, zero or negative speed goes
		// to getSpeed instead.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}

		String send_url = param.getString("sendurl");
		// The gateway is always called with a UTF-8 form body, whatever charset the channel might
		// otherwise use.
		return sendSms(send_url, sendRequest, "utf-8");
	}

	/**
	 * 封装请求参数
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("jiuwuyunxin SendRequst:" + sendRequest.toString());
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();

			// The extension subcode is whatever follows the configured prefix in the caller
			// number: prefix "1069" and callMdn "106912" give "12". If callMdn is no longer than
			// the prefix, or there is no prefix, no subcode is sent.
			String prefix = param.getString("prefix");
			String subcode = "";
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				subcode = callMdn.substring(prefix.length());
			}

			if (subcode != null && !subcode.equals(""))
				param_map.put("subcode", subcode);
			// Only one trailing comma is removed, so "13800000000," becomes "13800000000".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			String username = param.getString("username");
			String password = param.getString("password");
			String epid = param.getString("epid");
			param_map.put("username", username);
			// The gateway receives the MD5 of the configured password, not the password itself.
			param_map.put("password", MD5Util.getMD5(password));
			param_map.put("epid", epid);
			param_map.put("phone", mdn);
			param_map.put("message", content);
			// A 32-character hex id without dashes; it is the only value later recorded as the
			// message id on a successful submit.
			param_map.put("linkid", UUID.randomUUID().toString().replaceAll("-", ""));
			log.info("jiuwuyunxin param_map:" + param_map);
		} catch (Exception e) {
			// Any exception is only logged, and the partly filled map is still returned, so the
			// send goes ahead with whatever fields were set.
			log.error("jiuwuyunxin fail" + e.getMessage(), e);
		}
		return param_map;
	}

	private String processResponse(SendRequest sendRequest, String resp, String linkid) {
		// Results default to failure; only a raw reply body of exactly "00" or "0" turns them into
		// success with the linkid as smsId.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		log.info("jiuwuyunxin send http result:" + resp);
		try {
			if (resp.equals("00") || resp.equals("0")) {
				result = "0";
				smsId = linkid;
				desc = "提交成功";
			}
			log.info("jiuwuyunxin writerSubmit：result=" + result + " desc=" + desc + " smsId=" + smsId);
			writerSubmit(sendRequest, result, desc, smsId, true);
		} catch (Exception e) {
			// The submit is still recorded if the comparison throws, for example on a null reply,
			// using the failure defaults.
			writerSubmit(sendRequest, result, desc, smsId, true);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		// Stays "1" unless processResponse runs and returns, so a blank mdn skips both the post
		// and any submit record.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (!"".equals(mdn) && null != mdn && null != param_map) {
			log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
			// Used as the reply when the post throws; it is neither "0" nor "00", so the submit is
			// recorded as failed.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}"; // 超时
			try {
				resp = HttpClientUtil.post(send_url, param_map, "utf-8");
				log.info(channelId + "," + Thread.currentThread().getName() + ":sendurl:" + send_url + ",param_map:"
						+ param_map + ",resp:" + resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:"
						+ param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			try {
				// The same linkid that was sent in the form, so a success records the id the
				// gateway was given.
				String msgId = param_map.get("linkid");
				result = processResponse(sendRequest, resp, msgId);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:"
						+ param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + resp
					+ " (" + duration + "ms)");
		}
		return result;
	}
}
