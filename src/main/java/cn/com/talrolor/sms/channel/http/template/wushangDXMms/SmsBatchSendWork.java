/*
 * Collects template-based requests into per-template Redis lists and sends them in batches from
 * one background thread. getInstance creates the single instance, which builds the channel
 * connection from template_name and starts the thread. sendRequestToList takes a template id from
 * the message text and appends the request as JSON to that id's list in Redis database 3. It also
 * records the time in reqTempMap. Every ten seconds, run checks each recorded template and hands
 * any list that is due to the connection as one batch request.
 */
package cn.com.talrolor.sms.channel.http.template.wushangDXMms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.BaseConnection;
import cn.com.talrolor.sms.channel.http.ConnectFactory;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsBatchSendWork extends Thread {

	private static Logger log = LoggerFactory.getLogger(SmsBatchSendWork.class);
	/**
	 * Maps each template id to its last enqueue or flush time. Keys are not removed in this class,
	 * so every template seen stays in the polling loop.
	 */
	private static Map<String, Long> reqTempMap = new ConcurrentHashMap<String, Long>();
	private static BaseConnection baseConnection = null;
	private static SmsBatchSendWork sendWork = null;

	public static SmsBatchSendWork getInstance(JSONObject param) {
		try {
			if (sendWork != null) {
				return sendWork;
			} else {
				sendWork = new SmsBatchSendWork(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendWork;
	}

	private SmsBatchSendWork(JSONObject param) {
		String template_name = param.getString("template_name");
		baseConnection = ConnectFactory.getConnection(template_name, param);
		start();
	}

	public String sendRequestToList(JSONObject param, SendRequest sendRequest) {
		String content = sendRequest.getContent();
		String tempId = "";
		String result = "fail";
		Pattern pattern = Pattern.compile("[0-9]*");
		// Only the text after the first 】 is inspected. With no 】, indexOf gives -1 and the whole
		// content is kept.
		content = content.substring(content.indexOf("】") + 1, content.length()) ;
		// Text such as 123-name+v yields template 123, and a digits-only remainder is itself the
		// id. Because [0-9]* also matches an empty string, an empty remainder yields an empty id.
		// Anything else returns fail without queuing.
		if (content.contains("-")&&content.contains("+")) {
			tempId = content.substring(0, content.indexOf("-"));
			result = "success";
		} else if (pattern.matcher(content).matches()) {
			tempId = content;
			result = "success";
		} else {
			return result;
		}
		long time = System.currentTimeMillis();
		if (reqTempMap.containsKey(tempId)) {
			reqTempMap.put(tempId, time);
		} else {
			reqTempMap.put(tempId, time);
		}
		JedisUtil.rpush(3, tempId, JSONObject.toJSONString(sendRequest));
		log.info("SmsBatchSendWork insert SendRequest : " + JSONObject.toJSONString(sendRequest) + ", reqTempMap :"
				+ JSONObject.toJSONString(reqTempMap));
		return result;
	}

	@Override
	public void run() {
		while (true) {
			try {
				for (String key : reqTempMap.keySet()) {
					Long len = JedisUtil.llen(3, key);
					long nowTime = System.currentTimeMillis();
					// times is read once, so a template whose minute has passed keeps flushing
					// chunk after chunk until lrange returns nothing. A template flushed only for
					// size stops once at most 2000 entries remain.
					Long times = reqTempMap.get(key);
					// flush a template's queue after one minute or once it grows past 2000 entries
					while ((nowTime - times) > 1 * 60 * 1000 || len > 2000) {
						// At most 10000 entries go into one batch, and the same range is removed
						// after the send.
						List<String> reqlist = JedisUtil.lrange(3, key, 0,
								len > 10000 ? 10000 : len);
						if (reqlist.size() <= 0) {
							break;
						}
						// The batch is marked by source batch and carries the queued JSON strings
						// as a JSON array in content. It holds the template id in msgId, which is
						// how SmsConnection.sendSms tells it apart from a single request.
						SendRequest quest = new SendRequest();
						quest.setSource("batch");
						quest.setContent(JSONObject.toJSONString(reqlist));
						quest.setMsgId(key);
						baseConnection.sendSms(quest);
						JedisUtil.lremove(3, key, 0, len > 10000 ? 10000 : len);
						reqTempMap.put(key, nowTime);
						len = JedisUtil.llen(3, key);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Sleeping in finally keeps the ten-second pause even after an error, so
					// failures do not spin the loop.
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the same template-id parsing on a sample text. After 】, the sample has neither - nor +
	 * and is not all digits, so it prints an empty id and then fail.
	 */
	public static void main(String[] args) {
		String content = "【示例签名】88744165#1#go.example/abcde" ;
		String tempId = "";
		Pattern pattern = Pattern.compile("[0-9]*");
		content = content.substring(content.indexOf("】")+1, content.length()) ;
		String result = "fail";
		if (content.contains("-")&&content.contains("+")) {
			tempId = content.substring(0, content.indexOf("-"));
			result = "success";
		} else if (pattern.matcher(content).matches()) {
			tempId = content;
			result = "success";
		}
		System.out.println(tempId);
		System.out.println(result);
	}
}
