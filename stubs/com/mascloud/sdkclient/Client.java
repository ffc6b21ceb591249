package com.mascloud.sdkclient;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mascloud.model.MoModel;
import com.mascloud.model.StatusReportModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the cloud MAS SDK client (served by no registry), with the members that massdk and
 * aliyun/SmsRecvService call. Wire form, JSON over HTTP to the address handed to login:
 * <ul>
 * <li>POST url/login {"apId","secretKey","ecName"} answers {"success":true|false}</li>
 * <li>POST url/sendTSMS {"apId","secretKey","ecName","mobiles":[..],"templateId","params":[..],
 * "addSerial","priority","sign","msgGroup"} answers {"code":n}, 1 meaning accepted</li>
 * <li>POST url/report {"apId","secretKey","ecName"} answers {"reports":[{"mobile","msgGroup",
 * "reportStatus","errorCode","submitDate"}]}, the reports not fetched before</li>
 * <li>POST url/mo {"apId","secretKey","ecName"} answers {"mos":[{"mobile","smsContent","sendTime"}]}</li>
 * </ul>
 * A call that fails answers false, a null code or an empty list.
 */
public class Client {
	private static Logger log = LoggerFactory.getLogger(Client.class);
	private String url;
	private final JSONObject account = new JSONObject();

	/** A new client; each caller keeps and logs in its own. */
	public static Client getInstance() {
		return new Client();
	}

	public boolean login(String url, String apId, String secretKey, String ecName) {
		this.url = url;
		account.put("apId", apId);
		account.put("secretKey", secretKey);
		account.put("ecName", ecName);
		JSONObject answer = call("login", new JSONObject());
		return answer != null && answer.getBooleanValue("success");
	}

	public Integer sendTSMS(String[] mobiles, String templateId, String[] params, String addSerial, int priority,
			String sign, String msgGroup) {
		JSONObject request = new JSONObject();
		request.put("mobiles", Arrays.asList(mobiles));
		request.put("templateId", templateId);
		request.put("params", Arrays.asList(params));
		request.put("addSerial", addSerial);
		request.put("priority", priority);
		request.put("sign", sign);
		request.put("msgGroup", msgGroup);
		JSONObject answer = call("sendTSMS", request);
		return answer == null ? null : answer.getInteger("code");
	}

	public List<StatusReportModel> getReport() {
		return list("report", "reports", StatusReportModel.class);
	}

	public List<MoModel> getMO() {
		return list("mo", "mos", MoModel.class);
	}

	private <T> List<T> list(String path, String field, Class<T> type) {
		JSONObject answer = call(path, new JSONObject());
		if (answer == null || answer.getJSONArray(field) == null) {
			return new ArrayList<T>();
		}
		return answer.getJSONArray(field).toJavaList(type);
	}

	private JSONObject call(String path, JSONObject request) {
		request.putAll(account);
		try {
			String resp = HttpClientUtil.post(url + "/" + path, request, "UTF-8");
			log.info(path + ":" + resp);
			return JSON.parseObject(resp);
		} catch (Exception e) {
			log.error(url + "/" + path + "_" + e.getMessage(), e);
			return null;
		}
	}
}
