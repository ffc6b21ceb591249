/*
 * Sends template messages through an HTTP multipart API. sendSms(SendRequest) sets up the
 * per-instance helpers and speed control, then the overriding sendSms builds the form with
 * createRequestmap and adds a token from getToken. It then posts the form and hands the reply to
 * processResponse, which records the submit result. The chatbot and template maps come from two
 * helper objects that are built once, from the first request's channel id, and reused by later
 * calls on this instance.
 */
package cn.com.talrolor.sms.channel.http.template.dianxin5G;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log=LoggerFactory.getLogger(SmsConnection.class);

    private SpeedControlUtil  speedUtil=new SpeedControlUtil();

    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Built lazily in sendSms and read by createRequestmap, so createRequestmap relies on sendSms
     * having run first on this instance.
     */
    private MMSChannelChatbotThread  channelChatbotThread=null;
    private MMSTemplateReadThread templateReadThread=null;

    public String sendSms(SendRequest sendRequest) {
        String result = "1";
        String send_url = "";//发送请求地址
        try {
            log.info("dianxin5G SmsConnection sendRequest:" + JSONObject.toJSONString(sendRequest));
            // Built only once, so later requests reuse objects bound to the first request's
            // channel id.
            if (channelChatbotThread == null) {
                channelChatbotThread = new MMSChannelChatbotThread(sendRequest.getChannelId());
            }
            if (templateReadThread == null) {
                templateReadThread = new MMSTemplateReadThread(sendRequest.getChannelId());
            }
            send_url=param.getString("sendurl")  + "/openservice/mmsTask/sendSmsMms";

            // A positive configured speed goes to controlSpeed. A missing, zero or negative speed
            // goes to getSpeed.
            Integer speed = param.getInteger("speed");
            if (speed != null && speed > 0) {
                speedUtil.controlSpeed(speed, param);
            } else {
                speedUtil.getSpeed(param);
            }
            // Returns the result chosen by processResponse. An exception from building the form
            // lands in the catch below instead, and no post is made.
            return sendSms(send_url, sendRequest, "UTF-8");
        }catch (Exception e){
            log.info("disanfangCSP 发送异常:"+ e.getMessage(), e);
            // A failed submit is written with smsId "0", and the default "1" is returned.
            writerSubmit(sendRequest, "1", "chatbot未配置", "0", true);
        }
        return result;
    }


    public Map<String,String> createRequestmap(SendRequest sendRequest){
        Map<String, String> param_map = new HashMap<>();
        try {
            String mobile = "";
            String mdn = sendRequest.getMdn();//手机号
            String content = sendRequest.getContent();//短信内容
            String callMdn = sendRequest.getCallMdn();//特服号
            String spId = sendRequest.getSpId();
            // One trailing comma is dropped, so "13800000000," becomes "13800000000".
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length()) {
                    mobile = callMdn.substring(prefix.length());
                }
            }
            String[] mdns = mdn.split(",");
            // Without vars, each number gets its own slot: "138..,139.." gives
            // smsSendMmsVos[0].mobile and smsSendMmsVos[1].mobile, each prefixed "+86".
            if(sendRequest.getVars()== null||"".equals(sendRequest.getVars())) {
                for(int i=0;i<mdns.length;i++) {
                    param_map.put("smsSendMmsVos[" + i + "].mobile", "+86" + mdns[i]);
                }


                for(String  m : mdns){

                }
            }else{
                // Entry i of vars pairs with the i-th number. An entry beyond the number list
                // throws inside this try, and sendSms writes the failure.
                JSONArray vars=JSONArray.parseArray(sendRequest.getVars());
                for(int i=0;i<vars.size();i++){
                    JSONObject var=vars.getJSONObject(i);

                    // Each key of the i-th vars object becomes a form field. For example,
                    // {"code":"1234"} at index 0 gives smsSendMmsVos[0].variables[code]=1234. A
                    // null value throws at toString and fails the whole request.
                    Iterator iterator=var.entrySet().iterator();
                    while(iterator.hasNext()){
                        Map.Entry<String,Object> entry=(Map.Entry<String, Object>) iterator.next();

                        param_map.put("smsSendMmsVos["+i+"].variables["+entry.getKey()+"]",entry.getValue().toString());

                    }
                    param_map.put("smsSendMmsVos["+i+"].mobile","+86"+mdns[i]);
                }
            }
            // The sign is looked up in Redis under channelId_templateId, the key SmsNotifyService
            // stores after a successful template upload. If none is found, the template map is
            // read under "【templateId】".
            String templateId=sendRequest.getChannelTemplateId();
            String key=channelId+"_"+templateId;
            String sign= JedisUtil.get(key);
            if(StringUtil.isNullOrEmpty(sign)){
                sign=templateReadThread.template.get("【"+templateId+"】");
            }
            log.info("topic:"+key+",value:"+sign);
            // If no chatbot is mapped to the sign, chatbot is null and the next line throws. The
            // exception goes up to sendSms, which writes "chatbot未配置" and posts nothing.
            Map<String,String> chatbot=(Map) channelChatbotThread.template.get(sign);
            String chatbotId=chatbot.get("chatbot");
            param_map.put("mmsId",templateId);
            // A new 32-character hex id is made for each request. The dianxin5G report handler
            // reads a field of this name back as the message id.
            param_map.put("apiMessageId", UUID.randomUUID().toString().replace("-",""));
            param_map.put("chatbotId", chatbotId);
            param_map.put("importType","1");


        }catch (Exception e){
            log.error("md5 password fail_"+ e.getMessage(), e);
            // The exception is wrapped so it reaches the catch in sendSms(SendRequest), which
            // records the failure.
            throw new RuntimeException(e);
        }

        return param_map;
    }

    /**
     * Code 200 gives "0" with smsId taken from data. Any other code gives "2" with the platform's
     * msg. A null reply keeps "1" and "conn:fail". A submit record is written whether or not
     * parsing succeeds.
     */
    public String processResponse(SendRequest sendRequest,String resp){
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if(resp != null) {
                JSONObject jsonObject=JSONObject.parseObject(resp);
                // A reply without code returns null here, and unboxing throws before desc is read.
                // For example, the TIMEOUT placeholder is therefore recorded as "1", "conn:fail"
                // and smsId "0".
                int code=jsonObject.getInteger("code");
                desc=jsonObject.getString("msg");
                if(code==200){//发送成功
                    result = "0";
                    smsId=jsonObject.getString("data");
                }else{
                    result = "2";
                }

            }
            writerSubmit(sendRequest, result, desc, smsId, true);
        }catch(Exception e){
            writerSubmit(sendRequest, result, desc, smsId, true);
            e.printStackTrace();
            log.error(smsId+"_"+e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String sendSms(String send_url,SendRequest sendRequest,String charset){
        String result = "1";
        String mdn = sendRequest.getMdn();//手机号
        long begin = System.currentTimeMillis();
        // createRequestmap throws rather than returning null, so a form failure propagates to the
        // caller from here.
        Map<String,String> param_map = createRequestmap(sendRequest);
        if("".equals(mdn) || mdn == null || param_map == null) {
            return result;
        }
        // This placeholder is kept when the post throws. It has no code field, so processResponse
        // records it as a connection failure.
        String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
        Map<String,String> header=new HashMap<String, String>();
        // The file map is empty, so the multipart request carries form fields only.
        Map<String, List<File>> fileList=new HashMap<String, List<File>>();

        // An empty token from a failed login is still sent as the Authorization header.
        String token= getToken();
        try {
            header.put("Authorization", token);
            header.put("timestamp", formatter.format(new Date()));
            //发送请求
            resp = HttpClientUtil.postFile2(send_url, fileList, param_map, header, charset);
            long duration = System.currentTimeMillis() - begin;
            log.info("sendurl:"+send_url+",channelId:"+channelId+",param:"+param_map+",timestamp:"+header.get("timestamp")+",resp:"+resp
                    +" (" + duration + "ms)");
        } catch (Exception e) {
            long duration =System.currentTimeMillis() - begin;
            log.error("sendurl:"+send_url+",channelId:"+channelId+",param:"+param_map+",timestamp:"+header.get("timestamp")+",resp:"+resp
                    +" (" + duration + "ms)");
        }
        try {
            result = processResponse(sendRequest, resp);
        }catch (Exception e){
            long duration =System.currentTimeMillis() - begin;
            log.error(channelId + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
        }

        return result;
    }

    /**
     * Returns a cached token from Redis, keyed by appKey alone. On a miss, it logs in at
     * /openauth/login with appKey and appSecret and caches the new token. It returns "" for a
     * blank reply, a code other than 200, or any exception.
     */
    private String getToken() {
        try{
            String appKey=param.getString("appKey");
            String appSecret=param.getString("appSecret");

            String token= JedisUtil.get(appKey);
            if(!StringUtil.isNullOrEmpty(token)){
                log.info("get token from redis");
                return token;
            }
            String sendUrl=param.getString("sendurl")  + "/openauth/login";
            Map<String,String> header=new HashMap<String, String>();
            String t = formatter.format(new Date());
            header.put("timestamp",t);
            JSONObject reqParam=new JSONObject();
            reqParam.put("appKey", appKey);
            reqParam.put("appSecret",appSecret);

            String resp= HttpClientUtil.post(sendUrl,reqParam,"utf-8",header);
            log.info("url:"+sendUrl+",appKey:"+appKey);
            if(StringUtil.isNullOrEmpty(resp)){
                return "";
            }
            JSONObject response=JSONObject.parseObject(resp);
            int code=response.getInteger("code");
            if(code!=200){
                return "";
            }
            JSONObject respData=response.getJSONObject("data");
            int expires=respData.getInteger("expires");

            String respToken = respData.getString("token");
            // The token is cached 10 minutes short of its lifetime, so expires 120 gives 110
            // minutes in Redis.
            JedisUtil.set(appKey, respToken, expires - 10, TimeUnit.MINUTES);
            return respToken;
        }catch(Exception e) {
            log.error("get token error！" + e.getMessage(), e);
        }
        return "";
    }
}
