/*
 * Polls the provider's template list for audit results of templates that are still pending in the
 * Redis set "bulkSms_temp". For each pending template that has reached a final status, it writes a
 * notification and removes the template from the set. recv builds the URL from the "sendurl"
 * parameter, gets auth headers from getToken, and passes the response body to processResponse.
 * getToken caches those headers in Redis under "bulkSms_" plus the username for one day, so later
 * polls skip authentication. The returned code is "1" when nothing final was seen or a step
 * failed; otherwise it is "2" or "0", matching the last Success or Reject handled.
 */
package cn.com.talrolor.sms.channel.http.template.bulkSms;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService  extends AbstractBaseReceive {
    
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

    /**
     * Stamps each notification with the poll time, not with a time taken from the response.
     */
    private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");


    @Override
    public Map<String, String> createRequestmap() {
         // No form map is used here; recv issues a plain GET and sends only the token headers.
         return null;
    }

    @Override
    public String processResponse(String resp) {
        // Stays "1" unless at least one pending template is Success or Reject in this response.
        String result = "1";
        try{
            JSONObject jsonObject = JSONObject.parseObject(resp);
            String code = jsonObject.getString("code");
            // Any other code, or a missing one, leaves result "1"; a body that fails to parse ends
            // in the catch and also returns "1".
            if("200".equals(code)) {
                JSONArray data = jsonObject.getJSONArray("data");
                // The set is read once per poll, and every template in the response is checked
                // against this membership.
                Set<String> bulkSms_temp = JedisUtil.smembers("bulkSms_temp");
                logger.info("topic:bulkSms_temp,values:" + bulkSms_temp);
                for (int i=0;i<data.size();i++) {
                    JSONObject templateInfo = data.getJSONObject(i);
                    String template_id = templateInfo.getString("template_id");
                    String status = templateInfo.getString("status");
                    Date d = new Date();
                    String new_reportTime = fdt.format(d);
                    // only templates still pending in redis are notified; other statuses stay pending
                    if(bulkSms_temp.contains(template_id)){
                        // Only Success, which gives "2", and Reject, which gives "0", trigger a
                        // notification; any other status writes nothing.
                        if("Success".equals(status)){
                            result = "2";
                            writerNotifySms(result,status,template_id,new_reportTime);
                            // Removing the id keeps the next poll from notifying the same template
                            // again.
                            JedisUtil.srem("bulkSms_temp",template_id);
                            logger.info("topic:bulkSms_temp,del value:" + template_id + ",audit status:" + status);
                        }else if("Reject".equals(status)){
                            result = "0";
                            writerNotifySms(result,status,template_id,new_reportTime);
                            JedisUtil.srem("bulkSms_temp",template_id);
                            logger.info("topic:bulkSms_temp,del value:" + template_id + ",audit status:" + status);
                        }
                    }
                }
                
            }
        }catch(Exception e){
            logger.error("trans bulkSms audit template resp error:" + e.getMessage(),e);
        }
        // Reflects the last final status in data order; for example, pending A Success followed by
        // pending B Reject returns "0".
        return result;
    }
    

    @Override
    public String recv() {
        String result = "1";
        String send_url =  param.getString("sendurl");
        send_url = send_url + "/api/templates";
        try{
            Map<String,String> token = getToken();
            String resp = HttpClientUtil.get(send_url,"utf-8",token);
            logger.info("bulkSms get audit template url:" + send_url + ",resp:" + resp);
            // If getToken or the GET throws, control skips this step and "1" is returned.
            result = processResponse(resp);
        }catch (Exception e){
            logger.error("bulkSms get audit template error:" + e.getMessage(),e);
        }
        return result;
    }


    /**
     * Returns a header map of UID and Authorization "Bearer <token>", either cached in Redis or
     * obtained by posting username and password to /api/v1/authenticate. If that call's code is
     * not "200", the map is empty and nothing is cached, so the next poll authenticates again.
     */
    private Map<String,String> getToken() throws Exception{
         Map<String,String> result = new HashMap<String,String>();
         String username = this.param.getString("username");
         String token_key = "bulkSms_" + username;
         // The cache key is per account, so several usernames keep separate tokens.
         if(JedisUtil.exists(token_key)){
             String token = JedisUtil.get(token_key);
             result = JSON.parseObject(token,new TypeReference<Map<String, String>>(){});
             logger.info("get redis key:" + token_key);
             return result;
         }
         String password = this.param.getString("password");
         String sendUrl = this.param.getString("sendurl");
         sendUrl = sendUrl + "/api/v1/authenticate";
         Map<String,String> param = new HashMap<String,String>();
         param.put("username", username);
         param.put("password", password);
         String resp = HttpClientUtil.post(sendUrl, param);
         logger.info("get token ,sendurl:"+ sendUrl + ",username:" + username);
         JSONObject jsonObject = JSONObject.parseObject(resp);
         String code = jsonObject.getString("code");
         if("200".equals(code)) {
             result.put("UID", jsonObject.getString("uid"));
             result.put("Authorization", "Bearer " + jsonObject.getString("token"));
         }
         
         // cache the auth headers for one day
         if(result.size() > 0){
             JedisUtil.set(token_key,JSONObject.toJSONString(result),1L, TimeUnit.DAYS);
         }
         return result;
     }
    
    

}
