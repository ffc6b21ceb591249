/*
 * Submits multimedia sends for a channel template id, posting JSON to one of two task endpoints
 * under the configured sendurl. sendSms throttles, picks the variable-task path when the request
 * has vars and the plain-task path otherwise, and calls sendSmsJson. sendSmsJson builds the body
 * with createRequestJson, posts it with a JSON Content-Type header and hands the response to
 * processResponse. That method records each outcome through writerSubmit in its finally block.
 * Only the logged copy of the body has the password masked.
 */
package cn.com.talrolor.sms.channel.http.template.hezhonghuchuang;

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

public class SmsConnection extends AbstractBaseConnection{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");	
	private SpeedControlUtil  speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {

			String send_url = param.getString("sendurl");
			Integer speed = param.getInteger("speed");
			if (speed != null && speed > 0) {
				speedUtil.controlSpeed(speed,param);
			}else{
				speedUtil.getSpeed(param);
			}
			// vars decides both this path and the body shape in createRequestJson (cont versus
			// mobile), so the two branches must stay in step.
			if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
				send_url = send_url + "/mms/api/SendVariableMmsTask.do";
			}else{
				send_url = send_url + "/mms/api/SendMmsTask.do";
			}
			
			return sendSmsJson(send_url, sendRequest, "UTF-8");
		
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		JSONObject param_map_json = createRequestJson(sendRequest);
		// copy for logging with the password hidden
		JSONObject log_json = new JSONObject(new HashMap<String, Object>(param_map_json));
		log_json.put("password", "******");
		// An empty or null mdn skips the POST and writerSubmit and returns "1".
		if (!"".equals(mdn) && mdn != null ) {
			// If the POST throws, processResponse receives this empty string, finds no success
			// code and records result "1".
			String resp = "";
			try {
				Map<String,String> headerMap = new HashMap<>();
				headerMap.put("Content-Type", "application/json;charset=UTF-8");
				resp = HttpClientUtil.post(send_url, param_map_json, charset, headerMap);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param_json:"
						+ log_json+ ",sendUrl:" + send_url+",resp:" + resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param_json:"
						+ log_json+",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param_json:"
						+ log_json + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}

	public JSONObject createRequestJson(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try {
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String userid = param.getString("userid");
			String username = param.getString("username");
			String password = param.getString("password");
			String sub = param.getString("sub");
			String tmpId = sendRequest.getChannelTemplateId();
			param_map.put("userid", userid);
			param_map.put("username", username);
			param_map.put("password", password);
			param_map.put("mmsid", tmpId);
			param_map.put("sub", sub);
			// The i-th vars entry is paired with the i-th number. For mdn "a,b" and vars
			// [{"v1":"x"},{"v1":"y"}], cont is
			// [{"mobile":"a","param":{"Text1":"x"}},{"mobile":"b","param":{"Text1":"y"}}]. With
			// more vars than numbers, the index overflow is caught below; with fewer, the extra
			// numbers get no entry.
			String[] mdns = mdn.split(",");
			if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
				JSONArray param = new JSONArray();
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var=vars.getJSONObject(i);
					transVar(var);
					JSONObject json = new JSONObject();
					json.put("mobile", mdns[i]);
					json.put("param", var);
					param.add(json);
				}
				// cont carries the array serialized as a string, not as a nested array.
				param_map.put("cont", param.toJSONString());
			}else {
				param_map.put("mobile", mdn);
			}
		} catch (Exception e) {
			// Any failure returns the map as filled so far.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * code "0" is success, and taskid becomes smsId. Otherwise desc is the response's message. A
	 * null resp keeps "1" and "conn:fail".
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject respJson = JSONObject.parseObject(resp);
				String code = respJson.getString("code");
				String taskId = respJson.getString("taskid");
				String message = respJson.getString("message");
				if ("0".equals(code)) {
					result = "0";
					smsId = taskId;
				}else{
					desc= message;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_" + e.getMessage(), e);
		} finally {
			// Running in finally records the submit even when parsing throws.
			writerSubmit(sendRequest, result,desc, smsId, false);
		}
		return result;

	}
	
	/**
	 * Every "v" in a key becomes "Text" and the value is stored as its string: "v1" gives "Text1",
	 * and "vv" gives "TextText". Keys without "v" keep their original value. A null value throws,
	 * which createRequestJson catches.
	 */
	private void transVar(JSONObject var) {
		// iterate over a copy, the keys are renamed in place
		for (Map.Entry<String, Object> entry : new HashMap<String, Object>(var).entrySet()) {
			String key=entry.getKey();
			String value=entry.getValue().toString();
			if(key.contains("v")) {
				var.remove(key);
				key=key.replace("v", "Text");
				var.put(key, value);
			}
		}
	}

}
