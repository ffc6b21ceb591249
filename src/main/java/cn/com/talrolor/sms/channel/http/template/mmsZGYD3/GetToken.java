/*
 * Gets an API token for one channel and keeps it in the static tokens map under the channel id,
 * where senders read it. login posts the signed JSON body from getTokenParam to send_url plus
 * /api/user/token and stores the token only when the reply code is "0". On any other code the
 * earlier entry is kept and msg records the failure. Started as a thread, run repeats login
 * without end.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD3;

import cn.com.talrolor.sms.channel.http.template.mmsZGYD.Md5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetToken extends Thread {
	
	/**
	 * Last login outcome: the server's msg on success, or a fixed failure text.
	 */
	public String msg;
	private String username;
	private String password;
	private String send_url;
	private String channelId;
	private static Logger log = LoggerFactory.getLogger(GetToken.class);
	/**
	 * Shared by all instances and read by SmsConnection; a failed login leaves the earlier token
	 * in place.
	 */
	public static Map<String,String> tokens = new HashMap<String,String>();
	
	
	/**
	 * Only stores credentials; no request is made until login or start is called.
	 */
	public GetToken(String username,String password,String send_url,String channelId){
		this.username=username;
		this.password=password;
		this.send_url=send_url;
		this.channelId=channelId;
	}
	
	
	
	
	
	
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSend_url() {
		return send_url;
	}
	public void setSend_url(String send_url) {
		this.send_url = send_url;
	}


	public static void main(String[] args) {
	}
	
	
	@Override
	public void run() {
		// Logs in every 12 hours (1000*60*60*12 = 43,200,000 ms). If login throws, the 12-hour sleep
		// is skipped and the next attempt starts after one minute.
		while(true){
			try {
				log.info("username："+username+",password:******,sendurl:"+send_url);
				login();
				Thread.sleep(1000*60*60*12);
			}catch (Exception e) {
				log.error("登录异常"+e.getMessage(),e);
				try {
					Thread.sleep(1000*60);
				} catch (InterruptedException ie) {
					log.warn("重试等待被中断");
				}
			}
		}
	}
	
	public  void login() throws Exception{
		
		// The body is built as a JSON string and parsed back, so it can be posted as a JSONObject
		// and cloned later for logging.
		JSONObject json1 = JSONObject.parseObject(getTokenParam(username, password));
		
		String resp=HttpClientUtil.post(send_url+"/api/user/token", json1, "utf-8");
		JSONObject res = JSONObject.parseObject(resp);
		String code=res.getString("code");
		// Only code "0" counts as success. A reply that cannot be parsed as JSON makes login
		// throw, which run then handles.
		if("0".equals(code)){
			String token=res.getString("token");
			tokens.put(channelId, token);
			msg=res.getString("msg");
		}else{
			msg="登录失败!";
		}
		log.info(tokens.get(channelId));
		// 日志中不输出密钥
		JSONObject logParam = (JSONObject) json1.clone();
		logParam.remove("apiSecrect");
		log.info("登录响应："+resp+",msg:"+msg+",参数："+logParam.toString()+",channelId:"+channelId);
	}
	
	/**
	 * Fills a TreeMap, which keeps its keys sorted, signs it with Md5Util.getSign and adds sign.
	 * reqTime is the current epoch milliseconds, so each call gets a new signature. If signing
	 * throws, the body is returned without sign.
	 */
	public static String  getTokenParam(String username,String password){
        TreeMap<String, Object> requestMap  = new TreeMap<String, Object>();
        String reqtime = String.valueOf(System.currentTimeMillis());
        requestMap.put("apiKey",username);
        requestMap.put("apiSecrect",password);
        requestMap.put("reqTime", reqtime);
        try {
			requestMap.put("sign", Md5Util.getSign(requestMap));
		} catch (Exception e) {
			e.printStackTrace();
		}
        // SortField keeps the serialized fields in key order.
        String jsonString = JSONObject.toJSONString(requestMap, SerializerFeature.SortField);
		return jsonString;
	}
	 
	
	
	
	
}
