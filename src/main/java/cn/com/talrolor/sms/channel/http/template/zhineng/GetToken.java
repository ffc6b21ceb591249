/*
 * Keeps one access token per channel in the static tokens map, which SmsConnection and
 * SmsNotifyService read when they build requests. login posts the key pair to the token URL. On
 * code "0" it stores the token under channelId and remembers the returned expiry. run calls login
 * once a minute, forever, so the token is renewed once it is within a minute of expiring. The
 * callers shown here call login directly and then start the thread.
 */
package cn.com.talrolor.sms.channel.http.template.zhineng;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetToken extends Thread{
	
	/**
	 * Text describing the result of the last login that reached the server, either success or the
	 * server's own message.
	 */
	public String msg;
	private String accessKeyId;
	private String accessKeySecret;
	private String send_url; //发送web地址
	private String channelId;
	private static Logger log = LoggerFactory.getLogger(GetToken.class);
	
	/**
	 * Compared with System.currentTimeMillis, so it is read as epoch milliseconds. Starting at 0
	 * makes the first login always call the server.
	 */
	private Long expireTime = 0L;  //登录失效时间
	
	/**
	 * Shared by all instances and keyed by channelId. A later successful login for the same
	 * channel replaces the earlier token.
	 */
	public static Map<String,String> tokens = new HashMap<>();
	 

	public GetToken(String accessKeyId,String accessKeySecret,String send_url,String channelId) {
		this.accessKeyId=accessKeyId;
		this.accessKeySecret=accessKeySecret;
		this.send_url=send_url;
		this.channelId=channelId;
	}
	/**
	 * @return accessKeyId
	 */
	public String getAccessKeyId() {
		return accessKeyId;
	}
	/**
	 * @param accessKeyId 要设置的 accessKeyId
	 */
	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}
	/**
	 * @return accessKeySecret
	 */
	public String getAccessKeySecret() {
		return accessKeySecret;
	}
	/**
	 * @param accessKeySecret 要设置的 accessKeySecret
	 */
	public void setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
	}
	/**
	 * @return channelId
	 */
	public String getChannelId() {
		return channelId;
	}
	/**
	 * @param channelId 要设置的 channelId
	 */
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	/**
	 * @return msg
	 */
	public String getMsg() {
		return msg;
	}
	/**
	 * @param msg 要设置的 msg
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * @return send_url
	 */
	public String getSend_url() {
		return send_url;
	}
	/**
	 * @param send_url 要设置的 send_url
	 */
	public void setSend_url(String send_url) {
		this.send_url = send_url;
	}
	public void run() {
		// The loop never ends: one attempt a minute, also after a failed login throws.
		while(true) {
			try {
				login();
				Thread.sleep(60000);
			} catch (Exception e) {
				log.error("登录异常"+e.getMessage(),e);
				try {
					// The loop also sleeps after a failure, so a server that keeps failing is
					// asked once a minute rather than in a tight loop.
					Thread.sleep(60000);
				} catch (InterruptedException ie) {
					log.error("登录等待中断"+ie.getMessage(),ie);
				}
			}
		}
		
	}
	
	public void login() 
			throws Exception{
		Long now = System.currentTimeMillis();
        // For example, with expireTime 30000 ms away, 30000 < 60000 and a new token is requested.
        // With five minutes left, login returns without any request.
        if (expireTime - now < 1000 * 60) {//提前一分钟登录token
            Map<String,String> param =  new HashMap<>();
            param.put("accessKeyId", accessKeyId);
            param.put("accessKeySecret", accessKeySecret);
            String resp = HttpClientUtil.post(send_url, param,"utf-8");
            JSONObject resJson = JSONObject.parseObject(resp);
            String code = resJson.getString("code");
            // On any other code the stored token and expiry stay as they were, so the next
            // minute's run asks again.
            if("0".equals(code)) {
            	JSONObject data =resJson.getJSONObject("data");
                String token = data.getString("token");
                expireTime= data.getLong("expireTime");
                tokens.put(channelId, token);
                msg="获取token成功";
            }else {
            	msg="获取失败:"+resJson.getString("msg");
            }
            log.info("登录响应："+resp+",msg:"+msg+",参数：accessKeyId="+accessKeyId+",channelId:"+channelId);
        }
	}


}
