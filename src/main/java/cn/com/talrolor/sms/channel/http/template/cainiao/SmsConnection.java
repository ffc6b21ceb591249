/*
 * Sends SMS through the cainiao HTTP channel by turning a SendRequest into a signed form post,
 * then records the submit outcome. sendSms starts the template reader on first use and applies the
 * speed setting. It then calls the three-argument sendSms, which builds the form with
 * createRequestmap, posts it and passes the reply to processResponse. createRequestmap finds a
 * template ID either by exact match against the reader's list or by pattern matching with variable
 * extraction, and signs the JSON body with doSign. The shared templateReadThread field must be set
 * by sendSms before createRequestmap runs.
 */
package cn.com.talrolor.sms.channel.http.template.cainiao;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	/**
	 * Created by the first sendSms call and reused afterwards; containTemplate and the pattern
	 * matcher both read templates from it.
	 */
	private TemplateReadThread templateReadThread = null;

	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		if (templateReadThread == null) { // 启动模板审核线程
			log.info(channelId + "," + "cainiao templateReadThreadStart");
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		// A positive speed setting is passed to controlSpeed; a missing, zero or negative one
		// falls back to getSpeed with only param.
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		return sendSms(send_url, sendRequest, "UTF-8");
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			// CRLF is replaced before lone CR and LF so each line break becomes one form feed:
			// "a\r\nb" gives "a\fb", not "a\f\fb". Template matching below works on this
			// normalized text.
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			String callMdn = sendRequest.getCallMdn();
			String spId = sendRequest.getSpId();
			// Removes one trailing comma from the receiver list, so "A,B," becomes "A,B".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			long begin = System.currentTimeMillis();
			// An exact match carries no variables, so smsParam stays empty and is sent as {}.
			String[] templates = containTemplate(content);
			String templateId;
			JSONObject smsParam = new JSONObject();
			if (templates != null) { // 固定模板
				templateId = templates[0];
				log.info(channelId + ",taskId:" + sendRequest.getTaskId() + ",mdn:" + sendRequest.getMdn()
						+ "第一个if中的templateId为：" + templateId + ",t:" + (System.currentTimeMillis() - begin) + "ms");
			} else { // 搜索模板
				long begin2 = System.currentTimeMillis();
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				// Returning null here makes sendSms record the request with status 2 and "param
				// null" without posting anything.
				templates = templateStringUtilV2.matcheTemplatePattern(content);
				if (templates == null) {
					return null;
				}
				log.info(channelId + ",taskId:" + sendRequest.getTaskId() + ",mdn:" + sendRequest.getMdn() + "进入第二个if"
						+ ",t:" + (System.currentTimeMillis() - begin2) + "ms");
				// Index 2 holds the audited template text; getVarAndKey compares it with the
				// content to pull out the variable values that fill smsParam.
				String template_str = templates[2];
				Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
				log.info("su:" + su);
				templateId = templates[0];
				smsParam.putAll(su);
			}
			// The sign found in the content is sent without its 【】 brackets, so "【Name】" becomes
			// "Name".
			String sign = ReplaceSignUtil.hasSign(content);
			if (!StringUtil.isNullOrEmpty(sign)) {
				sign = sign.replace("【", "");
				sign = sign.replace("】", "");
			}
			JSONObject body = new JSONObject();
			body.put("receiverNumber", mdn);
			body.put("smsCode", templateId);
			body.put("smsSign", sign);
			// smsParam is nested in the body as a JSON string, not as an object.
			body.put("smsParam", smsParam.toJSONString());
			body.put("extend", "");
			String logistic_provider_id = param.getString("logistic_provider_id");
			String secretKey = param.getString("secretKey");
			param_map.put("msg_type", "CNSMS_NORMAL_SEND");
			param_map.put("logistic_provider_id", logistic_provider_id);
			// The digest and logistics_interface both serialize the same unchanged body, so the
			// signature covers exactly the text that is sent.
			param_map.put("data_digest", doSign(body.toJSONString(), "utf-8", secretKey));
			param_map.put("logistics_interface", body.toJSONString());
		} catch (Exception e) {
			log.error(channelId + ",taskId:" + sendRequest.getTaskId() + ",mdn:" + sendRequest.getMdn() + ",error:"
					+ e.getMessage(), e);
		}
		return param_map;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}

	public String processResponse(SendRequest sendRequest, String resp, String mdn) {
		// These defaults describe a connection failure and are written unchanged when resp is null
		// or cannot be parsed.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				String success = res.getString("success");
				if ("true".equals(success)) {
					result = "0";
					// On success the gateway's result field becomes the message ID stored with the
					// submit record.
					smsId = res.getString("result");
				} else {
					desc = res.getString("msg");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (param_map != null && param_map.size() > 0) {
			// If the post throws, this placeholder reply reaches processResponse; it has no
			// success field, so the submit is recorded as failed with result 1.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			long begin2 = System.currentTimeMillis();
			try {
				resp = HttpClientUtil.post(send_url, param_map, charset);
				long end = System.currentTimeMillis();
				// t1 covers building the request plus the post, t2 only the post.
				long t1 = end - begin;
				long t2 = end - begin2;
				log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map.toString()
						+ ",resp:" + resp + " t1:" + t1 + "ms,t2:" + t2 + "ms");
			} catch (Exception e) {
				long end = System.currentTimeMillis();
				long t1 = end - begin;
				long t2 = end - begin2;
				log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map + ",resp:" + resp
						+ " t1:" + t1 + "ms,t2:" + t2 + "ms," + "error:" + e.getMessage(), e);
			}
			try {
				result = processResponse(sendRequest, resp, mdn);
			} catch (Exception e) {
				log.error(channelId + ":param:" + param_map + ",processResponse:" + e.getMessage(), e);
			}
		} else {
			// No request could be built, so status 2 is written without contacting the gateway and
			// the returned result stays 1.
			writerSubmit(sendRequest, "2", "param null", "0", false);
		}
		return result;
	}

	/**
	 * 功能： 根据模板内容筛选模板集合，如果存在则返回对应模板
	 * 
	 * @return template {[0]=ID,[1]=短信原文,[2]=审核模板}
	 */
	private String[] containTemplate(String smsContent) {
		// Entries are matched by exact equality of the content with index 1. The first hit wins,
		// and an entry that throws is logged and skipped.
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					String[] templates = list.get(i);
					String template_str = templates[1];
					if (smsContent != null && smsContent.equals(template_str)) {
						log.info("<" + templates[0] + ">" + "<" + smsContent + ">");
						return templates;
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e);
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Appends the key to the content, takes the MD5 of those bytes in the given charset and
	 * Base64-encodes the 16-byte digest into a 24-character string; any error returns an empty
	 * string.
	 */
	public static String doSign(String content, String charset, String keys) {
		String sign = "";
		content = content + keys;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(content.getBytes(charset));
			sign = new String(Base64.encodeBase64(md.digest()), charset);
		} catch (Exception e) {
			log.error("doSign error!" + e.getMessage(), e);
		}
		return sign;
	}

}
