/*
 * Sends template MMS messages to the upstream HTTP gateway and records each submit outcome. The
 * one-argument sendSms builds the URL from the channel's "sendurl" setting and applies rate
 * control. It then calls the three-argument sendSms, which builds form fields with
 * createRequestmap, posts them, and passes the reply to processResponse. processResponse parses
 * the XML reply and reports through writerSubmit. Configuration comes from the inherited param
 * object and channelId. The returned string is "0" when the gateway answered Success and "1" in
 * every other case.
 */
package cn.com.talrolor.sms.channel.http.template.yinglianMms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * FastDateFormat is thread-safe, so this one static instance can format the 14-digit timestamp
	 * field for every concurrent send.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	// 速度控制
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		String send_url=param.getString("sendurl")+"/mms.aspx";
		Integer speed = param.getInteger("speed");
		// Throttling runs before the post so the configured rate applies to each request; a
		// missing, zero or negative speed takes the getSpeed path instead.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		log.info("send_url:" + send_url);
		return sendSms(send_url, sendRequest, "utf-8");
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		// Stays "1" when the mobile number is empty or null, so no request is posted for such
		// input.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		// The equals test is written first but cannot throw, because "".equals(null) is simply
		// false.
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// 日志中隐藏密码
			Map<String, String> log_map = new HashMap<>(param_map);
			log_map.put("password", "******");
			// Preset reply used when the post throws; it contains no "xml", so processResponse
			// stores it whole as desc with result "1".
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				resp = HttpClientUtil.post(send_url, param_map, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + log_map + ",resp:" + resp
						+ " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + log_map + ",resp:" + resp
						+ " (" + duration + "ms)");
			}
			// Runs even after a failed post so that every attempt is written through writerSubmit.
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + ":param:" + log_map + ",processResponse:" + e.getMessage() + " (" + duration
						+ "ms)", e);
			}
		}
		return result;
	}

	/**
	 * Any exception is caught and logged, and the map filled up to that point is returned; the
	 * result is never null. For example, a null callMdn with a prefix configured throws at the
	 * length check, so the map comes back empty.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String tid = sendRequest.getChannelTemplateId();
			String prefix = param.getString("prefix");
			// Strips as many leading characters as the prefix has, without checking they match:
			// prefix "1069" and callMdn "10691234" give extno "1234". When callMdn is not longer
			// than the prefix, extno stays empty.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			// Removes only one trailing comma, so "a,b," becomes "a,b".
			if (mdn.endsWith(","))
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			String userid = param.getString("userid");
			String account = param.getString("account");
			String password = param.getString("password");
			String timestamp = fast.format(new Date());
			
			param_map.put("action", "mmsIdSend");
			param_map.put("userid", userid);
			param_map.put("account", account);
			param_map.put("password", password);
			param_map.put("timestamp", timestamp);
			param_map.put("mobile", mdn);
			param_map.put("extno", srcId);
			// When vars are present, the action changes to the template variant. Each element must
			// be a JSON object, otherwise the cast throws and the outer catch handles it. Every
			// "v" is removed from each key, so {"v1":"x"} is sent as {"1":"x"}.
			if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars()))
			{
			JSONArray vs=JSONArray.parseArray(sendRequest.getVars());
			JSONArray vars=new JSONArray();
			for(Object item:vs)
			{	JSONObject v=(JSONObject) item;
				JSONObject var=new JSONObject();
				for(String key:v.keySet())
				{var.put(key.replace("v", ""),v.get(key));}
				vars.add(var);
			}
			param_map.put("action", "mmsIdTemplateSend");
				param_map.put("vars", vars.toJSONString());
			}
			// The template id is sent under "mmsid" for both actions.
			param_map.put("mmsid", tid);
		} catch (Exception e) {
			log.error(" fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Result becomes "0" only for an XML reply whose returnstatus is exactly "Success"; taskID
	 * then becomes the message id. A reply without "xml" is stored whole as desc. A reply that
	 * fails to parse, or has no returnstatus, reaches the outer catch and skips writerSubmit.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		try {
			if (resp != null && !"".equals(resp)) {
				if (resp != null) {
					// This is a plain substring test, so any reply text containing "xml" is sent
					// to the parser.
					if(resp.contains("xml")){
					Document document = parseXml(resp);
					Element employees = document.getRootElement();
					String status = employees.element("returnstatus").getTextTrim();
					try {
						if (StringUtils.isNotBlank(status) && "Success".equals(status)) {
							result = "0";
							smsId = employees.element("taskID").getTextTrim();
						} else {
							desc = employees.element("message").getTextTrim();
						}
					} catch (Exception e) {
						log.info("resp:" + resp);
						desc = status;
					}
					}
					else{desc = resp;}

				}
			}

			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			log.error(resp + "_" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * External general entities, parameter entities and external DTD loading are switched off, so
	 * the parser only reads the text it is given. If the parser rejects a feature, the
	 * SAXException is wrapped as a DocumentException.
	 */
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}
}
