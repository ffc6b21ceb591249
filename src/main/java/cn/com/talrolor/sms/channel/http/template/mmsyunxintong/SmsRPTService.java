/*
 * Polls an HTTP JSON endpoint for delivery reports and records each one through writerReport. recv
 * reads "reporturl" from the inherited param config and calls recvJson. recvJson builds a body of
 * appId, the MD5 of appKey and a hex epoch-second timestamp, and signs it with getToken into a
 * "token" header. It then posts the body and hands the reply to processResponse, which walks the
 * "report" array.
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

public class SmsRPTService extends AbstractBaseReceive {
    private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
    public static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public String recv() {
        String url = param.getString("reporturl");
        String result = recvJson(url, "utf-8");
        return result;
    }

    /**
     * Uses the same credential fields and timestamp form as the send body. If hashing throws, the
     * map is returned with whatever entries were already added.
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
        log.info("rpt parma_map: " + param_map);
        return param_map;
    }

    /**
     * The returned result reflects only the last report processed. Reports with recvStatus "1"
     * then "2" return "1". No reports, an empty reply or a non-zero status also return "1".
     */
    public String processResponse(String resp) {
        String result = "1";
        String smsId = "";
        String desc = "fail";
        try {
            if (resp == null || "".equals(resp)) {
                log.info("no reports");
            } else {
                JSONObject respJson = JSONObject.parseObject(resp);
                // A reply whose status is missing throws at the equals call. It is caught below,
                // so nothing is written.
                if (respJson == null || !respJson.getInteger("status").equals(0)) {
                } else {
                    JSONArray report = respJson.getJSONArray("report");
                    if (report != null && report.size() > 0) {
                        for (int i = 0; i < report.size(); i++) {
                            JSONObject json = report.getJSONObject(i);
                            // A missing recvStatus throws here. The catch ends the loop, and
                            // reports already written stay written while later ones are skipped.
                            if (json.getString("recvStatus").equals("1")) {
                                result = "0";
                                desc = "DELIVRD";
                            } else {
                                result = "1";
                                desc = json.getString("remark");
                            }
                            smsId = json.getString("msgId");
                            String mdn = json.getString("phone");
                            String report_time = json.getString("recvTime");
                            // Both timestamp layouts are accepted and normalised to
                            // yyyyMMddHHmmss, so a dashed value is rewritten without separators. A
                            // value in neither layout throws and stops the loop.
                            Date d = DateUtils.parseDate(report_time, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
                            String reportTime = fdt.format(d);

                            log.info("yunxintong writerReport: result:" + result + " desc:" + desc + " smsId:" + smsId + " mdn:" + mdn + " reportTime:" + reportTime);

                            writerReport(result, desc, smsId, mdn, reportTime);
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
     * Returns "1" when the post throws, since processResponse is then never reached. Otherwise it
     * returns processResponse's result.
     */
    public String recvJson(String url, String charset) {
        String result = "1";
        long begin = System.currentTimeMillis();
        Map<String, String> param_map = createRequestmap();
        String resp = "";
        Map<String, String> header = new HashMap<String, String>();
        try {
            if (param_map != null) {
                // Round-tripping the map through a JSON string gives the JSONObject that is both
                // signed and posted.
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
        // If hashing fails, an empty token is sent.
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
