/*
 * Submits messages to an HTTP channel and interprets its replies. sendSms applies rate control and
 * then posts to the configured base URL plus "/send/common" through the inherited sendSms.
 * createRequestmap builds the form fields from a SendRequest, and processResponse turns the JSON
 * reply into a status that it records with writerSubmit. The shared param configuration supplies
 * the URL, speed, prefix, account and password.
 */
package cn.com.talrolor.sms.channel.http.template.mmsErXiang;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * FastDateFormat is thread-safe, so one static instance can format the 14-digit timestamps for
	 * every request.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl")+"/send/common";
		
		// A positive configured speed is passed to controlSpeed; a missing or non-positive value
		// falls back to getSpeed on the channel settings.
		Integer speed = param.getInteger("speed");
		//speed从接口读取
		if (null != speed && speed>0) {
			speedUtil.controlSpeed(speed, param);
		}else{
			//从通道控速中获取
			speedUtil.getSpeed(param);
		}
		log.info("send_url:"+send_url);
		// The request is posted with the utf-8 charset, and both boolean flags are passed as
		// false.
		String resp = super.sendSms(send_url, sendRequest,"utf-8",false,false);
		return resp;
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId="";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String tid = sendRequest.getChannelTemplateId();
			String prefix = param.getString("prefix");

			// The extension number is the caller number with the prefix cut off; for example,
			// prefix "1069" and callMdn "106912" give "12". An empty prefix, or a callMdn no
			// longer than the prefix, leaves srcId as "".
			if (prefix != null && !"".equals(prefix) && 
					callMdn.length() > prefix.length()) {
				srcId =callMdn.substring(prefix.length());
			}
			// Only one trailing comma is removed, so "a,b," becomes "a,b".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String account = param.getString("account");
			String password = param.getString("password");
			String timestamp = fast.format(new Date());
			String sign = MD5Util.getMD5(password+timestamp);
			
			param_map.put("account",account);
			param_map.put("password", password);
			param_map.put("mobile", mdn);
			param_map.put("extno", srcId);
			// Only the first element of the vars JSON array is appended; template "T01" with vars
			// ["abc","x"] gives content "T01|abc".
			if(null!=sendRequest.getVars() && !"".equals(sendRequest.getVars())) {
                com.alibaba.fastjson.JSONArray vars = com.alibaba.fastjson.JSONArray.parseArray(sendRequest.getVars());
                String var = vars.get(0).toString();
                tid = tid + "|" + var;
            }
			param_map.put("content", tid);
		} catch (Exception e) {
			log.error(" fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest,String resp) {
		// These defaults are what gets recorded when resp is null or empty.
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		try {
			if(resp != null && !"".equals(resp)){
				JSONObject res = JSONObject.parseObject(resp);
				// Code "100" means success, and batchId becomes the message id; any other code
				// keeps result "1" and uses the reply's msg as the description.
				if("100".equals(res.getString("code"))){
					result = "0";
					smsId = res.getString("batchId");
				}else{
					desc = res.getString("msg");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, true);
		} catch (Exception e) {
			log.error(resp+"_"+e.getMessage(),e);
			// writerSubmit runs exactly once on either path, so a reply that cannot be parsed is
			// still recorded, using the defaults or whatever values were set before the failure.
			writerSubmit(sendRequest, result, desc, smsId, true);
		}
		return result;
	}
}
