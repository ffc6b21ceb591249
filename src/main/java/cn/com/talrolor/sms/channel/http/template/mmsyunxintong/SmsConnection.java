/*
 * Sends templated SMS through an HTTP JSON interface and records each submission's outcome. The
 * public sendSms first applies speed control, then takes the send URL from the inherited param
 * config and calls the overloaded sendSms. That method builds the body with createRequestmapJson
 * and signs it through getToken into a "token" header. It posts the body with HttpClientUtil and
 * passes the reply to processResponse, which stores the outcome through writerSubmit. Result
 * strings are "0" for an accepted submit and "1" otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.mmsyunxintong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        // A positive speed is handed to controlSpeed; a missing, zero or negative value goes to
        // getSpeed instead, both reading the same param config.
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        String send_url = param.getString("sendurl");

        String result = sendSms(send_url, sendRequest, "utf-8");
        return result;
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    /**
     * Any exception in the body is logged, and the map filled up to that point is still returned
     * and posted by sendSms.
     */
    public Map<String, Object> createRequestmapJson(SendRequest sendRequest) {
        Map<String, Object> param_map = new HashMap<>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String channelTemplateId = sendRequest.getChannelTemplateId();

            String prefix = param.getString("prefix");
            log.info("content:" + content);
            // The extend code is callMdn with its first prefix.length() characters dropped, for
            // example prefix "1069" and callMdn "106988" give "88". It is only set when callMdn is
            // strictly longer than the prefix. The code does not check that callMdn actually
            // starts with the prefix.
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
                if (srcId != null && !"".equals(srcId)) {
                    param_map.put("extend", srcId);
                }
            }
            // Only one trailing comma is removed, so "a,b," becomes "a,b" before the split below.
            if (mdn.endsWith(","))
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            // content is the template id followed by "#<value>" for each variable
            StringBuilder sb = new StringBuilder();
            sb.append(channelTemplateId);
            // An object with several entries has all its values appended after a single "#" with
            // no separator, in the object's iteration order. For example, template "T1" with vars
            // [{"a":"x"},{"b":"y"}] gives "T1#x#y". Absent or empty vars leave just the template
            // id.
            if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
                JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
                for (int i = 0; i < vars.size(); i++) {
                    JSONObject var = vars.getJSONObject(i);
                    Iterator iter = var.entrySet().iterator();
                    sb.append("#");
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        sb.append(entry.getValue());
                    }
                }
            }
            param_map.put("content", sb.toString());
            String[] phones = mdn.split(",");
            param_map.put("phones", phones);
            String appId = param.getString("appId");
            // The configured appKey is never sent as is; only its MD5 digest goes into the body.
            String appKey = MD5Util.getMD5(param.getString("appKey"));
            // Epoch seconds in lowercase hex, for example 4096 becomes "1000".
            String timestamp = Long.toHexString(Instant.now().getEpochSecond());
            param_map.put("appId", appId);
            param_map.put("appKey", appKey);
            param_map.put("timestamp", timestamp);
            log.info("param_map: " + param_map);
        } catch (Exception e) {
            log.error("yunxintongSendError" + e.getMessage(), e);
        }
        return param_map;
    }

    /**
     * An empty or null resp writes no submit record and returns "1". Otherwise the outcome is
     * written once through writerSubmit, either in the normal path or in the catch.
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "";
        String desc = "connection:fail";
        try {
            if (resp == null || resp.equals("")) {
            } else {
                JSONObject respJson = JSONObject.parseObject(resp);
                // A reply without "status" makes getInteger return null, and the equals call then
                // throws. The catch then writes the submit with the values gathered so far.
                if (respJson != null && respJson.getInteger("status").equals(0)) {
                    result = "0";
                } else {
                    result = "1";
                }
                smsId = respJson.getString("msgId");
                desc = respJson.getString("msg");
                writerSubmit(sendRequest, result, desc, smsId, false);
                log.info("yunxintong writerSubmit= sendRequest: " + sendRequest + " result: " + result + " desc: " + desc + " smsId: " + smsId + " cacheCallmdn: " + false);
            }
        } catch (Exception e) {
            // Here result may still be "1" and desc "connection:fail", or may hold values already
            // read before the failure.
            writerSubmit(sendRequest, result, desc, smsId, false);
            log.info("writerSubmit= sendRequest: " + sendRequest
                    + " result: " + result
                    + " desc: " + desc
                    + " smsId: " + smsId
                    + " cacheCallmdn: " + false);
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        Map<String, Object> param_map = createRequestmapJson(sendRequest);
        Map<String, String> header = new HashMap<String, String>();
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            JSONObject paramJson = new JSONObject(param_map);
            // This preset reply lets a failed post still reach processResponse. It has no "status"
            // key, so processResponse records it as a failed submit with desc "connection:fail".
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            try {
                // The token is derived from paramJson's current serialized form. A field added to
                // paramJson after this line would not be reflected in it.
                header.put("token", getToken(paramJson));
                resp = HttpClientUtil.post(send_url, paramJson, charset, header);
                log.info(channelId + "," + Thread.currentThread().getName() + ":sendurl:" + send_url + ",paramJson:" + paramJson + ",resp:" + resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":paramJson:" + paramJson + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                // The duration logged below covers both the post and the response handling,
                // measured from before the body was built.
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":paramJson:" + paramJson + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ":paramJson:" + paramJson + ",resp:" + resp + " (" + duration + "ms)");
        }
        return result;
    }

    // token is the MD5 of the Base64-encoded JSON body
    public String getToken(JSONObject paramJson) {
        // If MD5 hashing throws, the empty token is returned and sent as the header value.
        String token = "";
        byte[] bytes = paramJson.toString().getBytes(StandardCharsets.UTF_8);
        String base64String = Base64.getEncoder().encodeToString(bytes);
        try {
            token = MD5Util.getMD5(base64String);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }
}
