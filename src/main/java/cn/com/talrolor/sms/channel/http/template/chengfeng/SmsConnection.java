/*
 * Sends SMS through the chengfeng HTTP channel as a JSON post authorized by a cached bearer token,
 * then records the submit outcome. sendSms applies the speed setting, appends the send path to
 * sendurl and calls sendSmsJson. sendSmsJson builds the body with createRequestJson, adds the
 * header from getToken and hands the reply to processResponse. One random custId per request is
 * shared by the body, every receiver item and the submit record; on success bufferCustId caches it
 * in Redis. Tokens are cached in Redis per channel and app_id.
 */
package cn.com.talrolor.sms.channel.http.template.chengfeng;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		// The same sendurl setting is the base for both this send path and the token path used in
		// getToken.
		send_url = send_url + "/api/network/v1/sendMsg";
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public String sendSmsJson(String sendurl, SendRequest sendRequest, String charect) {
		JSONObject param_json = createRequestJson(sendRequest);
		String result = "1";
		String resp = "1";
		long begin = System.currentTimeMillis();
		try {
			Map<String, String> header = new HashMap<String, String>();
			// getToken returns an empty string on any failure, so the post is still made, with an
			// empty Authorization header.
			header.put("Authorization", getToken());
			resp = HttpClientUtil.post(sendurl, param_json, "utf-8", header);
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ",url:" + sendurl + "param:" + param_json
					+ ",resp:" + resp + " (" + duration + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ",url:" + sendurl + "param:" + param_json
					+ ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}
		// The custId is read back from the built body so the submit record and the cache use the
		// same ID that was sent.
		result = processResponse(sendRequest, resp, param_json.getString("custId"));
		return result;
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
		JSONObject param_json = new JSONObject();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId=sendRequest.getChannelTemplateId();
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			String fdReceiverType=param.getString("fdReceiverType");//消息范围
			// channelTemplateId is split on underscores into card ID, platform list and service
			// ID: "T1_oppo,vivo_S2" gives fdCardId T1, platforms oppo,vivo and fdServiceId S2.
			// With one part, neither platforms nor service is sent; with four or more parts,
			// neither is sent either.
			String[] group = channelTemplateId.split("_");
			String templateId=group[0];  //模板号码
			String fdPlatformList="";  //厂商
			String fdServiceId="";      //场景
			if(group.length==2){
				fdPlatformList=group[1];
			}else if(group.length==3){
				fdPlatformList=group[1];
				fdServiceId=group[2];
			}
			
			param_json.put("fdCardId", templateId);
			if(!StringUtil.isNullOrEmpty(fdServiceId)){
				param_json.put("fdServiceId", fdServiceId);
			}
			if(!StringUtil.isNullOrEmpty(fdReceiverType)){
				param_json.put("fdReceiverType", fdReceiverType);
			}
			if(!StringUtil.isNullOrEmpty(fdPlatformList)){
				JSONArray jsonArray=new JSONArray();
				String[] group2 = fdPlatformList.split(",");
				for(String s:group2){
					// Names are matched ignoring case: oppo, vivo and honor become the codes 1, 3
					// and 5, and any other entry is passed through as written, so "OPPO,7" yields
					// ["1","7"].
					if(s.equalsIgnoreCase("oppo")){
						jsonArray.add("1");
					}else if(s.equalsIgnoreCase("vivo")){
						jsonArray.add("3");
					}else if(s.equalsIgnoreCase("honor")){
						jsonArray.add("5");
					}else{
						jsonArray.add(s);
					}
				}
				param_json.put("fdPlatformList", jsonArray);
			}
			
			
			JSONArray jsonArray=new JSONArray();
			// Hyphens are removed from a random UUID, leaving 32 hex characters, generated once
			// per request.
			String custId=UUID.randomUUID().toString().replace("-", "");
			param_json.put("custId",custId);
			String[] mobiles = mdn.split(",");
			// With vars, the i-th JSON object is paired with the i-th number. More var objects
			// than numbers throws; the catch logs it, and fdReceiverList is left out of the body.
			if (sendRequest.getVars()!=null &&!"".equals(sendRequest.getVars())) {
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var = vars.getJSONObject(i);
					JSONObject item=new JSONObject();
					// This local param shadows the channel configuration field inside the loop.
					JSONObject param=new JSONObject();
					item.put("receiver",mobiles[i]);
					item.put("custId",custId);
					// An object with N entries is read as v1 to vN and sent as t1 to tN, so
					// {"v1":"A","v2":"B"} becomes {"t1":"A","t2":"B"}; a key named otherwise
					// yields a null value.
					for (int i1 = 0; i1 < var.size(); i1++) {
						int index = i1 + 1;
						String paramName="t"+index;
						String paramValue =var.getString("v"+index);
						param.put(paramName, paramValue);
					}
					item.put("paramMap", param);
					jsonArray.add(item);
				}
			}else{
				// Without vars, each number gets an item that has no paramMap.
				for (String mobile : mobiles) {
					JSONObject item=new JSONObject();
					item.put("receiver",mobile);
					item.put("custId",custId);
					jsonArray.add(item);
				}
			}
			param_json.put("fdReceiverList",jsonArray);
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(), e);
		}
		return param_json;
	}

	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}

	public String processResponse(SendRequest sendRequest, String resp, String custId) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				String code = res.getString("code");
				// Code 1 marks acceptance; the submit record then uses custId as the message ID
				// instead of "0".
				if ("1".equals(code)) {
					result = "0";
					writerSubmit(sendRequest, result, desc, custId, false);
					bufferCustId(custId, sendRequest.getSpId(), sendRequest.getTaskId());
				} else {
					desc = res.getString("msg");
					writerSubmit(sendRequest, result, desc, smsId, false);
				}
			}

		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}
	
	private void bufferCustId(String custId, String spId, String taskId) {
		try {
			JedisUtil.set(custId, spId + "_" + taskId);
			// The custId to spId_taskId entry lives 3600*24*8 = 691200 seconds, which is eight
			// days.
			JedisUtil.expire(custId, 3600 * 24 * 8);
			log.info(channelId + ",bufferCustId set topic:" + custId + ",data:" + spId + "_" + taskId);
		} catch (Exception e) {
			log.error(channelId + ",bufferCustId set topic:" + custId + ",data:" + spId + "_" + taskId + ",error!"
					+ e.getMessage(), e);
		}
	}

	/**
	 * 获取短信发送鉴权token，优先从redis缓存读取，不存在时重新请求并缓存
	 */
	private String getToken() {
		try {
			String app_id = param.getString("app_id");
			String app_secret = param.getString("app_secret");
			// One token is kept per channel and app_id, so channels that share an app_id still
			// cache separately.
			String key = channelId + "_" + app_id;
			// 先从redis中判断改通道是否存在token
			String token = JedisUtil.get(key);
			log.info("get topic:" + key);
			if (StringUtil.isNullOrEmpty(token)) {
				Map<String, String> param_map = new HashMap<String, String>();
				param_map.put("app_id", app_id);
				param_map.put("app_secret", app_secret);
				param_map.put("grant_type", "app_id");
				param_map.put("scope", "select");
				param_map.put("client_id", "YOUR_CLIENT_ID");
				param_map.put("client_secret", "YOUR_CLIENT_SECRET");
				String url = param.getString("sendurl");
				// 鉴权路径
				url = url + "/oauth/token";
				long st = System.currentTimeMillis();
				String resp = HttpClientUtil.get(url, param_map, "utf-8");
				long et = System.currentTimeMillis();
				log.info(channelId + ",url:" + url + ",app_id:" + app_id + ",t:" + (et - st) + "ms");
				if (StringUtil.isNullOrEmpty(resp)) {
					log.error("chengfeng getToken http resp null!");
					return "";
				}
				JSONObject resp_json = JSONObject.parseObject(resp);
				token = resp_json.getString("access_token");
				int expires_in = resp_json.getInteger("expires_in");
				// The cache lifetime is cut by 600 seconds so a cached token is dropped before the
				// gateway expires it: expires_in 7200 gives 6600.
				int expire = expires_in - 600;
				JedisUtil.set(key, token);
				JedisUtil.expire(key, expire);
				log.info("set topic:" + key);
			}
			// Cached and fresh tokens both get the Bearer prefix; an empty response or any
			// exception returns an empty string instead.
			return "Bearer " + token;
		} catch (Exception e) {
			log.error("chengfeng getToken error!" + e.getMessage(), e);
		}
		return "";
	}
	
}
