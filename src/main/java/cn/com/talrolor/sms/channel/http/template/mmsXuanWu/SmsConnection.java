/*
 * Sends MMS video messages to an HTTP gateway and records each submit outcome.
 * sendSms(SendRequest) picks the endpoint and applies rate limiting. The three-argument sendSms
 * then builds the Authorization header, builds the JSON body through createRequestmapOb, posts it
 * and passes the raw reply to processResponse, which calls writerSubmit. Whether vars is present
 * decides both the URL and the body shape. Every method reads the inherited param configuration.
 */
package cn.com.talrolor.sms.channel.http.template.mmsXuanWu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * One throttler per connection instance, consulted before every send.
	 */
	SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
		// The variable endpoint replaces this when vars is non-null and non-empty, the same test
		// createRequestmapOb uses to pick the variable body, so URL and body stay in step.
		String send_url = param.getString("sendurl")+"/message/mass/send";
		if (sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
			send_url = param.getString("sendurl")+"/message/group/video/variable";
		}
		Integer speed = param.getInteger("speed");
		// A positive speed goes to controlSpeed; a missing, zero or negative one falls back to
		// getSpeed(param). Either runs before the body is built.
		if (null != speed && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		return sendSms(send_url, sendRequest,"UTF-8");
	}

	/**
	 * A failure while building is logged and the partly filled map is still returned, so the
	 * caller may post an incomplete body.
	 */
	public Map<String, Object> createRequestmapOb(SendRequest sendRequest) {
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		Map<String, Object> param_map = new HashMap<String, Object>();
		try {
			String srcId ="";
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();
			// Drops one trailing comma, e.g. "a,b," becomes "a,b".
			if (mdn.endsWith(",")){
				mdn=(String) mdn.subSequence(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// Cuts by prefix length only, without checking that callMdn starts with the prefix:
			// prefix "1069" and callMdn "106912345" give customNum "12345". If prefix is unset or
			// callMdn is not longer, no customNum is sent.
			if(prefix!=null&&!"".equals(prefix)&&callMdn.length()>prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}

			String msgType="video";
			String[] mdns = mdn.split(",");
			JSONArray items = new JSONArray();
			// vars holds one object per recipient, matched to mdns by position.
			if (sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var = vars.getJSONObject(i);
					JSONArray vv = new JSONArray();
					// Reads v1, v2, … up to the object's size, e.g. {"v1":"a","v2":"b"} gives
					// ["a","b"], while {"v1":"a","v3":"c"} gives ["a",null].
					for (int j = 1; j < var.size()+1; j++) {
						vv.add(var.get("v"+j));
					}
					JSONObject item = new JSONObject();
					item.put("to",mdns[i]);
					item.put("variable",vv);
					items.add(item);
				}
				msgType="variable_video";
				param_map.put("templateId", channelTemplateId);
			} else {
				for (int i = 0; i < mdns.length; i++) {
					JSONObject item = new JSONObject();
					item.put("to",mdns[i]);
					items.add(item);
				}
				// Without vars, the template id travels in content rather than templateId.
				param_map.put("content", channelTemplateId);
			}
			param_map.put("msgType", msgType);
			param_map.put("batchName", "彩信发送");
			param_map.put("items", items);
			if(srcId!=null&&!"".equals(srcId)){
				param_map.put("customNum", srcId);
			}
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}


	@Override
	public String sendSms(String send_url, SendRequest sendRequest,String charset) {
		String result = "1";
		try {
			String mdn = sendRequest.getMdn();
			long begin = System.currentTimeMillis();
			sendRequest.getSize();
			String channelId = sendRequest.getChannelId();
			String username = param.getString("username");
			// Base64 of "username:" plus the MD5 of the configured password, with no scheme
			// prefix.
			String Authorization = Base64(username+":"+cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5(param.getString("password")));
			Map<String, Object> param_map = createRequestmapOb(sendRequest);
			// Round-trips the map through JSON to get the JSONObject that HttpClientUtil.post
			// takes.
			JSONObject json =JSONObject.parseObject(JSON.toJSONString(param_map));
			if (!"".equals(mdn) && null!=mdn && null!=json) {
				log.info(channelId+","+Thread.currentThread().getName()+":param:"+json);
				// If the post throws, this placeholder still reaches processResponse, so a submit
				// record is written even for a failed connection.
				String resp = "1";
				try {
					Map<String, String> headerMap = new HashMap<String, String>();
					headerMap.put("Authorization", Authorization);
					headerMap.put("Content-Type", "application/json;charset=utf-8");
					headerMap.put("Accept", "application/json");
					resp = HttpClientUtil.post(send_url, json, "utf-8", false, headerMap);
					// Credentials are masked before the headers are logged
					Map<String, String> logHeaderMap = new HashMap<String, String>(headerMap);
					logHeaderMap.put("Authorization", "***");
					log.info(channelId+","+Thread.currentThread().getName()+":resp:"+resp
							+",header:"+JSONObject.toJSONString(logHeaderMap)+",sendurl:"+send_url);
				} catch (Exception e) {
					long duraction = System.currentTimeMillis() - begin;
					log.error(channelId+","+Thread.currentThread().getName()+":param:"+json
							+",resp:"+e.getMessage() +" (" + duraction + "ms)",e);
				}
				try {
					result = processResponse(sendRequest, resp);
				} catch (Exception e) {
					long duraction = System.currentTimeMillis() - begin;
					log.error(channelId+","+Thread.currentThread().getName()+":param_map:"+json
							+",processResponse:"+e.getMessage() +" (" + duraction + "ms)",e);
				}
				long duraction = System.currentTimeMillis() - begin;
				log.info(channelId+","+Thread.currentThread().getName()+":param_map:"+json
						+",resp:"+resp +" (" + duraction + "ms)");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}



	/**
	 * Code "0" gives result "0" with uuid as the id. Any other code keeps "1" with msg as the
	 * description, and a null resp keeps "1", id "0" and "conn:fail". writerSubmit also runs in
	 * the catch, so a parse failure still records these defaults.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";

		try {
			if(resp!=null) {
				JSONObject res = JSONObject.parseObject(resp);
				if("0".equals(res.getString("code"))) {
					result = "0";
					smsId = res.getString("uuid");
				}else {
					desc = res.getString("msg");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId,false);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId,false);
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		}
		return result;
	}

	public String Base64(String st) {
		String base = "";
		try {
			base = Base64.getEncoder().encodeToString(st.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;
	}



	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
}
