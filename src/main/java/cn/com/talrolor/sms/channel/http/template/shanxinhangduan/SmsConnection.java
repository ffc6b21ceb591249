/*
 * Sends SMS over HTTP as a JSON POST and records one submit result per recipient and message part.
 * sendSms applies speed control and lazily starts the shared TemplateReadThread, then sendSmsJson
 * builds the request with createRequestmap, posts it, and hands the reply to processResponse.
 * createRequestmap matches the content against the thread's templates to build mpInfo and stores
 * billingId on the request. processResponse reads that billingId back as msgId, and writerSubmit
 * fans it out into per-part records for the response queue and, on success, for Redis.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinhangduan;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientSkip;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运营商共发送http接口 httpClient实现
 */
public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Date-only format, so the token below changes once per day.
	 */
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
	/**
	 * Created on the first sendSms call and kept for the connection's lifetime; containTemplate
	 * and createRequestmap need it set before they run.
	 */
	private TemplateReadThread templateReadThread = null;
	// 速度控制
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		// A positive configured speed throttles through controlSpeed; otherwise getSpeed reads the
		// rate from param.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		if (templateReadThread == null) {
			log.info("templateReadThreadStart");
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		String send_url = param.getString("sendurl");
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	/**
	 * 创建请求参数
	 * 
	 * @param sendRequest
	 * @return
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {

		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String content = sendRequest.getContent();
			// Every line-break style is turned into a form feed, so "a\r\nb" and "a\nb" both
			// become "a\fb" before template matching.
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			String Date1 = fastd.format(new Date());
			String srcId = "";
			String Key = param.getString("key");
			String sequenceId = sendRequest.getTaskId();
			// billingId is the configured key followed by the task id, for example key "K" and
			// task "123" give "K123"; it becomes the message id on success.
			String billingId = Key + sequenceId;
			String shortSms = param.getString("shortSms"); // 是否短链接
			// Any value other than "1", including null, is sent as "0".
			if (!"1".equals(shortSms)) {
				shortSms = "0";// 0不需要 1需要
			}
			String callOutNumber = sendRequest.getMdn();
			String callInNumber = sendRequest.getCallMdn();
			String prefix = param.getString("prefix");
			// Only the last trailing comma is removed, so "a,b," becomes "a,b" while "a,b" is left
			// as it is.
			if (callOutNumber.endsWith(",")) {// 以，结尾去掉，
				callOutNumber = callOutNumber.substring(0, callOutNumber.lastIndexOf(","));
			}
			// Signature is the uppercase MD5 of caller number, recipient list and today's
			// yyyy-MM-dd date, concatenated in that order.
			String token = MD5Util.getMD5(callInNumber + callOutNumber + Date1).toUpperCase();// 通过MD5计算出的验签。
			log.info("sequenceId:" + sequenceId + ",mdn:" + callOutNumber + ",Date:" + Date1 + ",billingId:" + billingId
					+ ",shortSms" + shortSms + "token" + token);
			String templates[] = containTemplate(content);
			String newContent = content;
			// An exact match against templates[1] sends templates[0] unchanged; otherwise a
			// variable-aware match is tried through TemplateStringUtilV2.
			if (templates != null) {
				newContent = templates[0];
			} else {
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates = templateStringUtilV2.matcheTemplate(content);
				if (templates != null) {
					String template_str = templates[2];// 模板内容
					Map<String, String> su = templateStringUtilV2.getVarAndValMap(content, template_str);
					newContent = templates[0];// 去掉自定义变量的短信模板
					String newContent1 = "";// 自定义变量的短信模板
					if (su != null && su.size() > 0) {
						// Values are joined with "&&&" in HashMap key order, which Java does not
						// guarantee to follow their order in the text.
						for (Iterator<String> it = su.keySet().iterator(); it.hasNext();) {
							String key = it.next();
							String value = su.get(key);
							newContent1 = newContent1 + value+"&&&";
						}
					}
					if(newContent1.endsWith("&&&")) {
						newContent1=newContent1.substring(0, newContent1.length()-3);
					}
					if (newContent1 != null && !"".equals(newContent1)) {
						// For templates[0] "T1" with values "a" and "b" this gives "T1&&a&&&b";
						// with no values, templates[0] is sent alone.
						newContent = newContent + "&&" + newContent1;
					}
				}
			}
			log.info("mdn:" + callOutNumber + ",mpInfo:" + newContent);
			if (prefix != null && !"".equals(prefix) && callInNumber.length() > prefix.length()) {// 有端口
				srcId = callInNumber.substring(prefix.length());// 去掉端口后的扩展号
			}
			// processResponse reads this id back as the submit msgId, so it must be set before the
			// response is handled.
			sendRequest.setMsgId(billingId);
			param_map.put("billingId", billingId); // 流水谁ID
			param_map.put("shortSms", shortSms); // 是否短链接
			param_map.put("callOutNumber", callOutNumber); // 发送手机号码
			param_map.put("callInNumber", callInNumber); // 主叫号码
			param_map.put("mpInfo", newContent); // MP信息
			param_map.put("token", token); // 加密
		} catch (Exception e) {
			log.error("fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * 模板信息是否包含已审核模板
	 * 
	 * @param smsContent
	 * @return
	 */
	public String[] containTemplate(String smsContent) {
		// Compares the content for exact equality with element 1 of each template entry and
		// returns the first matching entry. A bad entry is logged and skipped rather than ending
		// the search. The result is null when nothing matches or the list is empty.
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					String templates[] = list.get(i);
					String template_str = templates[1];
					if (smsContent != null && smsContent.equals(template_str)) {
						return templates;
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e);
				}
			}
		}
		return null;
	}

	public String processResponse(SendRequest sendRequest, String resp) {

		// Defaults of failure "1", msgId "0" and "conn:fail" stand when resp is null.
		String result = "1";
		String msgId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// Only an rcode of "200" counts as success; any other reply takes its failure text
				// from the msg field.
				if ("200".equals(res.getString("rcode"))) {
					result = "0";
					msgId = sendRequest.getMsgId();// 成功时才获取
				} else {
					desc = res.getString("msg");// 获取失败原因
				}
			}
			log.info("响应的信息为" + resp);
			writerSubmit(sendRequest, result, desc, msgId, false);
		} catch (Exception e) {
			// The failure path still writes the submit record, so a bad reply is queued as well.
			writerSubmit(sendRequest, result, desc, msgId, false);// 写入相应队列
			e.printStackTrace();
			log.error(msgId + "_" + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public void writerSubmit(SendRequest sendRequest, String result, String desc, String smsId, boolean cacheCallmdn) {
		// Defaults to channelId unless param carries a non-empty channel_key.
		String channel_key = channelId;
		try {
			if (param != null && param.containsKey("channel_key")) {
				if (param.getString("channel_key") != null && !"".equals(param.getString("channel_key"))) {
					channel_key = param.getString("channel_key");
				}
			}
			int size = sendRequest.getSize();
			String mdn_str = sendRequest.getMdn();
			if (mdn_str != null) {
				// One record per comma-separated number and per part: smsId "K123" with size 2
				// gives ids "K123__0" and "K123__1" for each number. A size of 0 writes nothing.
				String[] mdns = mdn_str.split(",");
				if (mdns != null && mdns.length > 0) {
					for (int j = 0; j < mdns.length; j++) {
						String mdn = mdns[j];
						if ("0".equals(result)) {
							// processResponse passes false, so on that path no caller number is
							// cached.
							if (cacheCallmdn) {
								String callmdn_key = "call_" + channel_key + "_" + mdn;
								JedisUtil.setex(callmdn_key, sendRequest.getCallMdn(), expired);
							}
						}
						for (int i = 0; i < size; i++) {
							String msgId = smsId + "__" + i;// 生成新msgId
							String arrive_key = "arv_" + channel_key + "_" + msgId;
							if (mdn == null) {
								mdn = "";
							}
							SendRequest sendRequest_new = cloneSendRequest(sendRequest, mdn, i, msgId, result);
							if (!"0".equals(result)) {
								sendRequest_new.setResult_resc(desc);
							}
							String sendJson = JSON.toJSONString(sendRequest_new);
							// 添加到超时队列中
							if ("0".equals(result)) {
								// Only successful parts are kept in Redis database 6 under
								// arv_<channel_key>_<msgId> until they expire, presumably for
								// matching delivery reports.
								JedisUtil.setObject(6, arrive_key, sendRequest_new, expired);
							}
							waitToWriteSubmitRespQue.putQ(sendJson);// 将消息存到响应队列里等待存到数据库
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(channelId + "," + smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Builds a per-number, per-part copy carrying the part index, the given result and msgId, and
	 * the current time as the send time.
	 */
	private SendRequest cloneSendRequest(SendRequest sendRequest, String mdn, int num, String msgId, String result) {
		SendRequest sendRequest_new = new SendRequest(sendRequest.getSpId(), mdn, sendRequest.getContent(),
				sendRequest.getTaskId(), sendRequest.getCallMdn(), sendRequest.getChannelId(), sendRequest.getSource(),
				sendRequest.getSize(), num, sendRequest.getSn(), sendRequest.getMsgFmt(), sendRequest.getAgain_send(),
				sendRequest.getUserId(), sendRequest.getChannelTemplateId(), sendRequest.getPrice(),
				sendRequest.getFcid(), sendRequest.getGid(), sendRequest.getCmppCall(), sendRequest.getApiType());
		sendRequest_new.setResult(result);
		sendRequest_new.setMsgId(msgId);
		sendRequest_new.setSendTime(System.currentTimeMillis());
		return sendRequest_new;
	}

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		Map<String, String> header = new HashMap<String, String>();
		// An empty or null number skips the HTTP call and the submit record, and the method
		// returns "1".
		if (!("".equals(mdn) || mdn == null || param_map == null)) {
			// If the post throws, this reply has no rcode, so processResponse records a failure.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				// The map is re-parsed into a JSONObject so that HttpClientSkip posts it as a JSON
				// body, with no extra headers.
				resp = HttpClientSkip.post(send_url, header, JSONObject.parseObject(JSON.toJSONString(param_map)));
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + resp
						+ " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map
						+ ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * Demo that strips one trailing semicolon: "ls001&&001;" prints 1, then "ls001&&001".
	 */
	public static void main(String[] args) {
		String content = "ls001&&001;";
		
		if(content.endsWith(";")) {
			System.out.println(1);
			content=content.substring(0, content.length()-1);
		}
		System.out.println(content);
	}
}
