/*
 * Sends multimedia messages built from a provider-side template, in a mode chosen by whether the
 * request carries vars. Without vars, it posts a form body with the number list and Mid to
 * sendurl/SendMessage. With vars, it posts a JSON body to sendurl/PersonalitySend that pairs each
 * number with its own variables. sendSmsJson builds both shapes on every call and posts the one
 * that matches the mode. processResponse then writes one submit record and returns "0" or "1".
 */
package cn.com.talrolor.sms.channel.http.template.shujuniuMmsV2;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 彩信
 */
public class SmsConnection extends AbstractBaseConnection
{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) 
	{
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		if(speed!=null&&speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		//有变量时走个性化发送
		if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
			send_url = send_url+"/PersonalitySend";
		}else{
			send_url = send_url+"/SendMessage";
		}
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,String charset) 
	{
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		// Both shapes are built on every call because both are logged; only one is posted.
		JSONObject param_map_json = createRequestJson(sendRequest);
		Map<String, String> param_map =createRequestmap(sendRequest);
		// A null or empty number returns "1" without posting or writing a submit record.
		if(!"".equals(mdn) && mdn!=null)
	    {
			// On a transport failure resp stays "1", and processResponse still records a failure
			// with the conn:fail description.
			String resp = "1";
			try 
			{
				Map<String, String> headerMap=new HashMap<>();
				//有变量时以json提交
				if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
					headerMap.put("Content-Type", "application/json;charset=UTF-8");
					resp = HttpClientUtil.post(send_url, param_map_json,charset,headerMap);
				}else{
					headerMap.put("Content-Type", "application/x-www-form-urlencoded");
					resp = HttpClientUtil.post(send_url, param_map,charset,headerMap);
				}
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":" + "param:" + param_map + ",param_json:" + param_map_json + ",sendUrl:" + send_url + ",resp:" + resp + " (" + duration + "ms)");
			}
			catch (Exception e) 
			{
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":" + "param:" + param_map + ",param_json:" + param_map_json + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			try
			{
				result = processResponse(sendRequest,resp);
			}
			catch (Exception e)
			{
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":"  + "param:" + param_map + ",param_json:"+ param_map_json + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}	
	    }
	    return result;
	}
	
	/**
	 * 构造http请求参数
	 **/
	public Map<String,String> createRequestmap(SendRequest sendRequest)
	{
		Map<String,String> param_map = new HashMap<String,String>();
		try
    	{
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			if(mdn.endsWith(","))
			{
				mdn = mdn.substring(0,  mdn.lastIndexOf(","));
			}
			String uid = param.getString("uid");
    		String password = param.getString("password");
    		String tm = fdt.format(new Date());
    		String []mdns = mdn.split(",");
    		JSONArray mdnJson = new  JSONArray();
    		for(String m:mdns){
    			mdnJson.add(m);
    		}
    		// The channel template id becomes Mid in plain mode and "template" in each
    		// personalized entry; the message text itself is never put into the request.
    		String tmpId = sendRequest.getChannelTemplateId();
    		//有变量时按号码逐个填充模板变量
    		if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
    			// Example: mdn "111,222," and vars [{"n":"A"},{"n":"B"}] give
    			// [{"mobile":"111","template":T,"variable":{"n":"A"}},{"mobile":"222","template":T,"variable":{"n":"B"}}].
    			// Numbers and variables are paired by position.
    			JSONArray contents  = new JSONArray();
    			JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
    			// The loop runs over vars, so vars must not be longer than the number list. An
    			// extra element makes mdns[i] throw and the map is returned empty, while extra
    			// numbers simply get no entry.
    			for(int i=0;i<vars.size();i++){
    				JSONObject var = vars.getJSONObject(i);
    				JSONObject json = new JSONObject();
    				json.put("mobile", mdns[i]);
    				json.put("template", tmpId);
    				json.put("variable", var);
    				contents.add(json);
    			}
        		param_map.put("uid", uid);
        		// Personalized mode uses lower-case keys and plain mode capitalised ones. In both,
        		// the password hash is the lower-cased MD5 of the password followed by the tm sent
        		// as time.
        		param_map.put("pwd", MD5Util.getMD5(password + tm).toLowerCase());
        		param_map.put("time", tm);
        		param_map.put("method", "PersonalitySend");
        		param_map.put("content", contents.toJSONString());
    		}else{
    			param_map.put("Uid", uid);
        		param_map.put("Pwd", MD5Util.getMD5(password + tm).toLowerCase());
        		param_map.put("Phones", mdn);
        		param_map.put("Time", tm);
        		param_map.put("METHOD", "SendMessage");
        		param_map.put("Mid", tmpId);
    		}
    		
    	}
    	catch (Exception e)
    	{
    		// Failures, including a null number, are only logged, and the map is returned with
    		// whatever was put before the error.
    		log.error("md5 password fail_" + e.getMessage(), e);
    	}
		return param_map;
	}
	
	
	/**
	 * 构造http请求参数
	 **/
	public JSONObject createRequestJson(SendRequest sendRequest)
	{
		// Mirrors createRequestmap field for field, except that content stays a nested JSON array
		// here instead of a JSON string.
		JSONObject param_map = new JSONObject();
		try
    	{
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			if(mdn.endsWith(","))
			{
				mdn = mdn.substring(0,  mdn.lastIndexOf(","));
			}
			String uid = param.getString("uid");
    		String password = param.getString("password");
    		String tm = fdt.format(new Date());
    		String []mdns = mdn.split(",");
    		String tmpId = sendRequest.getChannelTemplateId();
    		//有变量时按号码逐个填充模板变量
    		if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
    			JSONArray contents  = new JSONArray();
    			JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
    			for(int i=0;i<vars.size();i++){
    				JSONObject var = vars.getJSONObject(i);
    				JSONObject json = new JSONObject();
    				json.put("mobile", mdns[i]);
    				json.put("template", tmpId);
    				json.put("variable", var);
    				contents.add(json);
    			}
        		param_map.put("uid", uid);
        		param_map.put("pwd", MD5Util.getMD5(password + tm).toLowerCase());
        		param_map.put("time", tm);
        		param_map.put("method", "PersonalitySend");
        		param_map.put("content", contents);
    		}else{
    			param_map.put("Uid", uid);
        		param_map.put("Pwd", MD5Util.getMD5(password + tm).toLowerCase());
        		param_map.put("Phones", mdn);
        		param_map.put("Time", tm);
        		param_map.put("METHOD", "SendMessage");
        		param_map.put("Mid", tmpId);
    		}
    		
    	}
    	catch (Exception e)
    	{
    		log.error("md5 password fail_" + e.getMessage(), e);
    	}
		return param_map;
	}
	
	/**
	 * 处理响应结果
	 **/
	public String processResponse(SendRequest sendRequest, String resp) 
	{
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try
		{
			if(resp!=null)
			{	
				JSONObject respJson = JSONObject.parseObject(resp);
				if(respJson.containsKey("ResCode"))
				{
					// Only ResCode D0012 counts as accepted and gives TransID as the message id.
					// Any other code records ResMsg, and a missing ResCode or an unparsable reply
					// keeps the conn:fail defaults.
					if("D0012".equals(respJson.getString("ResCode")))
					{
						result = "0";
						smsId = respJson.getString("TransID");
					}
					else
					{
						desc = respJson.getString("ResMsg");
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		finally
		{
			// Runs on every path, so each processed reply yields exactly one submit record.
			this.writerSubmit(sendRequest, result, desc, smsId,false);
		}
		return result;
	}
}
