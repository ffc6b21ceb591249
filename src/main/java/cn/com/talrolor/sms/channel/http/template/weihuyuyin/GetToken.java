/*
 * Keeps an access token per channel in the static tokens map. login posts the key id and secret to
 * send_url. On code "0" it stores data.token under channelId and remembers data.expireTime. run
 * repeats login once a minute, so the token is renewed shortly before it expires. The weihuyuyin
 * SmsConnection reads tokens when building requests and starts this thread at most once per
 * channel. msg holds the outcome text of the last request.
 */
package cn.com.talrolor.sms.channel.http.template.weihuyuyin;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetToken extends Thread {

    private String accessKeyId;
    private String accessKeySecret;
    private String send_url;
    public String msg;
    private String channelId;

    private static Logger log = LoggerFactory.getLogger(GetToken.class);
    /**
     * Starting at 0 makes the first login always request a token. It is compared with
     * System.currentTimeMillis(), so it is read as epoch milliseconds.
     */
    private Long expireTime = 0L;
    /**
     * Static and keyed by channelId, so every instance and every caller thread share one map.
     */
    public static Map<String,String> tokens = new HashMap<>();


    public GetToken(String accessKeyId, String accessKeySecret, String send_url,String channelId) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.send_url = send_url;
        this.channelId = channelId;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSend_url() {
        return send_url;
    }

    public void setSend_url(String send_url) {
        this.send_url = send_url;
    }

    @Override
    public void run() {
        // Runs forever, one attempt a minute, also after login() throws.
        while (true) {
            try {
                login();
                Thread.sleep(60 * 1000L);
            } catch (Exception e) {
                log.error("登录异常" + e.getMessage(), e);
                try {
                    // An interrupt during the retry wait is logged and the loop carries on. An
                    // interrupt during the normal wait falls into the outer catch and waits again.
                    Thread.sleep(60 * 1000L);
                } catch (InterruptedException ie) {
                    log.error("登录等待中断" + ie.getMessage(), ie);
                }
            }
        }
    }
    public void login() throws Exception {
        Long now = System.currentTimeMillis();
        // refresh the token when it expires within a minute
        if ((expireTime - now) < (60 * 1000L)) {
            // With expireTime = now + 30s, 30000 < 60000 and a request is made. With now + 5 min
            // it is skipped. A null or non-JSON reply throws to the caller.
            Map<String,String> param = new HashMap<>();
            param.put("accessKeyId",accessKeyId);
            param.put("accessKeySecret",accessKeySecret);
            String resp = HttpClientUtil.post(send_url, param,"utf-8");
            JSONObject resJson = JSONObject.parseObject(resp);
            String code = resJson.getString("code");
            if("0".equals(code)){
                JSONObject data = resJson.getJSONObject("data");
                String token = data.getString("token");
                expireTime = data.getLong("expireTime");
                tokens.put(channelId,token);
                msg = "获取token成功";
            } else {
                // On failure, the stored token and expireTime stay as they were.
                msg = "获取失败:"+resJson.getString("msg");
            }
            // Logged only when a request was actually made.
            log.info("登录响应：" + resp + ",msg:" + msg + ",参数：accessKeyId=" + accessKeyId + ",channelId:"+channelId);
        }
    }
}
