/*
 * Polls the gateway for reply messages and records each one through the inherited writerReply.
 * recv sends a GET with the account and MD5-hashed password to the configured reply URL, logs it
 * with the password masked, and passes the body to processResponse. processResponse accepts a body
 * whose revStat is r:000 and writes one reply for each resDetail row.
 */
package cn.com.talrolor.sms.channel.http.template.feiyu;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends AbstractBaseReceive {
    private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
    /**
     * Formats the reply time written for each row; FastDateFormat is thread-safe, so one shared
     * instance is enough.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    @Override
    public String recv() {
        // This method returns "1" on every path; replies are recorded only through writerReply,
        // not through this value.
        String url = param.getString("replyurl");
        String result = "1";
        long begin = System.currentTimeMillis();
        Map<String, String> param_map = createRequestmap();
        try {
            if (null != param_map) {
                String resp = HttpClientUtil.get(url, param_map, "utf-8");
                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + maskPassword(param_map) + ",resp:" + resp + " (" + duration + "ms)");
                result = processResponse(resp);
            }
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - begin;
            log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + maskPassword(param_map) + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
        }
        return result;
    }

    /**
     * 日志输出用的参数副本，隐藏密码
     */
    private static Map<String, String> maskPassword(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        // Working on a copy keeps the map that was sent unchanged while the password is hidden in
        // the log.
        Map<String, String> masked = new HashMap<String, String>(map);
        if (masked.containsKey("password")) {
            masked.put("password", "******");
        }
        return masked;
    }

    /**
     * 获取公用的请求map参数
     *
     * @return
     */
    public Map<String, String> createRequestmap() {
        // account is put before hashing, so if hashing throws the map holds only account and recv
        // still sends it.
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String account = param.getString("account");
            String password = param.getString("password");

            param_map.put("account", account);
            param_map.put("password", MD5Util.getMD5(password));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return param_map;
    }

    /**
     * 返回流水结果处理
     *
     * @param resp
     * @return
     */
    public String processResponse(String resp) {
        String result = "1";
        try {
            if (null != resp && !"".equals(resp)) {
                JSONObject resJson = JSONObject.parseObject(resp);

                // Replies are keyed on revStat, unlike the subStat field used for reports. A
                // missing key or any value other than r:000 writes nothing.
                if (resJson.containsKey("revStat")) {
                	String revStatus = resJson.getString("revStat");
                    if ("r:000".equals(revStatus)) {
                        JSONArray resDetail = resJson.getJSONArray("resDetail");
                        if (null != resDetail) {
                            for (int i = 0; i < resDetail.size(); i++) {
                                JSONObject row = resDetail.getJSONObject(i);
                                String content = row.getString("content");
                                String mdn = row.getString("phoneNumber");
                                String rev_time = row.getString("revTime");
                                // The reply time is the moment this row is processed, in
                                // yyyyMMddHHmmss form.
                                String reply_time = fdt.format(new Date());

                                String prefix = param.getString("prefix");
                                // Every reply in a poll is recorded with the configured prefix
                                // itself as callMdn.
                                String callMdn = prefix;

                                writerReply(mdn, content, callMdn, reply_time, true);
                            }
                        }
                    }
                }

            } else {
                log.info("no replys");
            }

        } catch (Exception e) {
            // An exception on one row stops the rest of the response; replies already written
            // remain.
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

}
