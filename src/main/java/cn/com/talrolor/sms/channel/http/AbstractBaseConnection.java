/*
 * Base class of every template sender. All sendSms forms funnel into send, which picks a body form
 * from the bodyType constants. It asks the template for a JSON string or a parameter map, posts it
 * with HttpClientUtil or HttpClient3Util, and always passes the answer to processResponse, null
 * included. The template's processResponse usually calls one of the writerSubmit forms, which turn
 * the request into one queued record per number and part and cache the successful parts in Redis.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.queue.WaitToWriteSubmitRespQue;
import cn.com.talrolor.sms.channel.util.HttpClient3Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel's sender. The sendSms forms post the template's request (createRequestmap, or
 * createRequestJsonStr for JSON) to the provider and hand the answer, null when the provider could
 * not be reached, to processResponse, which writes the submit records through writerSubmit.
 */
public abstract class AbstractBaseConnection implements BaseConnection {
	private static Logger log = LoggerFactory.getLogger(AbstractBaseConnection.class);
	/**
	 * Select which builder send calls and which client posts the result.
	 */
	private static final int FORM = 0, JSON_BODY = 1, BASE64_JSON = 2, XML = 3, HTTPCLIENT3 = 4;

	/**
	 * This channel's entry of the channel file, set once by init and shared with RecordWriter and
	 * the templates.
	 */
	protected JSONObject param;
	protected String channelId;
	/** Seconds that the caches of a successful submit live (expired of system.properties). */
	protected int expired = SystemMessage.getInteger("expired", 259200);
	/**
	 * A single instance shared by every connection, and by ChannelServer's submit threads.
	 */
	protected WaitToWriteSubmitRespQue waitToWriteSubmitRespQue = WaitToWriteSubmitRespQue.getInstance();

	/**
	 * Package-private, so only ConnectFactory sets it, once right after construction; param and
	 * channelId are null until then.
	 */
	void init(String channelId, JSONObject param) {
		this.channelId = channelId;
		this.param = param;
	}

	public String sendSms(SendRequest sendRequest) {
		// Posts to the channel's sendurl parameter as a UTF-8 form.
		return sendSms(param.getString("sendurl"), sendRequest);
	}

	/**
	 * Default null: a template that overrides neither builder gets "1" from send and posts
	 * nothing.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	public String createRequestJsonStr(SendRequest sendRequest) {
		return null;
	}

	/** The JSON requests of templates that override sendSmsJson. */
	public Map<String, ?> createRequestJSON(SendRequest sendRequest) {
		return null;
	}

	/** Object: the templates return their own forms (JSONObject, a map, an SDK request, a cipher text). */
	public Object createRequestJson(SendRequest sendRequest) {
		return null;
	}

	public Object createRequestmapJson(SendRequest sendRequest) {
		return null;
	}

