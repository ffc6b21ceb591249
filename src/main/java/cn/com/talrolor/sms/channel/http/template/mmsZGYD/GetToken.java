/*
 * Keeps a login token per channel in a static map shared by all instances. Each thread is built
 * with a username, password, base URL and channel id, and it logs in immediately and then every
 * six hours. login posts a signed body from getTokenParam, unpacks the nested JSON reply and
 * stores the token under channelId only when the code is "0". msg holds the last server message or
 * a failure text.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时登录并缓存各通道 token 的线程
 */
public class GetToken extends Thread {
	public String msg;
	private String username;
	private String password;
	private String send_url;
	private String channelId;
	private static Logger log = LoggerFactory
			.getLogger(GetToken.class);
	/**
	 * Keyed by channelId and written by every running GetToken thread.
	 */
	public static Map<String, String> tokens = new HashMap<String, String>();
	public GetToken(String username,String password,String send_url,String channelId) {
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

	
	public static void main(String[] args) {
	}
	
	/**
	 * A failed login, including a malformed reply, is only logged, and the loop still sleeps and
	 * tries again.
	 */
	@Override
	public void run() {
		
		while(true) {
			try {
				log.info( "username：" + username+",password:******,sendurl:"+send_url);
				login();
				
			} catch (Exception e) {
				log.error("登录异常"+e.getMessage(), e);
			}
			try {
				// 6*60*60*1000 ms is six hours.
				Thread.sleep(6*60*60*1000);
			} catch (InterruptedException e) {
				log.error("登录异常"+e.getMessage(), e);
			}
		}
		
		
		
	}
	public void login() throws Exception {
		
		JSONObject json1 = JSONObject.parseObject(getTokenParam(username, password));

		String resp = HttpClientUtil.post(send_url + "/api/v1/user/token", json1, "utf-8");
		
		// The reply nests JSON inside strings: content is parsed from the top-level object, result
		// is parsed from content, code is read from content, and token is read from result.
		JSONObject res = JSONObject.parseObject(resp);

		String contentStr = res.getString("content");
		JSONObject contentJson = JSONObject.parseObject(contentStr);
		String result = contentJson.getString("result");
		
		JSONObject resultJson = JSONObject.parseObject(result);
		String code = contentJson.getString("code");
		
		if("0".equals(code)) {
			String token = resultJson.getString("token");
			
			tokens.put(channelId, token);
			
			msg = res.getString("message");
		}else {
			// On failure the previously stored token for this channel stays in the map.
			msg="登录失败!";
		}
		log.info(tokens.get(channelId));
		log.info("登录响应："+resp + ",msg:"+msg+",channelId:"+channelId);

	}
	/**
	 * 
	 * 根据用户名和密码，生成带签名的请求包体
	 * @param username
	 * @param password
	 * @return
	 */
	public static String getTokenParam(String username, String password) {

		// Uses the same signing scheme as Demo. reqtime is the current time in milliseconds, so
		// two calls never share a sign unless they fall in the same millisecond.
		TreeMap<String, Object> requestMap = new TreeMap<>();

		TreeMap<String, String> id = new TreeMap<String, String>();
		TreeMap<String, Object> content = new TreeMap<String, Object>();
		TreeMap<String, Object> option = new TreeMap<String, Object>();

		String reqtime = String.valueOf(System.currentTimeMillis());
		content.put("username", username);
		content.put("password", password);
		option.put("reqtime", reqtime); // 毫秒时间戳

		requestMap.put("id", null);
		requestMap.put("option", option);
		requestMap.put("content", content);

		String requestJson = JSON.toJSONString(requestMap);

		try {
			// The value is computed over the body before sign is added, and the map is then
			// serialized again with sorted fields.
			requestMap.put("sign", Md5Util.getMd5Base64(requestJson));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String jsonString = JSONObject.toJSONString(requestMap, SerializerFeature.SortField);

		return jsonString;
	}

}
