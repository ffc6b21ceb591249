/*
 * Sends SMS through an HTTP endpoint set in the inherited param object, with an optional
 * per-second rate limit. sendSms applies the limit under a lock. sendSms3 then builds the request
 * with createRequestmap, posts it as JSON and passes the reply to processResponse, which records
 * the outcome through writerSubmit. The limiter state is shared by every thread that calls sendSms
 * on one instance, and results are strings: "0" for accepted, "1" for failure.
 */
package cn.com.talrolor.sms.channel.http.template.borui01;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.HttpClient3Util;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	// 当前秒内的发送数
	private AtomicInteger atmi = new AtomicInteger();
	/**
	 * Epoch second whose sends atmi counts; 0 means nothing has been counted yet. It is read and
	 * written only inside speed_lock.
	 */
	private long lastsendsecond = 0;
	private final Object speed_lock = new Object();

	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		// The limit applies only when requestLimit is non-empty. A non-numeric value makes
		// Integer.valueOf throw, which the catch below prints, and the send still goes ahead.
		if (param.containsKey("requestLimit") && param.getString("requestLimit") != null && !"".equals(param.getString("requestLimit"))) {
			synchronized (speed_lock) {
				try {
					String sendSpeed = param.getString("requestLimit");
					log.info(
							"requestLimit:" + sendSpeed + "," + "thread:" + Thread.currentThread().getName());
					// Example with requestLimit 5: the first call records the second with count 1.
					// Later calls in that second raise the count to 2, 3, 4 and 5, and from 5 on
					// each call sleeps. The count resets only when a call arrives in a new second.
					if (lastsendsecond > 0) {
						long currentsecond = System.currentTimeMillis() / 1000l;
						if (currentsecond == lastsendsecond) {
							int sendtotal = atmi.incrementAndGet();
							if (sendtotal >= Integer.valueOf(sendSpeed)) {
								// Sleeps for the milliseconds already passed in this second, e.g.
								// 300 at .300, while holding the lock, so other senders wait as
								// well.
								long sleep_time = System.currentTimeMillis() - currentsecond * 1000l;
								if (sleep_time >= 1) {
									try {
										Thread.sleep(sleep_time);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								log.info(
										",send sleep: " + sleep_time + ",sendtotal:" + sendtotal
												+ ",sendSpeed:" + sendSpeed);
							}
						} else {
							// The first call in a new second publishes the previous second's count
							// as cs_<channelId>_<second>_<count>, then moves the window and counts
							// itself as 1.
							int currentspeed = atmi.get();
							log.info(",currentsecond:" + currentsecond + ",currentspeed:"
									+ currentspeed + ",maxspeed:" + sendSpeed);
							String msg = "cs_" + channelId + "_" + lastsendsecond + "_"
									+ currentspeed;
							MQFactory.getInstance().send(msg, "sms_channel_speed", "speed");
							lastsendsecond = currentsecond;
							atmi.set(1);
						}
					} else {
						lastsendsecond = System.currentTimeMillis() / 1000l;
						atmi.set(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return sendSms3(send_url, sendRequest, "UTF-8");
	}

	/**
	 * Builds a single-message request; only a final comma is cut from mdn, so "138,139," becomes
	 * "138,139". If a step throws, e.g. on a null mdn or content, the error is logged and the map
	 * returns with only the keys added so far.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			String user = param.getString("user");
			String password = param.getString("password");
			String tid = param.getString("tid");
			// tick is Unix seconds, and key is the first 16 characters of the MD5 string of user,
			// tick and password joined, so the key changes every second.
			String tick = (System.currentTimeMillis() / 1000l) + "";
			String key = cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5(user + tick + password)
					.substring(0, 16);
			param_map.put("user", user);
			param_map.put("tick", tick);
			param_map.put("key", key);
			param_map.put("tid", tid);
			param_map.put("m", mdn);
			// Only the first bracket pair is rewritten: "【Sign】text" becomes "Sign|text", and
			// later brackets stay.
			param_map.put("c", content.replaceFirst("】", "|").replaceFirst("【", ""));
			param_map.put("coding", "0");
			param_map.put("s", callMdn);
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Builds piece num (zero-based) of content cut into 67-character pieces, with tid "-1", lt the
	 * full length and lc the one-based piece number. For 150 characters, num 2 takes from 134 to
	 * the end, since 67*3 = 201 exceeds 150. A start past the end throws, and the map then lacks c
	 * and the keys after it.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest, int num) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			String user = param.getString("user");
			String password = param.getString("password");
			param.getString("tid");
			String tick = (System.currentTimeMillis() / 1000l) + "";
			String key = cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5(user + tick + password)
					.substring(0, 16);
			param_map.put("user", user);
			param_map.put("tick", tick);
			param_map.put("key", key);
			param_map.put("tid", "-1");
			param_map.put("m", mdn);
			if (67*(num+1) > content.length()) {
				param_map.put("c", content.substring(67*(num)));
			}else {
				param_map.put("c", content.substring(67*(num), 67*(num+1)));
			}
			param_map.put("coding", "0");
			param_map.put("lt", content.length()+"");
			param_map.put("lc", String.valueOf(num + 1));
			param_map.put("s", callMdn);
			
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String sendSms3(String send_url, SendRequest sendRequest, String charset) {
		// Starts as failure, so an empty or null mdn returns "1" without posting.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		sendRequest.getSize();
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
			String resp = "1";
			try {
				// The map is round-tripped through a JSON string into a JSONObject. If the post
				// throws, resp stays "1" and still reaches processResponse.
				resp = HttpClient3Util.post(send_url, JSONObject.parseObject(JSON.toJSONString(param_map)), charset);
				log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map
						+ ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}

			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map
						+ ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map
					+ ",resp:" + resp + " (" + duration + "ms)");
		}
		return result;
	}

	/**
	 * Code "0" in the JSON reply means success and supplies msgid as the id. Any other code
	 * becomes the description, and a null resp keeps "conn:fail" with id "0". A parse failure
	 * still records the submit with these defaults.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("0".equals(res.getString("code"))) {
					result = "0";
					smsId = res.getString("msgid");
				} else {
					desc = res.getString("code");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * True unless obj is null, the empty string or the literal string "null".
	 */
	public static boolean ifNotNull(Object obj) {
		if (obj != null && !"".equals(obj) && !"null".equals(obj)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void main(String[] args) {
		String content = "【远航科技】尊敬的联通客户，您领取的专属权益【远航科技30天免息券】已到账，请前往联通手机营业厅APP-沃信用分-借现金查看使用。回TD退订 ";
		
		System.out.println(content.replace("】", "|").replace("【", ""));
		
		System.out.println(content.replaceFirst("】", "|").replaceFirst("【", ""));
	}
}