	/**
	 * Default ignores resp and writes no submit records.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		return "1";
	}

	public String sendSms(String send_url, SendRequest sendRequest) {
		return sendSms(send_url, sendRequest, "utf-8");
	}

	/** Posts createRequestmap as a form, through the five-argument form that a template may override. */
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		return sendSms(send_url, sendRequest, charset, false, false);
	}

	/** Posts createRequestmap as a JSON object (Base64-encoded when isBase64) or, if not isJson, as a form. */
	public String sendSms(String send_url, SendRequest sendRequest, String charset, boolean isJson, boolean isBase64) {
		// isBase64 only matters when isJson is true: (false, any) gives FORM, (true, true) gives
		// BASE64_JSON, and (true, false) gives JSON_BODY.
		return send(send_url, sendRequest, charset, !isJson ? FORM : isBase64 ? BASE64_JSON : JSON_BODY);
	}

	/** Posts createRequestJsonStr, or createRequestmap as a JSON object when that is null. */
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		return send(send_url, sendRequest, charset, JSON_BODY);
	}

	/** Posts the "xml" entry of createRequestmap as a text/xml body. */
	public String sendSmsXml(String send_url, SendRequest sendRequest, String charset) {
		return send(send_url, sendRequest, charset, XML);
	}

	/** Posts createRequestmap as a form through commons-httpclient 3. */
	public String sendSms3(String send_url, SendRequest sendRequest, String charset) {
		return send(send_url, sendRequest, charset, HTTPCLIENT3);
	}

	private String send(String send_url, SendRequest sendRequest, String charset, int bodyType) {
		String mdn = sendRequest.getMdn();
		// Checked first, so an empty request never reaches the template's builders or
		// processResponse.
		if (mdn == null || "".equals(mdn)) {
			return "1";
		}
		long begin = System.currentTimeMillis();
		// Asked for only on the two JSON forms; when it answers non-null, createRequestmap is
		// never called.
		String jsonStr = bodyType == JSON_BODY || bodyType == BASE64_JSON ? createRequestJsonStr(sendRequest) : null;
		Map<String, String> param_map = jsonStr == null ? createRequestmap(sendRequest) : null;
		if (jsonStr == null && param_map == null) {
			return "1";
		}
		// On the JSON forms the map is serialized instead, so {a=1} becomes the string {"a":"1"}.
		if (jsonStr == null && bodyType != FORM && bodyType != XML && bodyType != HTTPCLIENT3) {
			jsonStr = JSON.toJSONString(param_map);
		}
		String resp = null;
		try {
			if (bodyType == FORM) {
				resp = HttpClientUtil.post(send_url, param_map, charset);
			} else if (bodyType == XML) {
				// Only the map's "xml" entry is sent; the other entries are ignored.
				resp = HttpClientUtil.postXml(send_url, param_map.get("xml"), charset);
			} else if (bodyType == HTTPCLIENT3) {
				resp = HttpClient3Util.post(send_url, param_map, charset);
			} else {
				// The string is parsed back into a JSONObject, so it must hold a JSON object; any
				// other JSON makes parseObject throw, which lands in the catch with resp still
				// null.
				resp = HttpClientUtil.post(send_url, JSONObject.parseObject(jsonStr), charset, bodyType == BASE64_JSON);
			}
			log.info(channelId + "," + Thread.currentThread().getName() + ",resp:" + resp + " ("
					+ (System.currentTimeMillis() - begin) + "ms)");
		} catch (Exception e) {
			// The error is only logged: resp stays null and processResponse is still called, so
			// templates must accept a null answer.
			log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ",resp:"
					+ e.getMessage() + " (" + (System.currentTimeMillis() - begin) + "ms)", e);
		}
		return processResponse(sendRequest, resp);
	}

	/**
	 * Writes one submit record per number of the request and per part, msgId smsId_mdn_part. A
	 * successful part is also cached (arv_ key of database 6) for its report to find, and with
	 * cacheCallmdn the caller number of each number (call_ key) for its replies.
	 */
	public void writerSubmit(SendRequest sendRequest, String result, String desc, String smsId, boolean cacheCallmdn) {
		writeRecords(sendRequest, sendRequest.getMdn(), result, desc, smsId, cacheCallmdn, true);
	}

	/** As writerSubmit, for the one number mdn of the request. */
	public void writerSubmit(SendRequest sendRequest, String result, String desc, String smsId, boolean cacheCallmdn,
			String mdn) {
		writeRecords(sendRequest, mdn, result, desc, smsId, cacheCallmdn, true);
	}

	/** As writerSubmit, with msgIds smsId_part: the provider's id stands for one number already. */
	public void writerSubmitWithoutMdn(SendRequest sendRequest, String result, String desc, String smsId,
			boolean cacheCallmdn) {
		writeRecords(sendRequest, sendRequest.getMdn(), result, desc, smsId, cacheCallmdn, false);
	}

	private void writeRecords(SendRequest sendRequest, String mdn_str, String result, String desc, String smsId,
			boolean cacheCallmdn, boolean withMdn) {
		// A null list writes nothing, but an empty string splits to [""] and writes records for
		// the number "".
		if (mdn_str == null) {
			return;
		}
		// Both Redis keys below are built from this channel key, which RecordWriter derives from
		// channelId and param.
		String channel_key = RecordWriter.channelKey(channelId, param);
		try {
			for (String mdn : mdn_str.split(",")) {
				// Cached once per number and only on success; a failed write is logged, and the
				// records are still written.
				if ("0".equals(result) && cacheCallmdn) {
					try {
						JedisUtil.setex("call_" + channel_key + "_" + mdn, sendRequest.getCallMdn(), expired);
					} catch (Exception e) {
						log.error(channelId + "," + smsId + "_" + e.getMessage(), e);
					}
				}
				for (int i = 0; i < sendRequest.getSize(); i++) {
					String msgId = withMdn ? smsId + "_" + mdn + "_" + i : smsId + "_" + i;
					// Copied through JSON so that each part is its own object, which matters
					// because the part is both cached and queued.
					SendRequest part = JSON.parseObject(JSON.toJSONString(sendRequest), SendRequest.class);
					part.setMdn(mdn);
					part.setNum(i);
					part.setMsgId(msgId);
					part.setResult(result);
					part.setSendTime(System.currentTimeMillis());
					if (!"0".equals(result)) {
						part.setResult_resc(desc);
					} else {
						// Cached in Redis database 6 for expired seconds before the part is
						// queued.
						JedisUtil.setObject(6, "arv_" + channel_key + "_" + msgId, part, expired);
					}
					waitToWriteSubmitRespQue.put(part);
				}
			}
		} catch (Exception e) {
			log.error(channelId + "," + smsId + "_" + e.getMessage(), e);
		}
	}
}
