/*
 * Keeps an access token current for each channel of the voice-notification HTTP service. One
 * instance is made per channel. The caller calls login once, so the static tokens map is filled at
 * once, and then starts the thread. The thread's run loop calls login every minute. login posts
 * the key pair only when the stored expiry is less than a minute away, so most passes make no
 * request. The send and notify classes read the token back from tokens by channel id.
 */
package cn.com.talrolor.sms.channel.http.template.yuyintongzhi;

import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetToken extends Thread {

    //账号
    private String accessKeyId;

    //密码
    private String accessKeySecret;

    //提交地址
    private String send_url ;

    //通道ID
    private String channelId;

    /**
     * Holds the outcome text of the latest login that posted: a success note or the failure
     * message from the response.
     */
    public String msg;

    //日志
    private static Logger log = LoggerFactory.getLogger(GetToken.class);

    /**
     * Compared against System.currentTimeMillis, so it is read as epoch milliseconds. Starting at
     * 0 makes the first login always post.
     */
    private Long expireTime = 0L;

    /**
     * Shared by all instances and keyed by channel id. Refresher threads write it and sending
     * threads read it.
     */
    public static Map<String,String> tokens = new HashMap<String,String>();


    public GetToken(String accessKeyId, String accessKeySecret,String send_url, String channelId) {
        super();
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
        // A failed login is logged and followed by the same one-minute wait, so an exception does
        // not end the loop.
        while (true) {
            try {
                login();

                Thread.sleep(1000*60);
            } catch (Exception e) {
                log.error("登录异常" + e.getMessage(), e);
                try {
                    Thread.sleep(1000*60);
                } catch (InterruptedException ie) {
                    log.error("登录等待中断" + ie.getMessage(), ie);
                }
            }
        }

    }

    public void login() throws Exception{
        //token 将在 60 秒内过期时才重新登录
        Long now = System.currentTimeMillis();
        // Example: with expireTime 1,000,120,000 and now 1,000,000,000, 120000 ms remain and
        // nothing is sent. At now 1,000,070,000 only 50000 ms remain, so a new token is fetched.
        if(expireTime - now < 60000){

            //请求登录access_token
            Map<String,String> param = new HashMap<String,String>();
            param.put("accessKeyId", accessKeyId);
            param.put("accessKeySecret",accessKeySecret);

            JSONObject json = (JSONObject) JSON.toJSON(param);
            String resp = HttpClientUtil.post(send_url,json,"utf-8");
            JSONObject resJson = JSONObject.parseObject(resp);
            String code = resJson.getString("code");
            if("0".equals(code)){
                JSONObject data = resJson.getJSONObject("data");
                String token = data.getString("token");
                expireTime = data.getLong("expireTime");
                tokens.put(channelId,token);
                msg = "获取token成功";
            }else{
                msg = "获取失败:" + resJson.getString("msg");
            }
            log.info("登录响应："+resp+",msg:"+msg+",参数：accessKeyId=" + accessKeyId+",channelId:"+channelId);
        }
    }

}
