/*
 * Sends template-based messages to an HTTP API using settings from the inherited param
 * configuration. sendSms throttles by the configured speed and appends /sendVms to the configured
 * sendurl. It then calls sendSmsJson, which builds string form fields with createRequestmap and
 * posts them. The raw reply goes to processResponse, which records the outcome through
 * writerSubmit and returns "0" on success or "1" otherwise. createRequestJson assembles the same
 * fields into a JSONObject instead.
 */
package cn.com.talrolor.sms.channel.http.template.mmsYssms;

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
	public static FastDateFormat fast=FastDateFormat.getInstance("MMddHHmmss");
	public static FastDateFormat fast2=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd=FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Throttle state belongs to this connection instance.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	/**
	 * 按配置控制发送速度后发送
	 * @param sendRequest
	 * @return
	 */
	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		// A positive speed paces the send through controlSpeed; otherwise getSpeed is called with
		// the same configuration.
		if (speed!=null && speed>0) {
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		// The suffix is appended verbatim, so a sendurl ending in "/" gives a double slash.
		send_url=send_url+"/sendVms";
		return sendSmsJson(send_url,sendRequest,"UTF-8");
	}
	
	
	@Override
	public String sendSmsJson(String sendurl,SendRequest sendRequest,String charect) {
		Map<String,String> param_json=createRequestmap(sendRequest);
		// 日志中不输出密钥
		Map<String,String> log_json = new HashMap<>(param_json);
		log_json.remove("secretKey");
		// If the post throws, resp keeps "1", and processResponse then records "1" as the result
		// because no status "0" can be read from it.
		String result = "1";
		String resp = "1";
		long begin = System.currentTimeMillis();
		try {
			resp = HttpClientUtil.post(sendurl, param_json, "utf-8");
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + log_json + ",resp:" +resp + " (" + duration + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + log_json + ",resp:" +e.getMessage() + " (" + duration + "ms)",e);
		}
		// Runs on both the success and exception paths, so every attempt is recorded through
		// writerSubmit.
		result = processResponse(sendRequest, resp);
		return result;
	}

	/**
	 * Same fields as createRequestmap, but mobiles stays a JSONArray (or the plain number string)
	 * inside a JSON object. Any exception is logged and the partly filled object is still
	 * returned.
	 */
	public JSONObject createRequestJson(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";// 子号
			String mdn = sendRequest.getMdn();// fee号码
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId=sendRequest.getChannelTemplateId();
			// 若号码以,结尾则去掉最后的,
			if (mdn.endsWith(",")) {
				// Only one trailing comma is removed: "a,b," becomes "a,b".
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			// 获取子号，获取方法是：根据通道配置的callMdn位数去call_mdn截取
			String prefix = param.getString("prefix");
			// The sub-number is what follows the configured prefix, e.g. callMdn "ABCDEF" with
			// prefix "ABC" gives "DEF"; a callMdn no longer than the prefix leaves it empty.
			if (null != prefix && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			String apiAccount = param.getString("apiAccount");
			
			String secretKey = param.getString("secretKey");
			
			param_map.put("apiAccount", apiAccount);
			param_map.put("secretKey", secretKey);
			param_map.put("templateId", channelTemplateId);
			
			// 有变量时按号码逐个组装变量
			String mobiles[]=mdn.split(",");
			if (sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())) {
				JSONArray mobs = new JSONArray();
				JSONArray vars= JSONArray.parseArray(sendRequest.getVars());
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var=vars.getJSONObject(i);
					JSONObject json = new JSONObject();
					json.put("mobile", mobiles[i]);
					JSONArray mmsVars= new JSONArray();
					// Only values are kept, in the key-set order of the parsed object:
					// {"a":"x","b":"y"} for number m becomes {"mobile":"m","vars":["x","y"]}.
					for (String str:var.keySet()) {
						mmsVars.add(var.get(str).toString());
					}
					json.put("vars", mmsVars);
					mobs.add(json);
				}
				param_map.put("mobiles", mobs);
			}else{
				// 无变量时直接传号码
				param_map.put("mobiles", mdn);
			}
			
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}

		return param_map;
	}

	/**
	 * 处理返回信息
	 * 
	 * @param sendRequest
	 * @param resp
	 * @return
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		// These defaults stand when resp is null or parsing fails: result "1", message id "0" and
		// description "conn:fail".
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp!=null) {
				JSONObject res = JSONObject.parseObject(resp);
				// Success needs the status field to read exactly "0"; the data field is then taken
				// as the message id.
				if("0".equals(res.getString("status"))){
					result = "0";
					smsId = res.getString("data");
				}else{
					desc = res.getString("message");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);//这里失败了状态也应该是1，把不知道的状态报告按1推
			e.printStackTrace();
			log.error(smsId+"_" + e.getMessage(), e);
		}
		return result;
	}
	
	
	
	/**
	 * All values are strings because HttpClientUtil.post takes a string map. The rules for
	 * trailing commas, sub-numbers and index pairing match createRequestJson.
	 */
	public Map<String,String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<>();
		try {
			String srcId = "";// 子号
			String mdn = sendRequest.getMdn();// fee号码
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId=sendRequest.getChannelTemplateId();
			// 若号码以,结尾则去掉最后的,
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			// 获取子号，获取方法是：根据通道配置的callMdn位数去call_mdn截取
			String prefix = param.getString("prefix");
			if (null != prefix && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			String apiAccount = param.getString("apiAccount");
			
			String secretKey = param.getString("secretKey");
			
			param_map.put("apiAccount", apiAccount);
			param_map.put("secretKey", secretKey);
			
			param_map.put("templateId", channelTemplateId);
			
			// 有变量时按号码逐个组装变量
			String mobiles[]=mdn.split(",");
			if (sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())) {
				JSONArray mobs = new JSONArray();
				JSONArray vars= JSONArray.parseArray(sendRequest.getVars());
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var=vars.getJSONObject(i);
					JSONObject json = new JSONObject();
					json.put("mobile", mobiles[i]);
					JSONArray mmsVars= new JSONArray();
					for (String str:var.keySet()) {
						mmsVars.add(var.get(str).toString());
					}
					json.put("vars", mmsVars);
					mobs.add(json);
				}
				// The per-number array is serialised to JSON text so it fits in a single form
				// field.
				param_map.put("mobiles", mobs.toString());
			}else{
				// 无变量时直接传号码
				param_map.put("mobiles", mdn);
			}
			
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

}
