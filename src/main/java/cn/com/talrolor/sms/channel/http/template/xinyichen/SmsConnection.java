/*
 * Sends template-based messages to a vendor HTTP endpoint and records the outcome of each
 * submission. The one-argument sendSms applies rate control from the channel's param settings and
 * appends /sendVms to the configured base URL. It then hands off to the overloaded sendSms, which
 * builds the form fields through createRequestmap, posts them and logs the call with the password
 * masked. The raw reply goes to processResponse, which turns the JSON into a result code and
 * message id and reports them through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.xinyichen;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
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
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl") + "/sendVms";

		Integer speed = param.getInteger("speed");
		// Speed control runs only when a positive speed is configured; a missing, zero or negative
		// value takes the getSpeed branch instead.
		if (null != speed && speed.intValue() > 0) {
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}

		return sendSms(send_url, sendRequest, "utf-8");
	}

	/**
	 * Builds the form fields loginName, password, templateId and mobiles. When vars is absent or
	 * empty, mobiles is the plain comma-separated number list; otherwise each vars object is
	 * paired by position with a number. Any exception is logged, and the map is returned with only
	 * the fields set before it.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String prefix = param.getString("prefix");// 尾号
			if (null != prefix && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}

			// Only one trailing comma is dropped, e.g. "A,B," becomes "A,B", before the list is
			// sent or split.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			JSONArray jsonArray = new JSONArray();
			// 目标格式	[{"mobile":"1008611", "vars":["000","张三","3"]}, {"mobile":"1008622", "vars":["111","刘四","4"]}, {"mobile":"1008633","vars":["222","张三","4"]}]
			if(null !=sendRequest.getVars() && !"".equals(sendRequest.getVars())){
				String[] phones = mdn.split(",");
				JSONArray vars =  JSONArray.parseArray(sendRequest.getVars());
				// Example: mdn "A,B" with vars [{"n":"x"},{"n":"y"}] gives
				// [{"mobile":"A","vars":["x"]},{"mobile":"B","vars":["y"]}]. Values are taken in
				// the key set's iteration order, and the i-th vars object needs an i-th phone.
				for (int i = 0; i < vars.size(); i++) {
					JSONObject item = new JSONObject();
					JSONArray params = new JSONArray();
					JSONObject var = vars.getJSONObject(i);
					for (String key : var.keySet()) {
						params.add(var.getString(key));
					}
					item.put("mobile",phones[i]);
					item.put("vars",params);
					jsonArray.add(item);
				}
				param_map.put("mobiles", jsonArray.toJSONString());
			}else{
				param_map.put("mobiles", mdn);
			}
			
			String loginName = param.getString("loginName");
			String password = param.getString("password");
			param_map.put("loginName", loginName);
			param_map.put("password", password);
			param_map.put("templateId", sendRequest.getChannelTemplateId());
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		// result stays "1" unless processResponse returns something else; a null or empty mdn
		// returns it without any HTTP call.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param = createRequestmap(sendRequest);
		if (null == mdn || "".equals(mdn) || null == param) {
			return result;
		}
		// 日志中隐藏密码
		Map<String, String> logParam = new HashMap<String, String>(param);
		if (logParam.containsKey("password")) {
			logParam.put("password", "******");
		}
		// If the post throws, resp keeps "1", which processResponse cannot read as status 0, so
		// the submit is recorded with result "1".
		String resp = "1";
		try {
			resp = HttpClientUtil.post(send_url, param, charset);
			long duration = System.currentTimeMillis() - begin;
			log.info("channel:" + channelId + "," + Thread.currentThread().getName() + ":sendurl:" + send_url + ",param_map:" + logParam + ",resp:" + resp + " ("
					+ duration + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error("channel:" + channelId + "," + Thread.currentThread().getName() + ":sendurl:" + send_url + "param_map:" + logParam + ",resp:" + e.getMessage()
					+ " (" + duration + "ms)", e);
		}

		try {
			result = processResponse(sendRequest, resp);
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error("channel:" + channelId + "," + Thread.currentThread().getName() + ":sendurl:" + send_url + "param_map:" + logParam + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
		}

		long duration = System.currentTimeMillis() - begin;
		log.info("channel:" + channelId + "," + Thread.currentThread().getName() + ":sendurl:" + send_url + "param_map:" + logParam + ",resp:" + resp + " (" + duration + "ms)");

		return result;

	}

	/**
	 * Reads the vendor reply {status, data}. Status 0 gives result "0" with data as the message
	 * id. Any other status keeps result "1" and puts the number in desc, e.g. status 5 gives desc
	 * "5" and smsId "0". A null reply keeps the defaults "1", "0" and "connection:fail".
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";// 提交短信
		String smsId = "0";
		String desc = "connection:fail";
		// {"data":"20211208213641402pwolkz","status":0}
		try {
			if (null != resp) {
				JSONObject respJson = JSONObject.parseObject(resp);
				int status = respJson.getInteger("status");
				if (status == 0) {
					result = "0";
					smsId = respJson.getString("data");
				} else {
					desc = status + "";
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, true);
		} catch (Exception e) {
			e.printStackTrace();
			writerSubmit(sendRequest, result, desc, smsId, true);
			log.error(resp + "_" + e.getMessage(), e);
		}

		return result;
	}

}
