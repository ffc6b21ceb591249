/*
 * Polls the gateway's reply URL for inbound messages and writes each one as a reply. recv()
 * throttles by the configured speed and reads "replyurl". recv(url, charset) posts the signed form
 * from createRequestmap, logs the response without the password, and passes the body to
 * processResponse, which walks the "callbox" array. The password hash comes from the imported
 * MD5Util in the jiuwuyunxin package, while getSign uses the MD5Util in the channel util package.
 */
package cn.com.talrolor.sms.channel.http.template.lexuntong;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.http.template.jiuwuyunxin.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {
	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	private static org.apache.commons.lang.time.FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String recv() {
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		String url = param.getString("replyurl");
		return recv(url, "utf-8");
	}

	/**
	 * The form holds action "sms", the username, the uppercase hashed password, a millisecond
	 * timestamp, and a sign over those four values. If anything throws, the exception's stack
	 * trace is printed and the partly filled map is returned.
	 */
	public Map<String, String> createRequestmap() {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String action = "sms";
			String username = param.getString("username");
			String password = MD5Util.getMD5(param.getString("password")).toUpperCase();
			param_map.put("action", action);
			param_map.put("username", username);
			param_map.put("password", password);
			String timestamp = String.valueOf(System.currentTimeMillis());
			String sign = getSign(action, username, password, timestamp);
			param_map.put("timestamp", timestamp);
			param_map.put("sign", sign);
			log.info("carateRequestmap: action:" + action + " username: " + username + " timestamp: " + timestamp
					+ " sign: " + sign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}
	
	@Override
	public String processResponse(String resp) {
		String result = "1";
		try {
			if (resp != null && !resp.equals("")) {
				JSONObject respJson = JSONObject.parseObject(resp);
				if (respJson != null && respJson.size() > 0) {
					JSONArray callbox=respJson.getJSONArray("callbox");
					if(callbox!=null && callbox.size()>0) {
						for(int i=0;i<callbox.size();i++) {
							JSONObject json=callbox.getJSONObject(i);
							String mdn=json.getString("mobile");
							String content=json.getString("content");
							String reply_time=json.getString("receivetime");
							// The reply is written with no caller number, and true is passed as
							// the last flag. Receive time is taken as the gateway sends it in
							// "receivetime".
							writerReply(mdn, content, null, reply_time, true);
							log.info("mdn: " + mdn + " content: " + content + " callMdn: " + null + " reply_time: " + reply_time + " readcache: " + false);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Hashes "action=…&username=…&password=…&timestamp=…" and uppercases the result. It returns an
	 * empty string if hashing throws.
	 */
	private String getSign(String action, String username, String password, String timestamp) {
		String sign = "";
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("action=").append(action).append("&username=").append(username).append("&password=").append(password).append("&timestamp=")
					.append(timestamp);
			sign = cn.com.talrolor.sms.channel.util.MD5Util.getMD5(sb.toString()).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign;
	}

	/**
	 * Same flow as the report poller: build the map, post it, log with elapsed milliseconds, then
	 * process. Any exception from the post or from processing is logged, and the method returns
	 * "1".
	 */
	public String recv(String url, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap();
		try {
			if (param_map != null) {
				String resp = HttpClientUtil.post(url, param_map, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + hideSecrets(param_map) + ",resp:" + resp + " (" + duration
						+ "ms)");
				result = processResponse(resp);
			}
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + hideSecrets(param_map) + ",resp:" + e.getMessage() + " ("
					+ duration + "ms)", e);
		}
		return result;
	}

	// copy of the request parameters without the password, for logging
	private static Map<String, String> hideSecrets(Map<String, String> map) {
		if (map == null) {
			return null;
		}
		Map<String, String> copy = new HashMap<String, String>(map);
		copy.remove("password");
		return copy;
	}
	
	
}
