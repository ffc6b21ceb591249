/*
 * Sends one multimedia message through an HTTP API and records the submit result. sendSms first
 * throttles by the speed setting, then splits the content on # into a material id and optional
 * template variables, which decides between the plain send endpoint and the template send
 * endpoint. Both requests carry appid, a millisecond timestamp and an MD5 sign in the query
 * string, and the JSON body holds mms_id, phones and, for templates, templateparam.
 * processResponse turns the reply into a result code and writes the submit record, and its return
 * value is what sendSms returns.
 */
package cn.com.talrolor.sms.channel.http.template.smsCaixiu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    private static SpeedControlUtil speedUtil = new SpeedControlUtil();
    @Override
    public String sendSms(SendRequest sendRequest) {
        log.info("sendRequest:"+sendRequest);

        //=====控制通道的发送速率
        Integer speed = param.getInteger("speed");
        // A positive speed limits the rate through the shared speedUtil. A missing, zero or
        // negative speed calls getSpeed with the same settings instead.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        String send_url = param.getString("sendurl");
        String appid = param.getString("appid");
        String apikey = param.getString("apikey");
        JSONObject json = new JSONObject();
        String mdn = sendRequest.getMdn();
        String content = sendRequest.getContent();
        // Only one trailing comma is removed, so a,b, becomes a,b.
        if(mdn.endsWith(",")){
            mdn=mdn.substring(0,mdn.lastIndexOf(","));
        }
        //模板
        String[] vars = content.split("#");
        if(vars.length >1){
            JSONArray templateparam = new JSONArray();
            Long timestamp = System.currentTimeMillis();
            String sign = null;
            try {
                // The sign is the MD5 of apikey, appid, timestamp and apikey joined in that order,
                // and the same timestamp goes into the query.
                sign = MD5Util.getMD5(apikey + appid + timestamp + apikey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 1; i < vars.length; i++) {
                templateparam.add(vars[i]);
            }
            json.put("templateparam", templateparam);
            send_url+="/api/v2/mms/templateSend?appid="+appid+"&timestamp="+timestamp+"&sign="+sign;
        }else{
            Long timestamp = System.currentTimeMillis();
            String sign = null;
            try {
                sign = MD5Util.getMD5(apikey + appid + timestamp + apikey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            send_url+="/api/v2/mms/send?appid="+appid+"&timestamp="+timestamp+"&sign="+sign;
        }
        json.put("mms_id", vars[0]);
        json.put("phones", mdn);
        String result = "1";
        // resp starts as "1", so when the post throws, processResponse still runs and the result
        // stays "1".
        String resp = "1";
        long begin = System.currentTimeMillis();
        try {
            resp = HttpClientUtil.post(send_url, json, "utf-8",true);
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId+","+Thread.currentThread().getName()+":param:" +  json
                    +",resp:" +resp +" (" + duration + "ms)");
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - begin;
            log.error(channelId+","+Thread.currentThread().getName()+":param:" +  json
                    +",resp:" +e.getMessage() +" (" + duration + "ms)",e);
        }
        // 处理响应包
         result = processResponse(sendRequest, resp);

        return result;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                // Only code T counts as success, and then data is taken as the provider's message
                // id. Otherwise desc becomes the reply's msg. A null resp keeps desc conn:fail and
                // smsId 0.
                if ("T".equals(res.getString("code"))) {
                    result = "0";
                    smsId = res.getString("data");
                } else {
                    desc = res.getString("msg");
                }
            }
            // The submit record is written on both the normal path and the exception path, using
            // whatever values were set before any failure.
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }
    /**
     * The request body is built directly in sendSms, so no request map is produced here.
     */
    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }
}
