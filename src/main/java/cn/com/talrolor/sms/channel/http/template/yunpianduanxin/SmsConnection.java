/*
 * Sends one SMS as an HTTP form post. sendSms first applies the configured rate limit through
 * SpeedControlUtil, then calls sendSmsJson. sendSmsJson builds the parameters with createRequest,
 * posts them with HttpClientUtil, logs them with the api key masked, and passes the raw response
 * to processResponse. processResponse parses the JSON reply, takes "code" as the result and "sid"
 * as the message id, and records the outcome through writerSubmit. The inherited param
 * configuration supplies sendurl, speed, prefix and uid.
 */
package cn.com.talrolor.sms.channel.http.template.yunpianduanxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    
    public String sendSms(SendRequest sendRequest) {
    	String send_url= param.getString("sendurl");
        //获取流速
		Integer speed = param.getInteger("speed");
		// A positive speed throttles sending to that rate. A missing or non-positive value falls
		// back to getSpeed with the same configuration.
		if (speed != null && speed>0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
        return sendSmsJson(send_url,sendRequest,"UTF-8");
    }

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		// When mdn is empty or the map is null, nothing is posted or recorded and "1" is returned.
		String result="1";
        String mdn=sendRequest.getMdn();
        long begin=System.currentTimeMillis();
        long duration;
        Map<String,String> param_map=createRequest(sendRequest);
        if(!"".equals(mdn) && mdn!=null && param_map!=null){
        	// If the post throws, resp keeps "1" and is still passed to processResponse, whose
        	// finally block records the submit either way.
        	String resp = "1";
			try {
				resp = HttpClientUtil.post(send_url, param_map);
				duration=System.currentTimeMillis()-begin;
				log.info(channelId+","+Thread.currentThread().getName()+":param:"+maskForLog(param_map)+",resp:"+resp+" ("+duration+"ms)");
			} catch (Exception e) {
				duration=System.currentTimeMillis()-begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param:"+maskForLog(param_map)+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
			}
			try {
				result = processResponse(sendRequest,resp);
			} catch (Exception e) {
				duration=System.currentTimeMillis()-begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param:"+maskForLog(param_map)+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
			}
        }
		return result;
	}

	// copy of the request parameters with the api key hidden, for logging
	private static Map<String, String> maskForLog(Map<String, String> map) {
		// The log gets a copy, so the map that was actually posted keeps the real key and only the
		// log line shows "***".
		Map<String, String> masked = new HashMap<String, String>(map);
		if (masked.containsKey("apikey")) {
			masked.put("apikey", "***");
		}
		return masked;
	}
	
	public Map<String, String> createRequest(SendRequest sendRequest) {
		Map<String,String> param_map=new HashMap<String, String>();
		String srcId="";
		String mdn=sendRequest.getMdn();
	    String content=sendRequest.getContent();
	    String callMdn=sendRequest.getCallMdn();
	     
	    // Only one trailing comma is stripped, e.g. "a,b," becomes "a,b".
	    if(mdn.endsWith(",")){
	    	mdn=mdn.substring(0,mdn.lastIndexOf(","));
	    }
	     
	    String prefix= param.getString("prefix");
	    if(prefix!=null && !"".equals(prefix)){
	    	// extend is callMdn with its first prefix-length characters cut off, e.g. prefix
	    	// "1069" and callMdn "106988" give "88". When no prefix is configured, or callMdn is
	    	// no longer than the prefix, extend is sent as "".
	    	if(callMdn.length()>prefix.length()){
    			srcId=callMdn.substring(prefix.length());
    		}
	    }
	    String uid= param.getString("uid");
	    // The configured uid is what goes out as the apikey.
	    param_map.put("apikey", uid);
	    param_map.put("mobile", mdn);
	    param_map.put("text", content);
	    param_map.put("extend", srcId);
		return param_map;
	}
	
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map=new HashMap<String, String>();
		String mdn=sendRequest.getMdn();
	    String content=sendRequest.getContent();
	     
	    if(mdn.endsWith(",")){
	    	mdn=mdn.substring(0,mdn.lastIndexOf(","));
	    }
	     
	    String uid= param.getString("uid");
	    param_map.put("apikey", uid);
	    param_map.put("mobile", mdn.toString());
	    // tpl_id is everything after the first "】", e.g. "【Sign】123" gives "123". With no "】",
	    // indexOf is -1 and the whole content is used.
	    param_map.put("tpl_id", content.substring(content.indexOf("】")+1, content.length()));
		return param_map;
	}
	
	public String processResponse(SendRequest sendRequest,String resp){
        // These defaults are what writerSubmit records when resp is null or cannot be parsed. desc
        // stays "conn:fail" on every path.
        String result="1";
        String smsId="0";
        String desc="conn:fail";
        try {
			if(resp!=null){
	        	JSONObject respData=JSONObject.parseObject(resp);
	        	// Code "0" is success and sid becomes the recorded message id. Any other code is
	        	// itself returned as the result.
	        	if("0".equals(respData.getString("code"))){
	        		result="0";
	        		smsId=respData.getString("sid");
	        	}else{
	        		result=respData.getString("code");
	        	}
	        }
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		}finally{
			// The finally block makes sure a submit record is written even when parsing throws.
			writerSubmit(sendRequest, result, desc, smsId,false);
		}  
        return result;
    }
}
