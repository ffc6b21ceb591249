package com.asiainfo.womail.openplatform.client;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.womail.openplatform.client.model.SendEmailAndSmsResponse;
import com.asiainfo.womail.openplatform.client.request.PushRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the mail platform's open SDK (served by no registry), with the members that
 * xiangcheng calls. Wire form, JSON over HTTP: push().sendNcEmailAndSmsTask(task) posts
 * {"username","password","appId","recipient","smsTemplateId","emailTemplateId","smsTemplateContext",
 * "emailTemplateContext"} to the address given to the constructor, which answers
 * {"emailTaskId","smsTaskId","smsSequenceId"}. A call that fails answers a response with no ids.
 */
public class WoMailOPSDK {
	private static Logger log = LoggerFactory.getLogger(WoMailOPSDK.class);
	private final String username;
	private final String password;
	private final String url;

	public WoMailOPSDK(String username, String password, String url) {
		this.username = username;
		this.password = password;
		this.url = url;
	}

	public Push push() {
		return new Push();
	}

	/** The push calls. */
	public class Push {

		public SendEmailAndSmsResponse sendNcEmailAndSmsTask(PushRequest.SendNcEmailAndSmsTask task) {
			JSONObject request = (JSONObject) JSON.toJSON(task);
			request.put("username", username);
			request.put("password", password);
			try {
				String resp = HttpClientUtil.post(url, request, "UTF-8");
				log.info("sendNcEmailAndSmsTask:" + resp);
				SendEmailAndSmsResponse answer = JSON.parseObject(resp, SendEmailAndSmsResponse.class);
				return answer == null ? new SendEmailAndSmsResponse() : answer;
			} catch (Exception e) {
				log.error(url + "_" + e.getMessage(), e);
				return new SendEmailAndSmsResponse();
			}
		}
	}
}
