/*
 * Polls an HTTP JSON endpoint for replies sent by handset users and stores each one through
 * writerReply. recv reads "replyurl" from the inherited param config and calls recvJson. recvJson
 * posts a signed body of appId, the hashed appKey and a hex epoch-second timestamp, and hands the
 * reply to processResponse. processResponse walks the "reply" array and writes one record per
 * entry.
 */
package cn.com.talrolor.sms.channel.http.template.mmsyunxintong;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {
    private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
    public static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public String recv() {
        String url = param.getString("replyurl");
        String result = recvJson(url, "utf-8");
        return result;
    }

    /**
     * Builds the same credential body as the report poll. A hashing failure leaves the map partly
     * filled, and it is still posted.
     */
    public Map<String, String> createRequestmap() {
        Map<String, String> param_map = new HashMap<>();
        try {
            String appId = param.getString("appId");
            String appKey = MD5Util.getMD5(param.getString("appKey"));
            String timestamp = Long.toHexString(Instant.now().getEpochSecond());
            param_map.put("appId", appId);
            param_map.put("appKey", appKey);
            param_map.put("timestamp", timestamp);

        } catch (Exception e) {
            e.printStackTrace();
        }
        log.info("recv parma_map: " + param_map);
        return param_map;
    }

    /**
     * Returns "1" whatever the reply holds. Replies reach the rest of the system only through the
     * writerReply calls.
     */
    public String processResponse(String resp) {
        String result = "1";
        String smsId = "";
        try {
            if (resp == null || "".equals(resp)) {
                log.info("no reply");
            } else {
                JSONObject respJson = JSONObject.parseObject(resp);
                // A missing status makes the equals call throw, and the catch logs the raw reply.
                // A non-zero status skips the reply array entirely.
                if (respJson == null || !respJson.getInteger("status").equals(0)) {
                } else {
                    JSONArray report = respJson.getJSONArray("reply");
                    if (report != null && report.size() > 0) {
                        for (int i = 0; i < report.size(); i++) {
                            JSONObject json = report.getJSONObject(i);
                            String mdn = json.getString("phone");
                            // submitSrcId is passed as callMdn, the number the user replied to.
                            String callMdn = json.getString("submitSrcId");
                            String content = json.getString("msgContent");
                            String report_time = json.getString("recvTime");
                            // Accepts either timestamp layout and reformats to yyyyMMddHHmmss. An
                            // unparseable or missing recvTime throws and skips the remaining
                            // entries, though earlier replies are already written.
                            Date d = DateUtils.parseDate(report_time, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
                            String reply_time = fdt.format(d);
                            log.info("yunxintong writerReply: mdn: " + mdn + " content: " + content + " callMdn: " + callMdn + " reply_time: " + reply_time + " readcache: " + false);
                            writerReply(mdn, content, callMdn, reply_time, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * A post failure is logged with the request map and returns "1" without calling
     * processResponse.
     */
    public String recvJson(String url, String charset) {
        String result = "1";
        long begin = System.currentTimeMillis();
        Map<String, String> param_map = createRequestmap();
        String resp = "";
        Map<String, String> header = new HashMap<String, String>();
        try {
            if (param_map != null) {
                // The same JSONObject is signed and posted, so the token header is computed from
                // the body that goes out.
                JSONObject paramJson = JSONObject.parseObject(JSON.toJSONString(param_map));
                header.put("token", getToken(paramJson));
                resp = HttpClientUtil.post(url, paramJson, charset, header);
                long duration = (System.currentTimeMillis() - begin);
                log.info(channelId + "," + Thread.currentThread().getName() + ":paramJson:" + paramJson + ",resp:" + resp + " (" + duration + "ms)");
                result = processResponse(resp);
            }
        } catch (Exception e) {
            long duration = (System.currentTimeMillis() - begin);
            log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
        }
        return result;
    }

    // token is the MD5 of the Base64-encoded JSON body
    public String getToken(JSONObject paramJson) {
        // An MD5 failure leaves the token empty, and that empty value is still put in the header.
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
