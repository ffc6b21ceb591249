/*
 * Sends template SMS through an HTTP gateway and records each submit result. sendSms throttles by
 * the configured speed, creates the shared TemplateReadThread on first use, then passes the
 * configured "sendurl" to the inherited sendSms. createRequestmap and processResponse override
 * base-class hooks: one builds the signed form parameters, picking a template id for the message
 * text, and the other parses the gateway's JSON reply and writes one submit record per number or
 * per request. containTemplate reads the template list that sendSms set up, so sendSms must run
 * before it.
 */
package cn.com.talrolor.sms.channel.http.template.lexuntong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	private TemplateReadThread templateReadThread = null;

	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		// Creates the template source only once per connection instance. The lock stops two
		// concurrent first sends from each building their own TemplateReadThread.
		synchronized (channelId) {
			if (templateReadThread == null) {
				templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
			}
		}
		String send_url = param.getString("sendurl");
		return super.sendSms(send_url, sendRequest);
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest: " + sendRequest);
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			// Only one trailing comma is removed. After the replace below, "138,139," becomes
			// "138@139", the separator this request format uses for numbers.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			mdn = mdn.replace(",", "@");
			// An exact match against a known template text sends that template with the bare
			// number list as "param". Otherwise TemplateStringUtilV2 tries to match the text as a
			// template with variables.
			String[] templates = containTemplate(content);
			String newContent = content;
			if (templates != null) {
				newContent = templates[0];
				param_map.put("param", mdn);
				log.info("第一个if中的newContent为：" + newContent);
			}else{
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates = templateStringUtilV2.matcheTemplate(content);
				log.info("template为空"+templates);
				if(templates!=null){
					log.info("进入第二个if");
					// Index 2 of the matched entry holds the template text that getVarAndKey
					// compares with the content to pull out the variable values.
					String template_str=templates[2];
					Map<String,String> su = templateStringUtilV2.getVarAndKey(content,template_str);
					//模版
					newContent = templates[0];
					// Gives each number its own segment, "number|v1|v2", with values in the map's
					// iteration order. For numbers 138@139 and values x, y this builds
					// "138|x|y@139|x|y@" before the trailing "@" is removed.
					String[] mdns=mdn.split("@");
					StringBuilder sb=new StringBuilder();
					for(int i=0;i<mdns.length;i++){
						sb.append(mdns[i]);
						for(String key:su.keySet()) {
							String value = su.get(key);
							sb.append("|").append(value);
						}
						sb.append("@");
					}

					//去除以@结尾的字符
					int length = sb.length();
					if(length>0 && sb.charAt(length-1)=='@'){
						sb.deleteCharAt(length-1);
					}
					param_map.put("param", sb.toString());
				}
			}
			// If neither match succeeds, the raw content is sent as the template id and no "param"
			// entry is added.
			param_map.put("templateid", newContent);
			String action = "sendtemplate";
			String username = param.getString("username");
			// The password is sent as an uppercase MD5. The sign below is built from this hashed
			// value, not the plain one, and is left in MD5Util's own case.
			String password = MD5Util.getMD5(param.getString("password")).toUpperCase();
			String token = param.getString("token");
			param_map.put("action", action);
			param_map.put("username", username);
			param_map.put("password", password);
			param_map.put("token", token);
			String timestamp = String.valueOf(System.currentTimeMillis());
			param_map.put("timestamp", timestamp);
			String sign = getSign(action, username, password, token, timestamp);
			param_map.put("sign", sign);
			log.info("param_map: " + hideSecrets(param_map));
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	// copy of the request parameters without credentials, for logging
	private static Map<String, String> hideSecrets(Map<String, String> map) {
		if (map == null) {
			return null;
		}
		Map<String, String> copy = new HashMap<String, String>(map);
		copy.remove("password");
		copy.remove("token");
		return copy;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		log.info("sendRequest: " + sendRequest + " resp: " + resp);
		// Defaults mean an empty or null response writes nothing and returns "1" (failure).
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		try {
			if (resp != null && !resp.equals("")) {
				JSONObject respJson = JSONObject.parseObject(resp);
				// If "returnstatus" or "code" is missing, getString gives null and equals throws.
				// The catch below then records a failed submit with the default values.
				if (respJson != null && respJson.getString("returnstatus").equals("success") && respJson.getString("code").equals("0")) {
					result = "0";
					desc = "success";
					Object taskIDValue = respJson.get("taskID");
					// A string taskID means one id for the whole request. An array holds one
					// object per number, in the same order as the numbers.
					JSONArray taskID = taskIDValue instanceof String ? null : respJson.getJSONArray("taskID");
					if (taskID != null && taskID.size() > 0) {
						String mdn = sendRequest.getMdn();
						if (mdn.endsWith(",")) {
							mdn = mdn.substring(0, mdn.lastIndexOf(","));
						}
						String[] mdns = mdn.split(",");
						for (int i = 0; i < taskID.size(); i++) {
							JSONObject json = taskID.getJSONObject(i);
							// Element i is keyed by "tel_" plus the i-th number. With numbers
							// "138,139" and taskID [{"tel_138":"a"},{"tel_139":"b"}], number 138
							// gets id "a" and 139 gets "b".
							String tel = "tel_" + mdns[i];
							smsId = json.getString(tel);
							writerSubmit(sendRequest, result, desc, smsId, true, mdns[i]);
							log.info("writerSubmit= sendRequest: " + sendRequest + " result: " + result + " desc: " + desc + " smsId: " + smsId
									+ " cacheCallmdn: " + true);
						}
					} else {
						// Also reached when taskID is absent or an empty array. In that case the
						// single record gets whatever getString returns.
						smsId = respJson.getString("taskID");
						writerSubmit(sendRequest, result, desc, smsId, true);
						log.info("writerSubmit= sendRequest: " + sendRequest + " result: " + result + " desc: " + desc + " smsId: " + smsId
								+ " cacheCallmdn: " + true);
					}

				} else {
					// A rejected request uses the gateway's "remark" as the failure description,
					// with result "1" and smsId "0".
					desc = respJson.getString("remark");
					writerSubmit(sendRequest, result, desc, smsId, true);
					log.info("writerSubmit= sendRequest: " + sendRequest + " result: " + result + " desc: " + desc + " smsId: " + smsId
							+ " cacheCallmdn: " + true);
				}
			}
		} catch (Exception e) {
			// Parsing or lookup errors still write a submit record, using whatever result, desc
			// and smsId had been set before the error.
			writerSubmit(sendRequest, result, desc, smsId, true);
			log.info("writerSubmit= sendRequest: " + sendRequest + " result: " + result + " desc: " + desc + " smsId: " + smsId
					+ " cacheCallmdn: " + true);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the first template entry whose text at index 1 equals the content exactly. It
	 * returns null when the list is null or empty, when the content is null, or when nothing
	 * matches. An entry that throws is logged and skipped.
	 */
	public String[] containTemplate(String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					String[] templates = list.get(i);
					String template_str = templates[1];
					if (smsContent == null) {
					} else if (smsContent.equals(template_str)) {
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
	 * Hashes the "action=…&username=…&password=…&token=…&timestamp=…" string. It returns an empty
	 * sign if hashing throws.
	 */
	private String getSign(String action, String username, String password, String token, String timestamp) {
		String sign = "";
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("action=").append(action).append("&username=").append(username).append("&password=").append(password).append("&token=")
					.append(token).append("&timestamp=").append(timestamp);
			sign = MD5Util.getMD5(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign;
	}

}
