/*
 * Builds template-based SMS submissions for an HTTP gateway and records the gateway's reply as a
 * submit result. sendSms creates a TemplateReadThread for the request's channel on the first call,
 * applies speed control, and sends to the configured URL with "/submit.do" appended.
 * createRequestmap resolves the content to a template id: it tries an exact text match first and
 * falls back to a regex match that also extracts the variable values. containTemplate and
 * matcheTemplate read templateReadThread, which only sendSms sets, so sendSms must have run on the
 * instance before either is used. processResponse reads the JSON reply and writes one submit
 * record.
 */
package cn.com.talrolor.sms.channel.http.template.smsZhuanYun;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");

	/**
	 * Created by the first sendSms call from that request's channel id and reused afterwards, even
	 * when later requests carry another channel id.
	 */
	private TemplateReadThread templateReadThread = null;

	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		if (templateReadThread == null) {
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		// A positive speed goes to controlSpeed; a missing, zero or negative speed only calls
		// getSpeed with the channel parameters.
		Integer speed = this.param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, this.param);
		} else {
			speedUtil.getSpeed(this.param);
		}

		String send_url = this.param.getString("sendurl");

		// A configured base of X becomes X/submit.do.
		send_url += "/submit.do";

		return sendSms(send_url, sendRequest, "UTF-8");
	}

	/**
	 * 创建提交包
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {

			String content = sendRequest.getContent();
			// "\r\n" is replaced before the single characters, so a Windows line break becomes one
			// form feed, not two.
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");

			String mobile = sendRequest.getMdn();

			String appId = this.param.getString("appId");
			String appSecret = this.param.getString("appSecret");

			// Only one trailing comma is dropped: "a,b," becomes "a,b".
			if (mobile.endsWith(",")) {
				mobile = mobile.substring(0, mobile.lastIndexOf(","));
			}

			// An exact match wins and leaves vars unset; only the regex pass fills vars.
			String[] templates = containTemplate(content);
			String templetId = null;
			String vars = "";

			if (templates != null) {
				templetId = templates[0];
			} else {

				templates = matcheTemplate(content);

				if (templates != null) {

					TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);

					// Entries are used as index 0 the template id, index 1 the pattern text, and
					// index 2 the template string given to getVarAndVal.
					String template_str = templates[2];

					ArrayList<String> values = templateStringUtilV2.getVarAndVal(content, template_str);

					templetId = templates[0];
					// The values are joined with '|' and the last separator is cut off, so [a, b]
					// gives "a|b".
					for (int i = 0; i < values.size(); i++) {
						vars += values.get(i) + "|";
					}

					log.info(vars);
					param_map.put("vars", vars.substring(0, vars.length() - 1));

				}

			}

			// If neither pass matches, templetId stays null but is still put into the map, and
			// vars is absent.
			param_map.put("templetId", templetId);
			param_map.put("appId", appId);
			param_map.put("appSecret", appSecret);
			param_map.put("phones", mobile);

		} catch (Exception e) {
			// On any exception the map is returned with only the entries put before it.
			log.error("fail_" + e.getMessage(), e);
		}
		return param_map;

	}

	/**
	 * 校验模板
	 *
	 * @return the matching template entry, or null
	 */
	public String[] containTemplate(String smsContent) {

		// Entries are compared in list order, and the first whose index 1 equals the content is
		// returned; an entry that throws, such as one with fewer than two elements, is logged and
		// skipped.
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {

				try {
					String[] templates = list.get(i);
					String template_str = templates[1];

					if (smsContent != null && smsContent.equals(template_str)) {
						log.info("<" + template_str + "><" + smsContent + ">");
						return templates;
					}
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

	/**
	 * 校验模板
	 *
	 * @return the matching template entry, or null
	 */
	public String[] matcheTemplate(String smsContent) {

		// Index 1 of each entry is compiled as a regular expression and must match the whole
		// trimmed content; an invalid pattern throws in compile and that entry is skipped. The
		// patterns are compiled again on every call.
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {

				try {
					String[] templates = list.get(i);
					String template_str = templates[1];

					// With null content every entry is skipped, so the method returns null.
					if (smsContent == null) {
						continue;
					}

					Pattern pattern1 = Pattern.compile(template_str);
					Matcher matcher1 = pattern1.matcher(smsContent.trim());

					if (matcher1.matches()) {
						log.info("tmp:<" + template_str + ">,content:<" + smsContent + ">");
						return templates;
					}

				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e.getMessage(), e);
				}
			}

			log.debug("isMatch:false");
			return null;
		} else {
			log.debug("isMatch:false");
			return null;
		}

	}

	/**
	 * 回调结果处理 处理提交结果
	 */
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {

		// These defaults describe a failed connection and are written as they are when resp is
		// null.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";

		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// success is read as a string, so both JSON true and "true" count; on success,
				// message is stored as the gateway's message id.
				if ("true".equals(res.getString("success"))) {
					result = "0";
					smsId = res.getString("message");
				} else {
					desc = res.getString("message");

				}

			}

			writerSubmit(sendRequest, result, desc, smsId, false);

		} catch (Exception e) {
			// On a parse error the record is still written, using the values set before the
			// exception.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		// "0" only when the gateway reported success, otherwise "1".
		return result;
	}

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

}
