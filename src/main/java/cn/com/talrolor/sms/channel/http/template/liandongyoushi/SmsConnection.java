/*
 * Sends template messages through an HTTP JSON API. sendSms adds the send path to the configured
 * base URL, applies rate limiting, then hands off to sendSmsJson. sendSmsJson gets the body from
 * createRequestJSON, signs it with a token built from the body's own timestamp, and posts it. It
 * then passes the raw reply to processResponse, which records the submission through writerSubmit
 * and returns "0" when the message was accepted and "1" otherwise. All credentials and URLs come
 * from the inherited param configuration.
 */
package cn.com.talrolor.sms.channel.http.template.liandongyoushi;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * One rate limiter per connection instance, reused by every sendSms call made on it.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        // The path is appended with a leading slash, so a configured sendurl that ends in a slash
        // produces a doubled slash.
        send_url = send_url + "/openApi/sendMms";
        Integer speed = param.getInteger("speed");
        // A positive configured speed goes to controlSpeed; a missing, zero or negative value
        // falls back to getSpeed, which receives only the configuration.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        return sendSmsJson(send_url, sendRequest, "UTF-8");
    }

    /**
     * Builds the send body: "phones" holds one entry per recipient with its template variables,
     * next to the account id, a millisecond timestamp, the channel template id and the receipt
     * URL. Any exception is logged and the object is returned as filled so far, which may be
     * empty.
     */
    public JSONObject createRequestJSON(SendRequest sendRequest) {
        log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
        JSONObject param_map = new JSONObject();
        try {
            String srcId = "";
            String content = sendRequest.getContent();
            String mobile = sendRequest.getMdn();
            // Drops a single trailing comma; e.g. "A,B," becomes "A,B", giving the two recipients
            // A and B.
            if (mobile.endsWith(",")) {
                mobile = mobile.substring(0, mobile.lastIndexOf(","));
            }
            String acctId = param.getString("acctId");
            String apiKey = param.getString("apiKey");
            String secretKey = param.getString("secretKey");
            String rptUrl = param.getString("rptUrl");
            // This timestamp is read back by sendSmsJson to build the token, so the body and the
            // token carry the same value.
            long t = System.currentTimeMillis();
            String channelTemplateId = sendRequest.getChannelTemplateId();
            String[] mobiles = mobile.split(",");
            JSONArray phoneList = new JSONArray();
            // vars is a JSON array with one object per recipient, matched to mobiles by position.
            if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
                JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
                // The test is a substring search over the raw vars text. If "v1" appears anywhere,
                // keys are renamed by position, e.g. {"v1":"x","v2":"y"} becomes param1=x,
                // param2=y; the number of keys in the object sets how many vN keys are read.
                if (sendRequest.getVars().contains("v1")) {
                    for (int i = 0; i < vars.size(); i++) {
                        JSONObject var = vars.getJSONObject(i);
                        JSONObject json = new JSONObject();
                        json.put("phone", mobiles[i]);
                        for (int j = 0; j < var.size(); j++) {
                            int index = j+1;
                            json.put("param"+index, var.getString("v"+index));
                        }
                        phoneList.add(json);
                    }
                } else {
                    for (int i = 0; i < vars.size(); i++) {
                        JSONObject var = vars.getJSONObject(i);
                        JSONObject json = new JSONObject();
                        json.put("phone", mobiles[i]);
                        // Without "v1", every key and value of the recipient's object is copied
                        // unchanged next to "phone".
                        for (Map.Entry<String, Object> stringObjectEntry : var.entrySet()) {
                            json.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
                        }
                        phoneList.add(json);
                    }
                }
            } else {
                for (String s : mobiles) {
                    JSONObject json = new JSONObject();
                    json.put("phone", s);
                    phoneList.add(json);
                }
            }
            param_map.put("acctId", acctId);
            param_map.put("timestamp",t);
            param_map.put("phones", phoneList);
            param_map.put("templateId", channelTemplateId);
            param_map.put("receiptUrl", rptUrl);
        } catch (Exception e) {
            log.error("fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    /**
     * For a null reply, result stays "1", id "0" and desc "conn:fail". A parsed code of 200 gives
     * "0" and the reply's data.msgId; any other code becomes the desc, e.g. 401 gives desc "401".
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject response = JSONObject.parseObject(resp);
                int resultCode = response.getInteger("code");
                if (resultCode == 200) {
                    JSONObject data = response.getJSONObject("data");
                    result = "0";
                    smsId = data.getString("msgId");
                } else {
                    desc = resultCode+"";
                }
            }
            // The catch block records the submission too, so a reply that fails to parse still
            // leaves a record with the defaults or the values set before the failure.
            writerSubmit(sendRequest, result, desc, smsId, true);
        } catch (Exception e) {
            writerSubmit(sendRequest, result, desc, smsId, true);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        JSONObject param_map = createRequestJSON(sendRequest);
        Map<String,String> header = new HashMap<>();
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            String resp = "";
            try {
                String acctId = param.getString("acctId");
                String apiKey = param.getString("apiKey");
                String secretKey = param.getString("secretKey");
                // The timestamp is taken from the built body rather than the clock so that the
                // token matches the body.
                long t = param_map.getLong("timestamp");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("timestamp",t);
                jsonObject.put("acctId",acctId);
                // The token is SHA256Util.getSHA256 over apiKey, then the JSON text of {timestamp,
                // acctId}, then secretKey. SmsNotifyService signs its template upload the same
                // way.
                String token = SHA256Util.getSHA256(apiKey+jsonObject+secretKey);
                header.put("content-type", "application/json; charset=utf-8");
                header.put("token", token);
                header.put("apiKey", apiKey);
                // If the post throws, resp stays empty and processResponse below still runs, so
                // the failed send is recorded.
                resp = HttpClientUtil.post(send_url, param_map, charset,false, header);
                long duration = System.currentTimeMillis() - begin;
                log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map +",header:" +header+",resp:" + resp + " (" + duration + "ms)");
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error("sendurl:" + send_url + ",channelId:" + channelId + ":param:" + param_map + ",header:" + header +",error:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }


    /**
     * Formats the current local time with English day and month names whatever the default locale.
     * The quoted GMT is literal text, and LocalDateTime carries no zone, so no conversion takes
     * place.
     */
    public static String getCurTimestamp() {
        String GMT_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
        DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(GMT_FORMAT_PATTERN, Locale.US);
        LocalDateTime now = LocalDateTime.now();
        return DATE_TIME_FORMATTER.format(now);
    }
}
