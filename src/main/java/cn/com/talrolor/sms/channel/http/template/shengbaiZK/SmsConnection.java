/*
 * Sends phone numbers, hashed with MD5, to a remote list service over HTTP and turns its answer
 * into submit and report records on a message queue. sendSms(SendRequest) applies the configured
 * speed setting and calls sendSms(url, ...), which builds an encrypted, signed form with
 * createRequestmap, posts it, and passes the reply to processResponse. processResponse decrypts
 * the reply and calls writerSuccRecord for each returned hash. writerSuccRecord maps the hash back
 * to a number with getMdn and publishes records through putFailSubmitAndReport. Channel settings
 * come from the inherited param object, and the one SendRequest is changed in place as each record
 * is written.
 */
package cn.com.talrolor.sms.channel.http.template.shengbaiZK;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	/**
	 * Thread-safe formatters shared by all instances: FORMAT writes SEND_TIME in submit records
	 * and REPORT_FORMAT writes ARRIVE_TIME in report records.
	 */
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat REPORT_FORMAT = FastDateFormat
			.getInstance("yyyyMMddHHmmss");
	
	/**
	 * Per-instance throttle helper; sendSms passes it the channel param object on every call.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		// controlSpeed runs only for a positive configured speed; a missing, zero or negative
		// value goes to getSpeed instead.
		if (speed != null && speed.intValue() > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		// The target URL is read from the channel settings on each call, and the body is always
		// encoded as utf-8.
		String send_url = param.getString("sendurl");
		return sendSms(send_url, sendRequest, "utf-8");
	}

	/**
	 * Builds the request form: the numbers go into biz_content as MD5 hashes, encrypted with a
	 * one-off AES key, and that key is itself RSA-encrypted with smyPublicKey. The whole set is
	 * signed last. Any exception is logged and the map is returned as far as it got, which may be
	 * empty or have no sign.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			String callMdn = sendRequest.getCallMdn();
			// Only one trailing comma is removed, so "a,b," becomes "a,b" and yields two hashes.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			// 号码以MD5形式提交
			JSONArray mdns = new JSONArray();
			String[] m = mdn.split(",");
			for (int i = 0; i < m.length; i++) {
				mdns.add(MD5Util.getMD5(m[i]));
			}

			JSONObject biz_content = new JSONObject();
			biz_content.put("nameListType", "01");
			biz_content.put("nameList", mdns);
			String prefix = param.getString("prefix");
			String smyPublicKey = param.getString("smyPublicKey");
			String partnersPrivateKey = param.getString("privateKey");
			String merchantNo = param.getString("merchantNo");
			
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}

			String bizContent = biz_content.toJSONString();
			// Each request gets a fresh 16-character AES key: md5Hex of a random UUID gives 32 hex
			// characters, and the first 16 are kept.
			String bizKey = DigestUtils.md5Hex(UUID.randomUUID().toString().replaceAll("-", "")).substring(0, 16);
			// 加密的密钥
			String aesSecretKey = RSASignUtil.encryptByPublicKey(bizKey, smyPublicKey);
			// The AES key travels only in RSA-encrypted form under secretKey; the reply comes back
			// in the same shape, and processResponse undoes it with privateKey.
			param_map.put("secretKey", aesSecretKey);
			// From here on, biz_content holds AES ciphertext encoded by strEncodBase64, not the
			// JSON list.
			bizContent = AESUtil.strEncodBase64(bizKey, bizContent.trim());
			// A new SimpleDateFormat is made on each call so this non-thread-safe formatter stays
			// local.
			SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			param_map.put("merchantNo", merchantNo);
			param_map.put("version", "3.1");
			param_map.put("req_seq_number", UUID.randomUUID().toString().replaceAll("-", ""));
			param_map.put("timestamp", formatdate.format(new Date()));
			param_map.put("biz_content", bizContent);
			// The signature covers every field put so far (secretKey, merchantNo, version,
			// req_seq_number, timestamp and biz_content), in the string form that
			// RSASignUtil.getString makes. That string is turned into an MD5 hex digest, which is
			// then encrypted with the private key.
			String requestParam = RSASignUtil.getString(param_map);
			String md5 = DigestUtils.md5Hex(requestParam);
			String createSign = RSASignUtil.encryptByPrivateKey(md5, partnersPrivateKey);
			// sign is added last, so it is not part of the string it signs; any field added after
			// this line would be left unsigned.
			param_map.put("sign", createSign);
		} catch (Exception e) {
			log.error("fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Decrypts and reads the reply: on success it writes one record per returned hash, otherwise
	 * one failure submit. result is never reassigned, so every path returns "1". desc starts as
	 * "conn:fail" and is replaced by the service message on the failure branches.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		String partnersPrivateKey = param.getString("privateKey");
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// biz_content and secretKey come back encrypted just as they were sent; a missing
				// secretKey reaches decryptByPrivateKey as the text "null" because of the + ""
				// concatenation.
				String reBody = res.getString("biz_content");
				// A reply without biz_content, such as the placeholder set in sendSms when the
				// post throws, goes to the else branch and reports the top-level message.
				if (!"".equals(reBody) && reBody != null) {
					// The number list is captured here because writerSuccRecord overwrites the
					// request's mdn with a single matched number; this way every hash is matched
					// against the full original list.
					String mdn_str = sendRequest.getMdn();
					//secretKey解密;
					String aesSecretKey = RSASignUtil.decryptByPrivateKey(res.get("secretKey") +"", partnersPrivateKey);				
					//biz_content解密
					reBody = AESUtil.base64StrDecode(aesSecretKey, reBody);
					JSONObject biz_content = JSONObject.parseObject(reBody);
					log.info("taskId:" + sendRequest.getTaskId() + ",mdn:" + mdn_str + ",shengbeiResp:" + biz_content);
					JSONArray nonExistNameList = JSONArray.parseArray(biz_content.getString("nonExistNameList"));
					JSONArray existNameList = JSONArray.parseArray(biz_content.getString("existNameList"));
					String code = biz_content.getString("code");
					// Only code "10000" counts as processed: hashes in nonExistNameList are
					// written with result "0", and those in existNameList with result "1" and the
					// desc 不可营销. Any other code writes a single failure submit with the returned
					// message.
					if ("10000".equals(code)) {
						for (int i = 0; i < nonExistNameList.size(); i++) {
							String value = nonExistNameList.get(i).toString();
							writerSuccRecord(sendRequest, "0", desc, value, mdn_str);
						}
						for (int i = 0; i < existNameList.size(); i++) {
							String value = existNameList.get(i).toString();
							writerSuccRecord(sendRequest, "1", "不可营销", value, mdn_str);
						}

					} else {
						desc = biz_content.getString("message");
						writerSubmit(sendRequest, result, desc, smsId,false);
					}
				} else {
					desc = res.getString("message");
					writerSubmit(sendRequest, result, desc, smsId,false);
				}
			} else {
				writerSubmit(sendRequest, result, desc, smsId,false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
			writerSubmit(sendRequest, result, desc, smsId,false);
		}
		return result;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		// Returns "1" unless processResponse runs and returns something else; when there is no
		// number, nothing is posted and no record is written.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		// 请求url参数
		Map<String, String> param_map = createRequestmap(sendRequest);

		// 请求头参数
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json;charset=" + charset);

		// createRequestmap has already run by this point; with a null mdn it fails inside its own
		// try, so this check still decides whether anything is posted.
		if ("".equals(mdn) || mdn == null || param_map == null) {
			// 无有效号码
		} else {
			// Used as the reply if the post throws; it has no biz_content, so processResponse
			// takes its failure branch and writes a failure submit.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				resp = HttpClientUtil.post(send_url, param_map, charset, header);
				long duration = System.currentTimeMillis() - begin;
				
				// duration is counted from before createRequestmap, so it includes encryption and
				// signing as well as the HTTP call.
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:"
						+ JSONObject.parseObject(JSON.toJSONString(param_map)) + ",resp:" + resp + " (" + duration +"ms)");
					
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + e.getMessage() + " (" + duration +"ms)", e);
				
			}
			try {
				// processResponse is called even after a failed post, so a failure record is still
				// written.
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",processResponse:"
						+ e.getMessage() + " (" + duration +"ms)", e);
			}
		}
		return result;
	}

	// 按MD5反查原号码，未匹配时返回默认号码
	public String getMdn(String mdn_str, String mdnMD5) throws Exception {
		// Each listed number is hashed and compared in order, so the first match wins if the same
		// number appears twice.
		if (mdn_str == null) {
			return "13000000000";
		} else {
			String[] mdns = mdn_str.split(",");
			if (mdns == null || mdns.length <= 0) {
				return "13000000000";
			} else {
				for (int j = 0; j < mdns.length; j++) {
					String mdn = mdns[j];
					String md5 = MD5Util.getMD5(mdn);
					if (md5.equals(mdnMD5)) {
						return mdn;
					}
				}
				return "13000000000";
			}

		}
	}

	/**
	 * Writes size records for the matched number, each with a fresh msgId and sendTime, reusing
	 * the same request object, with this call's desc.
	 */
	public void writerSuccRecord(SendRequest sendRequest, String result, String desc, String mdnMD5, String mdn_str) {
		try {
			// With a size of zero or less the loop is skipped and nothing is published for this
			// hash.
			int size = sendRequest.getSize();
			if (mdn_str == null) {
				return;
			} else {

				String[] mdns = mdn_str.split(",");
				if (mdns == null || mdns.length <= 0) {
					return;
				} else {
					// The lookup runs once per hash, before the loop, so all records for that hash
					// carry the same number.
					String mdn = getMdn(mdn_str, mdnMD5);
					for (int i = 0; i < size; i++) {
						// NUM runs from 0 to size-1; for example, size 3 gives records with NUM 0,
						// 1 and 2.
						sendRequest.setResult(result);
						sendRequest.setNum(i);
						sendRequest.setMdn(mdn);
						String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
						sendRequest.setMsgId(uuid);
						sendRequest.setSendTime(System.currentTimeMillis());
						sendRequest.setResult_resc(desc);
						// Publishing inside the loop is required: the strings are built from the
						// request's current fields, and the next iteration overwrites them.
						putFailSubmitAndReport(sendRequest);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("_" + e.getMessage(), e);
		}
	}

	/**
	 * Builds both records from the request's current state and sends the submit record before the
	 * report. Sources starting with "inter" use the inter_ topics instead of the sms_ ones. The
	 * send results are only logged.
	 */
	public static void putFailSubmitAndReport(SendRequest sendRequest) {
		String submit = getSubmitString(sendRequest);
		String report = getReportString(sendRequest);
		String topic = "sms_submit";
		String topic_report = "sms_report";

		if (sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")) {
			topic = "inter_submit";
			topic_report = "inter_report";
		}
		boolean send_result = MQFactory.getInstance().send(submit, topic, "submit");
		log.info("send_result:" + send_result + ",submit_topic:" + submit);
		boolean send_report = MQFactory.getInstance().send(report, topic_report, "report");
		log.info("send_report:" + send_report + ",report_topic:" + report);
	}

	/**
	 * Builds a tab-separated record of KEY=VALUE pairs. Optional fields appear only when
	 * non-empty, but CMPPCALL and APITYPE are always written and show as "null" when unset.
	 */
	public static String getSubmitString(SendRequest sendRequest) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=");
		buffer.append(sendRequest.getTaskId());
		buffer.append("\t");
		buffer.append("MESSAGEID=");
		buffer.append(sendRequest.getMsgId());
		buffer.append("\t");
		buffer.append("SEQUENCENO=");
		buffer.append(sendRequest.getSequenceId());
		buffer.append("\t");
		buffer.append("SIZES=");
		buffer.append(sendRequest.getSize());
		buffer.append("\t");
		buffer.append("MDN=");
		buffer.append(sendRequest.getMdn());
		buffer.append("\t");
		buffer.append("NUM=");
		buffer.append(sendRequest.getNum());
		buffer.append("\t");
		buffer.append("RESULT=");
		buffer.append(sendRequest.getResult());
		buffer.append("\t");
		buffer.append("DESC=");
		// DESC order of choice: result "0" uses the succ text; otherwise a non-empty result
		// description is used; failing that, result "99" gets network_fail and any other result
		// gets fail.
		if ("0".equals(sendRequest.getResult())) {
			buffer.append(SystemMessage.getString("succ"));
		} else {
			if (sendRequest.getResult_resc() != null && !"".equals(sendRequest.getResult_resc())) {
				buffer.append(sendRequest.getResult_resc());
			} else {
				if ("99".equals(sendRequest.getResult())) {
					buffer.append(SystemMessage.getString("network_fail"));
				} else {
					buffer.append(SystemMessage.getString("fail"));
				}
			}
		}
		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append(sendRequest.getCallMdn());
		buffer.append("\t");
		buffer.append("CONTENT=");

		// Tabs are stripped because they separate fields. Line breaks become form feeds; for
		// example, "a\r\nb" becomes "a\f\fb" because the CRLF rule runs first.
		buffer.append(sendRequest.getContent().replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f")
				.replaceAll("\t", ""));
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(sendRequest.getSpId());
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		// A send time of 0 or less falls back to the current time.
		if (sendRequest.getSendTime() > 0) {
			buffer.append(FORMAT.format(new Date(sendRequest.getSendTime())));
		} else {
			buffer.append(FORMAT.format(new Date()));
		}
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(sendRequest.getChannelId());
		String sn = sendRequest.getSn();
		if (null != sn && !"".equals(sn)) {
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		String source = sendRequest.getSource();
		if (null != source && !"".equals(source)) {
			buffer.append("\t");
			buffer.append("SOURCE=");
			buffer.append(source);
		}
		String again_send = sendRequest.getAgain_send();
		if (null != again_send && !"".equals(again_send)) {
			buffer.append("\t");
			buffer.append("AGAIN_SEND=");
			buffer.append(again_send);
		}
		String uid = sendRequest.getUserId();
		if (null != uid && !"".equals(uid)) {
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uid);
		}

		// The request's extend value is written under the STAT_DESC key.
		String srcId = sendRequest.getExtend();
		if (null != srcId && !"".equals(srcId)) {
			buffer.append("\t");
			buffer.append("STAT_DESC=");
			buffer.append(srcId);
		}

		// FCID and GID are grouped into one JSON object, which is written only when at least one
		// of them is set.
		JSONObject DYNCKEY = new JSONObject();
		String fcid = sendRequest.getFcid();
		if (null != fcid && !"".equals(fcid)) {
			DYNCKEY.put("FCID", fcid);
		}
		String gid = sendRequest.getGid();
		if (null != gid && !"".equals(gid)) {
			DYNCKEY.put("GID", gid);
		}
		if (!DYNCKEY.isEmpty()) {
			buffer.append("\t");
			buffer.append("DYNCKEY=");
			buffer.append(DYNCKEY.toJSONString());
		}
		String cmppCall = sendRequest.getCmppCall();
		buffer.append("\t");
		buffer.append("CMPPCALL=");
		buffer.append(cmppCall);

		String apiType = sendRequest.getApiType();
		buffer.append("\t");
		buffer.append("APITYPE=");
		buffer.append(apiType);
		return buffer.toString();
	}

	/**
	 * Builds the matching report record from the same request, with its own DESC values and an
	 * arrival time slightly in the future. Unlike the submit record, it carries PRICE and writes
	 * SENDTIME as raw milliseconds.
	 */
	public static String getReportString(SendRequest sendRequest) {
		StringBuffer buff = new StringBuffer();
		String spid = sendRequest.getSpId();
		buff.append("SPID=");
		buff.append(spid);
		buff.append("\t");
		buff.append("MESSAGEID=");
		buff.append(sendRequest.getMsgId());
		buff.append("\t");
		buff.append("CHANNELID=");
		buff.append(sendRequest.getChannelId());
		buff.append("\t");
		String callMdn = sendRequest.getCallMdn();
		buff.append("CALLMDN=");
		buff.append(callMdn);
		buff.append("\t");
		String mdn = sendRequest.getMdn();
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		buff.append("NUM=");
		buff.append(sendRequest.getNum());
		buff.append("\t");
		buff.append("RESULT=");
		buff.append(sendRequest.getResult());
		buff.append("\t");
		buff.append("DESC=");
		// Result "0" reports DELIVRD; every other result reports submitFail:2.
		if ("0".equals(sendRequest.getResult())) {
			buff.append("DELIVRD");
		} else {
			buff.append("submitFail:2");
		}
		buff.append("\t");
		buff.append("ARRIVE_TIME=");
		Random r1 = new Random();

		// Arrival time is now plus 1 to 8 whole seconds: nextInt(8) gives 0 to 7, plus 1, times
		// 1000 ms. For example, a draw of 4 gives now + 5000 ms.
		buff.append(REPORT_FORMAT.format(new Date(System.currentTimeMillis() + (r1.nextInt(8) + 1) * 1000)));

		buff.append("\t");
		String taskid = sendRequest.getTaskId();
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");
		int size = sendRequest.getSize();
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");
		long sendTime = sendRequest.getSendTime();
		buff.append("SENDTIME=");
		buff.append(sendTime);
		buff.append("\t");

		// CONTENT is optional here and gets the same cleanup as in the submit record.
		String content = sendRequest.getContent();
		if (null != content && !"".equals(content)) {
			buff.append("CONTENT=");
			buff.append(sendRequest.getContent().replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f")
					.replaceAll("\t", ""));
			buff.append("\t");
		}
		String sn = sendRequest.getSn();
		if (null != sn && !"".equals(sn)) {
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}

		String source = sendRequest.getSource();
		if (null != source && !"".equals(source)) {
			buff.append("\t");
			buff.append("SOURCE=");
			buff.append(source);
		}
		String again_send = sendRequest.getAgain_send();
		if (null != again_send && !"".equals(again_send)) {
			buff.append("\t");
			buff.append("AGAIN_SEND=");
			buff.append(again_send);
		}
		String uid = sendRequest.getUserId();
		if (null != uid && !"".equals(uid)) {
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}

		String price = sendRequest.getPrice();
		if (null != price && !"".equals(price)) {
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}

		JSONObject DYNCKEY = new JSONObject();
		String fcid = sendRequest.getFcid();
		if (null != fcid && !"".equals(fcid)) {
			DYNCKEY.put("FCID", fcid);
		}
		String gid = sendRequest.getGid();
		if (null != gid && !"".equals(gid)) {
			DYNCKEY.put("GID", gid);
		}
		if (!DYNCKEY.isEmpty()) {
			buff.append("\t");
			buff.append("DYNCKEY=");
			buff.append(DYNCKEY.toJSONString());
		}
		String cmppCall = sendRequest.getCmppCall();
		buff.append("\t");
		buff.append("CMPPCALL=");
		buff.append(cmppCall);

		String apiType = sendRequest.getApiType();
		buff.append("\t");
		buff.append("APITYPE=");
		buff.append(apiType);
		return buff.toString();
	}

}
