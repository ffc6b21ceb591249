/*
 * Submits SMS to a JSON-over-HTTP endpoint. sendSms first applies rate limiting from the inherited
 * param config. It then builds a body of phone array, content, extension code, appId, MD5 of
 * appKey and a hex timestamp. The body is posted with a token header computed from its serialized
 * form. processResponse turns the reply into a writerSubmit record. Results are "0" for accepted
 * and "1" for anything else, including transport errors, which are recorded through a built-in
 * timeout response.
 */
package cn.com.talrolor.sms.channel.http.template.yunxintong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Each connection instance has its own limiter, shared by every send made through that
     * instance.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    @Override
    public String sendSms(SendRequest sendRequest) {
        // A positive "speed" setting is passed to controlSpeed. When it is missing, zero or
        // negative, the limiter receives only the config through getSpeed.
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        String send_url = param.getString("sendurl");
        // The charset is fixed to UTF-8 for this channel.
        return sendSms(send_url, sendRequest, "utf-8");
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        // This channel builds only a JSON body (see createRequestmapJson), so the form-style map
        // is never produced.
        return null;
    }

    @Override
    public Map<String, Object> createRequestmapJson(SendRequest sendRequest) {
        Map<String, Object> param_map = new HashMap<String, Object>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            // The extension code is callMdn with its first prefix.length() characters removed. For
            // example, prefix "1069" and callMdn "106901" give "01". It stays empty when there is
            // no prefix or callMdn is not longer than the prefix.
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }

            // A single trailing comma is cut, so "a,b," becomes "a,b" before splitting.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            if (srcId != null && !srcId.equals("")) {
                param_map.put("extend", srcId);
            }
            String[] phones = mdn.split(",");
            // The comma-separated numbers become a String array, which serializes as a JSON array.
            param_map.put("phones", (Object) phones);
            param_map.put("content", content);
            // The timestamp is epoch seconds in lowercase hex, so 1700000000 becomes "6553f100".
            String timestamp = Long.toHexString(Instant.now().getEpochSecond());
            String appId = param.getString("appId");
            // Only the MD5 of the configured appKey is sent, never the raw key.
            String appKey = MD5Util.getMD5(param.getString("appKey"));
            param_map.put("appId", appId);
            param_map.put("appKey", appKey);
            param_map.put("timestamp", timestamp);

            log.info("param_map: " + param_map);
        } catch (Exception e) {
            log.error("yunxintong_error_" + e.getMessage(),e);
        }
        return param_map;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // These defaults describe a failed submit and are what get written if parsing goes wrong.
        String result = "1";
        String smsId = "";
        String desc = "connection:fail";
        try {
            // An empty or null response writes no submit record and returns "1".
            if (resp != null && !resp.equals("")) {
                JSONObject respJson = JSONObject.parseObject(resp);
                // Only status 0 marks success. msgId and msg are recorded whatever the status is.
                if (respJson != null && respJson.getInteger("status").equals(0)) {
                    result = "0";
                }
                smsId = respJson.getString("msgId");
                desc = respJson.getString("msg");
                writerSubmit(sendRequest, result, desc, smsId, false);
                log.info("yunxintong writerSubmit= sendRequest: " + sendRequest + " result: " + result + " desc: " + desc + " smsId: " + smsId + " cacheCallmdn: " + false);
            }
        } catch (Exception e) {
            // A failure during parsing still writes a submit record, using whatever values were
            // set. For example, the timeout body has no "status", so getInteger yields null,
            // equals throws, and the record is written as "1" with "connection:fail" and an empty
            // smsId.
            writerSubmit(sendRequest, result, desc, smsId, false);
            log.info("writerSubmit= sendRequest: " + sendRequest + " result: " + result + " desc: " + desc + " smsId: " + smsId + " cacheCallmdn: " + false);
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
            // If the post throws, this timeout body stays in resp. processResponse then records it
            // as a failure, as traced in that method.
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            try {
                // The token is derived from paramJson's serialized form at this point, so it must
                // be computed after every field has been added.
                header.put("token",getToken(paramJson));
                resp = HttpClientUtil.post(send_url, paramJson, charset,header);
                log.info(channelId+","+Thread.currentThread().getName()+":sendurl:"+send_url+",paramJson:"+paramJson +",resp:" + resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis()-begin;
                log.error(channelId+","+Thread.currentThread().getName()+",sendurl:"+send_url+":paramJson:"+paramJson +",resp:" + e.getMessage()+" ("+duration+"ms)",e);
            }
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis()-begin;
                log.error(channelId+","+Thread.currentThread().getName()+",sendurl:"+send_url+":paramJson:"+paramJson +",processResponse:" + e.getMessage()+" ("+duration+"ms)",e);
            }
            long duration = System.currentTimeMillis()-begin;
            log.info(channelId+","+Thread.currentThread().getName()+":paramJson:"+paramJson +",resp:" + resp+" ("+duration+"ms)");
        }
        return result;
    }

    /**
     * Returns the MD5 of the Base64 encoding of the JSON's UTF-8 text, or an empty string if
     * hashing throws.
     */
    public String getToken(JSONObject paramJson) {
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
