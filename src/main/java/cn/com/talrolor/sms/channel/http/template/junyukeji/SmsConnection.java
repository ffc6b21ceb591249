/*
 * Sends SMS text to an HTTP JSON gateway and records one submit outcome per recipient. sendSms
 * applies the channel rate limit and calls sendSmsJSON, which builds the body with
 * createRequestJsonStr, posts it and passes the reply to processResponse. The raw content is sent
 * as message, with no template lookup. Account settings and the URL come from the inherited param
 * object.
 */
package cn.com.talrolor.sms.channel.http.template.junyukeji;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    private SpeedControlUtil speedUtil = new SpeedControlUtil();



    public String sendSms(SendRequest sendRequest) {
        Integer speed = param.getInteger("speed");//通道 最大提交 条数
        if (speed != null && speed > 0) {//通道是否有 提交速率限制
            speedUtil.controlSpeed(speed, param);//控制 速率  保证 每秒 speed 条
        } else {
            speedUtil.getSpeed(param);//获取速率
        }
        String send_url = param.getString("sendurl");
        String send_url1 = send_url;
        // Posts the body as UTF-8 JSON with content type application/json and no Base64 encoding.
        String resp3 = sendSmsJSON(send_url1+"", sendRequest, "UTF-8", true, false, "application/json");
        return resp3;
    }

    /**
     * Builds a JSON body with sorted keys. It returns null when signing fails or the list holds
     * more than 200 numbers, and null makes sendSmsJSON skip the post. A non-numeric appid or a
     * null recipient throws out of this method.
     */
    @Override
    public String createRequestJsonStr(SendRequest sendRequest) {
        Map<String, Object> map = new TreeMap<>();
        String accountid = param.getString("accountid");
        String appId = param.getString("appid");
        String apikey = param.getString("apikey");
        String callback=param.getString("callback");

        Long timestamp = System.currentTimeMillis() / 1000;
                String sign= "";
                try {
                    // MD5 of account id, app id, API key and the seconds timestamp, joined in that
                    // order; the same timestamp is sent as timeline.
                    sign = MD5Util.getMD5(accountid+appId+apikey+timestamp);
                } catch (Exception e) {
                    log.error("君语科技 Error getting md5 signature");
                    return null;
                }

            String content=sendRequest.getContent();
            String mdn="";
            mdn=sendRequest.getMdn();
            // One trailing comma is dropped before counting, so 200 numbers followed by a comma
            // still pass.
            if (mdn.endsWith(",")) {
            mdn = mdn.substring(0, mdn.lastIndexOf(","));
             }

            map.put("accountid", accountid);
            map.put("appid", Integer.valueOf(appId));
            map.put("timeline", timestamp);
            map.put("sign", sign);
            String phones[]=mdn.split(",");
            // Counts the comma-separated entries: with 201 numbers the method returns null and
            // nothing is sent.
            if(phones.length>200){
           log.error("君语科技支持的号码个数最多200个？");
            	return null;
        	}
            map.put("mobile", mdn);
            map.put("message", content);
            map.put("number",1);
            map.put("callback", callback);
            // The configured callback URL is sent under both callback and statusurl.
            map.put("statusurl",callback);

        return JSON.toJSONString(map);
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    /**
     * On code 1, the data array holds one entry per number. For each entry, its mobile is set on
     * sendRequest and a submit record is written with its callid and msg, then 0 is returned. Two
     * entries give two records, and sendRequest keeps the last mobile. Code 1 with an empty or
     * missing array writes no record. Any other code writes one record with result 1, id 0 and the
     * reply msg, and a null reply writes conn:fail.
     */
    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";

        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                desc = res.getString("msg");
                if("1".equals(res.getString("code"))) {
                    result = "0";
                    JSONArray ReportInfos =  JSONObject.parseArray(res.getString("data"));
                    if(ReportInfos!=null&&ReportInfos.size()>0){
                        for (int i = 0; i < ReportInfos.size(); i++) {
                            JSONObject t =  (JSONObject)ReportInfos.get(i);
                            smsId=t.getString("callid");
                            String mobile=t.getString("mobile");
                            desc=t.getString("msg");
                            if("1".equals(res.getString("code"))) {
                                desc=t.getString("msg");
                            }else{
                                smsId = "0";
                                desc = res.getString("msg");
                            }
                            sendRequest.setMdn(mobile);
                            writerSubmit(sendRequest, result, desc, smsId, false);
                        }
                    }
                    log.debug("junyukeji：处理完成");
                    return result;
                }else{
                    desc = res.getString("msg");
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            // A throw partway through the loop writes one more record with the values reached so
            // far, for example the last entry's callid.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns 1 with no post and no record when the recipient is null or empty, or when the body
     * is null.
     */
    public String sendSmsJSON(String send_url, SendRequest sendRequest, String charset, boolean isJson, boolean isBase64, String contentType) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        String jsonStr = createRequestJsonStr(sendRequest);
        if (!"".equals(mdn) && mdn != null && jsonStr != null) {
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + jsonStr);
            // Kept when the post throws, so processResponse records a failure with msg TIMEOUT.
            String resp = "{\"code\":\"99\",\"msg\":\"TIMEOUT\"}";/*请求失败时的默认响应*/
            try {
                if (isJson) {
                    resp = HttpClientUtil.post(send_url, jsonStr, charset, isBase64, contentType);
                } else {
                    resp = HttpClientUtil.post(send_url, jsonStr, charset);
                }

                log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + send_url + ":param_map:" + jsonStr + ",resp:"
                        + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + jsonStr + ",processResponse:"
                        + e.getMessage() + " (" + duration + "ms)", e);
            }
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + jsonStr + ",resp:" + resp + " (" + duration + "ms)");


        }
        return result;
    }


       /**
        * Runs processResponse on a fixed sample success reply with an empty SendRequest.
        */
       public static void  main(String[] args){
           String response="{\"code\":1,\"msg\":\"请求成功\",\"time\":1678350947,\"data\":[{\"mobile\":\"13800000000\",\"code\":1,\"callid\":\"710539658450309120-80075-1-010292\",\"msg\":\"OK\"}]}";
          SmsConnection smsConnection =new  SmsConnection();
          smsConnection.processResponse(new SendRequest(),response);
       }
}
