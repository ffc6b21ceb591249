/*
 * Submits SMS over HTTP for one channel. sendSms applies speed control, then passes the send URL
 * and request to the base class send with utf-8. createRequestmap builds the form fields from
 * channel settings and the request. processResponse parses the key=value&... reply into
 * upper-cased keys, and writerSubmit records the outcome on every path, including parse failures.
 */
package cn.com.talrolor.sms.channel.http.template.luhuan;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	// 表单参数解析表达式
	private static String parsePattern = "([^=&]+)=([^&]*)";
	/**
	 * Each match takes a key up to '=' and a value up to the next '&', e.g. "result=0&taskid=77"
	 * yields result→0 and taskid→77.
	 */
	private static Pattern pattern = Pattern.compile(parsePattern);
	// 速度控制工具类
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive configured speed goes through controlSpeed. A missing, zero or negative speed
		// goes through getSpeed instead.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		return super.sendSms(send_url, sendRequest, "utf-8");
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<>();

		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String prefix = param.getString("prefix");

			// 如果配置了前缀，子端口为callMdn截去前缀后的部分
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}

			// 如果手机号之间以逗号分隔，而结尾处有个逗号，需要去掉
			if (mdn.endsWith(",")) {
				// Only the trailing comma is removed: "a,b," becomes "a,b". Inner commas stay as
				// separators.
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			String SpCode = param.getString("SpCode");
			String LoginName = param.getString("LoginName");
			String Password = param.getString("Password");

			// 参数map
			param_map.put("SpCode", SpCode);
			param_map.put("LoginName", LoginName);
			param_map.put("Password", Password);
			param_map.put("MessageContent", content);
			param_map.put("UserNumber", mdn);
			param_map.put("subPort", srcId);
		} catch (Exception e) {
			log.error(" fail_" + e.getMessage(), e);
		}
		// If anything above throws, the failure happens before any put, so an empty map is
		// returned.
		return param_map;

	}

	
	/**
	 * 处理接口响应信息
	 */
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// These defaults are what gets recorded when the reply is empty, lacks '=' or '&', or
		// parsing throws.
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		try {
			// Both characters are required, so a single pair such as "result=0" is treated as a
			// connection failure.
			if (resp != null && !"".equals(resp) && resp.contains("=") && resp.contains("&")) {
				Properties map = new Properties();
				Matcher m = pattern.matcher(resp);
				while (m.find()) {
					String key = m.group(1).trim(); // key
					String value = m.group(2).trim(); // value
					// Keys are upper-cased so the RESULT, TASKID and DESCRIPTION lookups match
					// whatever case the reply uses.
					map.put(key.toUpperCase(), value);
				}
				if (map != null && map.size() > 0) {
					// Without a RESULT key this becomes null, and null is both recorded and
					// returned.
					result = (String) map.get("RESULT");

					// 提交成功(TaskID有效)
					if ("0".equals(result)) {
						result = "0";
						smsId = (String) map.get("TASKID");
					} else {
						desc = (String) map.get("DESCRIPTION");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
		} finally {
			// Running in finally ensures writerSubmit is called exactly once per response, on
			// success, failure or exception.
			writerSubmit(sendRequest, result, desc, smsId, true);
		}
		return result;
	}
}
