/*
 * Places a voice notice call with an HTTP JSON post. sendSms(SendRequest) applies the rate limit,
 * appends "/notice/voiceout" to the configured sendurl, and delegates to the three-argument
 * sendSms. That method builds the body with createRequestmap, posts it as JSON with a Token header
 * taken from the configuration, and passes the response to processResponse. processResponse reads
 * status, msg_id and desc and records the submit through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.yunshang;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	 private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	 private static SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
	 private static SimpleDateFormat nyr = new SimpleDateFormat("yyyy-MM-dd");
	 private SpeedControlUtil speedUtil=new SpeedControlUtil();
	 
	 public String sendSms(SendRequest sendRequest){
	     String result="1";
	     //获取流速
		 Integer speed = param.getInteger("speed");
		 if (speed != null && speed>0) {
		       speedUtil.controlSpeed(speed, param);
		 } else {
			   speedUtil.getSpeed(param);
		 }
	     String send_url= param.getString("sendurl");
	     // The path is appended as is, so a sendurl that ends in "/" produces "//notice/voiceout".
	     send_url+="/notice/voiceout";
	     return sendSms(send_url,sendRequest,"utf-8");
	 }

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		String result="1";
        String mdn=sendRequest.getMdn();
        long begin=System.currentTimeMillis();
        long duration;
        sendRequest.getSize();
        // These log lines print the channel id read from the request.
        String channelId=sendRequest.getChannelId();
        
        Map<String,String> param_map=createRequestmap(sendRequest);
        JSONObject json = null;
		// The string map is converted to a JSONObject so the body goes out as JSON, with every
		// value sent as a string.
		json = JSONObject.parseObject(JSON.toJSONString(param_map));
		
        if(!"".equals(mdn) && mdn!=null && json!=null){
			log.info(channelId+","+Thread.currentThread().getName()+":param:"+json +"," + send_url);
			// If the post throws, resp stays null and processResponse records conn:fail.
			String resp = null;
			try {
				Map<String,String> headerMap=new HashMap<String,String>();
				String token= param.getString("token");
				// The Token header value comes from the "token" configuration entry.
				headerMap.put("Token",token );
				resp = HttpClientUtil.post(send_url, json,"utf-8",false,headerMap);
				log.info(channelId+","+Thread.currentThread().getName()+":resp:"+resp);
			} catch (Exception e) {
				duration=System.currentTimeMillis()-begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param:"+json+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
			}
			try {
				result = processResponse(sendRequest,resp);
			} catch (Exception e) {
				duration=System.currentTimeMillis()-begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param_map:"+json+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
			}
			// Total elapsed time is logged whether or not the post or the parsing failed.
			duration=System.currentTimeMillis()-begin;
			log.info(channelId+","+Thread.currentThread().getName()+":param_map:"+json+",resp:"+resp+" ("+duration+"ms)");
       }
	   return result;
	}
	
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
    	Map<String,String> param_map=new HashMap<String, String>();
    	try {
			String srcId="";
	         String mdn=sendRequest.getMdn();
	         String content=sendRequest.getContent();
             String callMdn=sendRequest.getCallMdn();
             // One trailing comma is removed from the number list before it is sent as "to".
             if(mdn.endsWith(",")){
     	    	mdn=mdn.substring(0,mdn.lastIndexOf(","));
     	    }
     	     
     	    String prefix= param.getString("prefix");
     	    if(prefix!=null && !"".equals(prefix)){
     	    	if(callMdn.length()>prefix.length()){
        			srcId=callMdn.substring(prefix.length());
        		}
     	    }
	        String report_url= param.getString("report_url");
	        String playtimes= param.getString("playtimes");
	        // report_url is always put, even when the configuration has no value for it. playtimes
	        // is only sent when it is configured and non-empty.
	        param_map.put("report_url", report_url);
	        if(playtimes!=null && !"".equals(playtimes)){
	        	param_map.put("playtimes", playtimes);
	        }
	        param_map.put("to", mdn);
	        param_map.put("content", content);
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	public String processResponse(SendRequest sendRequest,String resp){
	     String result="1";
	     String smsId="0";
	     String desc="conn:fail";
	     try {
	    	 if(resp!=null){
	    		 JSONObject res=JSONObject.parseObject(resp);
	    		 // Status "0" is success and msg_id becomes the recorded id. Otherwise the
	    		 // response's desc replaces "conn:fail" and the result stays "1".
	    		 if("0".equals(res.getString("status"))){
	    			 result="0";
	    			 smsId=res.getString("msg_id");
	    		 }else{
	    			 desc=res.getString("desc");
	    		 }
	    	 }
	     } catch (Exception e) {
	         e.printStackTrace();
	         log.error(smsId+"_"+e.getMessage(),e);
	     } finally {
	    	 // Runs on every path, so a response that cannot be parsed is recorded as "1".
	    	 writerSubmit(sendRequest, result, desc, smsId,true);
	     }
	     return result;
	}
}
