/*
 * Submits template messages to an HTTP endpoint as JSON, using settings from the inherited param.
 * sendSms applies speed control and then calls sendSmsJson. sendSmsJson builds the payload with
 * createRequestmap2, posts it, and hands the response to processResponse, which records the submit
 * outcome through writerSubmit. The returned result is "0" when the gateway accepts the message
 * and "1" otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.wushangMms;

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
	
	/**
	 * One speed controller per connection instance, shared by every sendSms call on it.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		
		Integer speed = param.getInteger("speed");
		// A positive configured "speed" throttles through controlSpeed; a missing or non-positive
		// value goes to getSpeed instead.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		// The result stays "1" when mdn is empty or null, or when processing the response throws.
		String result = "1";
		String mdn = sendRequest.getMdn();	
		
		long begin = System.currentTimeMillis();
		
		JSONObject param_map = createRequestmap2(sendRequest);

		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// If the post throws, resp keeps "1", which cannot carry retCode "200", so
			// processResponse still runs and records a failed submit.
			String resp = "1";
			try {
				resp = HttpClient3Util.post(send_url, param_map, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			// Kept in its own try so that a processing failure is logged and the method returns
			// the default "1".
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}

		return result;
	}
	
	public JSONObject createRequestmap2(SendRequest sendRequest) {
        JSONObject param_map = new JSONObject();

        String mdn = sendRequest.getMdn();
    	String content = sendRequest.getContent();
        // A trailing comma is trimmed, so "a,b," becomes "a,b"; the list is then sent as-is in
        // "mobiles".
        if(mdn.endsWith(",")){
        	mdn = mdn.substring(0, mdn.lastIndexOf(","));
        }
        
        // This local channelId is the account read from "wushangId". It is separate from the
        // channelId used in sendSmsJson's log lines.
        String channelId = param.getString("wushangId");//账户
        String signSecret = param.getString("signSecret");
        
        String sign = "";
        // If hashing throws, sign stays "" and the request is still built and sent.
        try {
			sign = MD5Util.getMD5(channelId + signSecret);	
		} catch (Exception e) {
			e.printStackTrace();
		}	//md5(发送方ID + 秘钥)
        
    	// Everything up to and including the first "】" is dropped. When there is none, indexOf
    	// gives -1, so the +1 yields 0 and the whole content is kept.
    	content = content.substring(content.indexOf("】")+1, content.length());
        // A "-" marks variables, so a single variable such as "T01-a" gives templateId "T01"
        // and vars [{"1":"a"}].
        if(content.contains("-")) {
        	//【签名】模板ID-变量1&变量2
        	String Mid = content.substring(0, content.indexOf("-"));
        	//消息体 变量1&变量2
        	String paramContent = content.substring(content.indexOf("-")+1, content.length());
        	// Variables get 1-based string keys in order, so "T01-a&b" gives {"1":"a","2":"b"}.
        	// Only the first "-" splits, so "T01-a-b" gives {"1":"a-b"}.
        	JSONObject parCon = new JSONObject();
        	String[] parmKeys = paramContent.split("&");
        	for(int i = 1; i <= parmKeys.length; i++) {
        		String parmValue = parmKeys[i - 1];
        		parCon.put(i + "", parmValue);
        	}
        	// The vars array always holds a single object that carries all the variables.
        	JSONArray vars = new JSONArray();
        	vars.add(parCon);
        	//参数
        	param_map.put("templateId", Mid);
            param_map.put("vars", vars);
        }else {
        	//普通短信调用此方法处理
        	param_map.put("templateId", content);
        }
        param_map.put("channelId", channelId);
        param_map.put("sign", sign); 
        param_map.put("mobiles", mdn);
        
        return param_map;
    }
	
	//未使用，请求参数由createRequestmap2生成
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<>();

		return param_map;
	}

	
	public String processResponse(SendRequest sendRequest, String resp){
		// These defaults stand when resp is null or cannot be parsed: failure, smsId "0" and desc
		// "conn:fail".
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// retCode is compared as a string, so both "200" and a numeric 200 count as
				// accepted; taskId becomes the message id.
				if("200".equals(res.getString("retCode"))){
					//提交成功
					result = "0";
					smsId = res.getString("taskId");
				}else{
					//提交失败
					desc = res.getString("retMsg");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}finally{
			// Because this runs in finally, every call writes exactly one submit record, even when
			// parsing throws.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}

}
