/*
 * Sends SMS through a gateway that takes a form map and answers in JSON. The base class posts the
 * map built by createRequestmap as UTF-8 and passes the reply to processResponse. Unlike the
 * &-reply connection, it sends the configured password as is and can record a separate submit
 * result for each mobile number. Throttling uses a static SpeedControlUtil shared by all
 * instances.
 */
package cn.com.talrolor.sms.channel.http.template.deliaoSMS57;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	//控制发送速度
    private static SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		
		//控制速度，先读取配置，没有则读取默认速度
		Integer speed = param.getInteger("speed");
		if (speed!=null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		
		// This three-argument overload fixes the request encoding to utf-8.
		return super.sendSms(send_url, sendRequest,"utf-8");
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String prefix = param.getString("prefix");
			// Strips the prefix by length only, so prefix "1069" with callMdn "106912" gives extno
			// "12".
			if (prefix!=null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			// Only one trailing comma is dropped, which leaves a plain comma-separated list for
			// the mobile field.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			String account = param.getString("account");
			String password = param.getString("password");
			param_map.put("account", account);
			param_map.put("password", password);
			
			param_map.put("content", content);
			param_map.put("mobile", mdn);
			param_map.put("action", "send");
			param_map.put("rt", "json");
			// extno is always sent, as an empty string when no extension was derived.
			param_map.put("extno", srcId);
		} catch (Exception e) {
			// On an exception, such as a null callMdn when a prefix is set, the returned map holds
			// only the entries put before it.
			log.error("md5 password fail_" + e.getMessage(), e);
		}

		return param_map;
	}

	/*
	 * status为0时，list中每条含mid、mobile、result；否则message为失败描述
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		
		try {
			// A null reply writes no record and returns "1".
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("0".equals(res.getString("status"))) {
					JSONArray list = res.getJSONArray("list");
					// Each row writes its own record keyed by its mobile with that row's result,
					// and the method returns the result of the last row. An empty list writes
					// nothing and returns "1".
					for (int i=0; i<list.size(); i++) {
						JSONObject row = list.getJSONObject(i);
						smsId = row.getString("mid");
						String mdn = row.getString("mobile");
						result = row.getString("result");
						writerSubmit(sendRequest, result, desc, smsId, true, mdn);
					}
				} else {
					// A non-zero status writes one record for the whole request, with the gateway
					// message as description and result "1".
					desc = res.getString("message");
					writerSubmit(sendRequest, result, desc, smsId, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(), e);
			// A response that cannot be read gets one record for the whole request.
			writerSubmit(sendRequest, result, desc, smsId, true);
		}
		return result;
	}
}
