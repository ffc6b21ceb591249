/*
 * Obtains an access token for one channel and keeps it fresh. login posts a signed body with the
 * user id, the MD5 of the password and a seconds timestamp to the auth URL. On ret "0" it stores
 * the returned token in the static tokens map under the channel id. run repeats login every six
 * hours, and the send and template services read the map for their Authorization header.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetToken extends Thread {

	public String msg;
	private String username;
	private String password;
	private String send_url;
	private String channelId;
	
	private static Logger log = LoggerFactory.getLogger(GetToken.class);
	
	/**
	 * Shared by all instances and keyed by channel id; a failed login leaves the entry already
	 * stored for that channel unchanged.
	 */
	public static Map<String, String> tokens = new HashMap<>();

	
	public GetToken(String username, String password, String send_url,String channelId) {
		this.username = username;
		this.password = password;
		this.send_url = send_url;
		this.channelId = channelId;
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

	@Override
	public void run() {
		// An InterruptedException from the six-hour sleep is caught below without starting the
		// retry wait. An interrupt therefore causes an immediate new login rather than ending the
		// thread.
		while (true) {
			try {
				log.info("username：" + username + ",sendurl:"+send_url);
				login();
				// 每6小时刷新一次token
				Thread.sleep(6 * 3600 * 1000);
			} catch (Exception e) {
				log.error("登录异常" + e.getMessage(), e);
				if (!(e instanceof InterruptedException)) {
					// 登录失败时同样等待一个刷新周期后再重试，与 ret 非 0 时的处理一致
					try {
						Thread.sleep(6 * 3600 * 1000);
					} catch (InterruptedException ie) {
						log.error("登录重试等待被中断" + ie.getMessage(), ie);
					}
				}
			}
		}
	}

	public void login() throws Exception {
		JSONObject paramsJson = JSONObject.parseObject(getTokenParam(username,password));
		System.out.println(paramsJson.toJSONString());

		String resp = HttpClientUtil.post(send_url,paramsJson,"utf-8");
		JSONObject resJson = JSONObject.parseObject(resp);
		String retCode = resJson.getString("ret");
		// Any other ret only sets msg and throws nothing, so a token already stored for the
		// channel stays in the map and stays in use.
		if("0".equals(retCode)){
			String token = resJson.getString("token");
			tokens.put(channelId,token);
			msg = "获取token成功";
		}else{
			msg = "获取失败:"+resJson.getString("message");
		}
		log.info("获取到的token:"+tokens.get(channelId));
		log.info("登录响应：" + resp + ",msg:" + msg + ",参数：" + paramsJson.toString()+",channelId:"+channelId);
	}

	/**
	 * Returns the signed auth body as JSON, or null if hashing or signing throws. sign runs after
	 * id, pwd and ts are set because it hashes the values present at that moment.
	 */
	public static String getTokenParam(String username,String password){
		try{
			AuthParams auth = new AuthParams();
			auth.setId(username);
			auth.setPwd(MD5Util.getMD5(password,"UTF-8"));
			auth.setTs(System.currentTimeMillis()/1000);
			MySignUtil.sign(auth);
			return JSONObject.toJSONString(auth);
		}catch (Exception e){
			log.error("getTokenParams异常:{}",e.getMessage(),e);
		}
		return null;
	}

}
