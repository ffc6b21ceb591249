/*
 * Sends template messages to the gateway over HTTP, either one request at a time or as
 * per-template batches. sendSms first applies rate control. It then routes ordinary requests into
 * the SmsBatchSendWork queue and routes the batch requests built by that worker to
 * batchSendSmsJson. Both send paths build a signed JSON body, post it, and turn the gateway's
 * retCode into one submit record per request through the inherited writerSubmit. Template ids and
 * variables are parsed from the message text that follows the 】 closing the signature.
 */
package cn.com.talrolor.sms.channel.http.template.wushangDXMms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClient3Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		// A positive speed setting goes to controlSpeed; a missing or non-positive one goes to
		// getSpeed instead.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		// batch requests carry the template id in msgId and the queued requests as a JSON array in content
		if (sendRequest.getSource() != null && "batch".equals(sendRequest.getSource())) {
			String tempId = sendRequest.getMsgId();
			JSONArray arr = JSONObject.parseArray(sendRequest.getContent());
			return batchSendSmsJson(tempId, arr);
		} else {
			// Ordinary requests are only queued here and are sent later by the worker thread. The
			// "0" returned below does not reflect any gateway answer.
			SmsBatchSendWork sendWork = SmsBatchSendWork.getInstance(param);
			String result = sendWork.sendRequestToList(param, sendRequest);
			// A message whose text yields no template id is reported failed at once, with smsId 0.
			if ("fail".equals(result)) {
				String res = "1";
				String smsId = "0";
				String desc = "模板格式不规范";
				writerSubmit(sendRequest, res, desc, smsId,false);
			}
		}
		return "0";
	}

	/**
	 * Posts one template batch to sendurl in UTF-8 and returns the code from processBatchResponse,
	 * or "1" if that throws. createBatchRequestmap may remove entries from the array, and only the
	 * shortened array is reported.
	 */
	public String batchSendSmsJson(String tempId, JSONArray sendRequest) {
		String result = "1";
		long begin = System.currentTimeMillis();
		String send_url = param.getString("sendurl");

		JSONObject param_map = createBatchRequestmap(tempId, sendRequest);
		if (param_map != null) {
			// If the post throws, resp keeps this placeholder and is still handed to the response
			// processing.
			String resp = "1";
			try {
				resp = HttpClient3Util.post(send_url, param_map, "UTF-8");
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + resp
						+ " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
			try {
				result = processBatchResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map
						+ ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * Single-request path. When the recipient string is empty or null, no post is made and "1" is
	 * returned. Otherwise the result comes from processResponse.
	 */
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {

		String result = "1";
		String mdn = sendRequest.getMdn();

		long begin = System.currentTimeMillis();

		JSONObject param_map = createRequestmap2(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			String resp = "1";
			try {
				resp = HttpClient3Util.post(send_url, param_map, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + resp
						+ " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map
						+ ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * Builds the signed body for one request. sign is the MD5 of the wushangId and signSecret
	 * settings concatenated, so it is the same for every request. The local channelId holds the
	 * wushangId setting, not the channel id used in log lines.
	 */
	public JSONObject createRequestmap2(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try {
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();

			// A single trailing comma is dropped from the recipient list.
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			
			String channelId = param.getString("wushangId");
			String signSecret = param.getString("signSecret");
			String sign = "";
			try {
				sign = MD5Util.getMD5(channelId+signSecret);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			content = content.substring(content.indexOf("】") + 1, content.length()) ;
			// Text of the form id-name+value&name2+value2 gives templateId id, vars [{name: value,
			// name2: value2}] and type 2. Any other text becomes the templateId as a whole, with
			// no vars and no type.
			if (content.contains("-")&&content.contains("+")) {
				String Mid = content.substring(0, content.indexOf("-"));
				String paramContent = content.substring(content.indexOf("-") + 1, content.length());
				JSONObject parCon = new JSONObject();
				String[] parmKeys = paramContent.split("&");
				for(int i=0;i<parmKeys.length;i++){
					String parmValue = parmKeys[i];
					// + is a regex metacharacter, hence the character class.
					String[] parmValues = parmValue.split("[+]");
					parCon.put(parmValues[0], parmValues[1]);
				}
				JSONArray vars = new JSONArray();
				vars.add(parCon);
				param_map.put("templateId", Mid);
				param_map.put("vars", vars);
				param_map.put("type", 2);
			} else {
				param_map.put("templateId", content);	
			}

			param_map.put("channelId", channelId);
			param_map.put("sign", sign);
			param_map.put("taskName",sendRequest.getTaskId());
			param_map.put("mobiles", mdn);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Builds one signed body for all queued requests of a template. Recipients are joined into one
	 * comma list, and each request with name+value variables adds one object to vars. type is 2
	 * when any request had variables and 1 otherwise. taskName is the current time in
	 * milliseconds.
	 */
	public JSONObject createBatchRequestmap(String tempId, JSONArray sendRequestList) {
		JSONObject param_map = new JSONObject();
		try {
			String channelId = param.getString("wushangId");
			String signSecret = param.getString("signSecret");
			String sign = "";
			try {
				sign = MD5Util.getMD5(channelId+signSecret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String mdns = "" ;
			JSONArray vars = new JSONArray();
			for (int j = 0; j < sendRequestList.size(); j++) {
				SendRequest sendRequest = (SendRequest) JSONObject.parseObject(sendRequestList.getString(j),SendRequest.class);
				try {
				String mdn = sendRequest.getMdn();
				String content = sendRequest.getContent();
				
				if(mdn.endsWith(",")){
					mdn = mdn.substring(0,mdn.lastIndexOf(","));
				}
				
				
				content = content.substring(content.indexOf("】") + 1, content.length()) ;
				if (content.contains("-") && content.contains("+")) {
					String paramContent = content.substring(content.indexOf("-") + 1, content.length());
					JSONObject parCon = new JSONObject();
					String[] parmKeys = paramContent.split("&");
					for(int i=0;i<parmKeys.length;i++){
						String parmValue = parmKeys[i];
						String[] parmValues = parmValue.split("[+]");
						parCon.put(parmValues[0], parmValues[1]);
					}
					vars.add(parCon);
				} 
				mdns = mdns + mdn + "," ;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					// A request that fails here is reported failed on its own and removed from the
					// array. j is decremented so the element that shifts into its slot is not
					// skipped. processBatchResponse later reports only the requests that remain.
					writerSubmit(sendRequest, "1", "模板格式不规范", "0", false);
					sendRequestList.remove(j--);
				}
			}
			// Removes the separator left after the last recipient.
			if(mdns.endsWith(",")){
				mdns = mdns.substring(0,mdns.lastIndexOf(","));
			}
			
			param_map.put("channelId", channelId);
			param_map.put("sign", sign);
			param_map.put("taskName", String.valueOf(System.currentTimeMillis()));
			param_map.put("mobiles", mdns);
			param_map.put("templateId", tempId);
			param_map.put("vars", vars);
			if (vars.size() > 0) {
				param_map.put("type", 2);
			} else {
				param_map.put("type", 1);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return param_map;
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		return param_map;
	}

	/**
	 * Maps the gateway reply for a batch. retCode 200 makes every remaining request a success
	 * under the returned taskId; otherwise each request gets retMsg as its description. The writes
	 * sit in finally, so they also run when parsing throws and the catch returns. In that case
	 * each request is reported with conn:fail.
	 */
	public String processBatchResponse(JSONArray sendRequestList, String resp) {
		String result = "1";
		String smsId = "0";// 短信中心id
		String desc = "conn:fail";

		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("200".equals(res.getString("retCode"))) {
					result = "0";
					smsId = res.getString("taskId");
				}else{
					desc = res.getString("retMsg");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
			return result;
		} finally {
			// Each element is a JSON string and is parsed back into a SendRequest before writing.
			for (int j = 0; j < sendRequestList.size(); j++) {
				SendRequest sendRequest = (SendRequest) JSONObject.parseObject(sendRequestList.getString(j),
						SendRequest.class);
				writerSubmit(sendRequest, result, desc, smsId, false);
			}
		}
		return result;
	}

	/**
	 * Applies the same mapping as processBatchResponse to a single request. The submit record is
	 * written once from finally, whether or not the reply parsed.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";// 短信中心id
		String desc = "conn:fail";

		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("200".equals(res.getString("retCode"))) {
					result = "0";
					smsId = res.getString("taskId");
				}else{
					desc = res.getString("retMsg");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
			return result;
		} finally {
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
}
