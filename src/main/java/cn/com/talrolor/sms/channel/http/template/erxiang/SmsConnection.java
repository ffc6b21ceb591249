/*
 * Sends an SMS through an HTTP GET and records a submit result for each number.
 * sendSms(SendRequest) applies the speed limit, then calls the overridden three-argument sendSms.
 * That method builds the query map with createRequestmap, does the GET through HttpClientUtil, and
 * passes the reply plus the generated "id" to the three-argument processResponse. Every
 * writerSubmit call there uses that id as the submit id; the report handler in this package also
 * reads its message id from an "id" field.
 */
package cn.com.talrolor.sms.channel.http.template.erxiang;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.jiuwuyunxin.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * FastDateFormat instances can be shared across threads, so one static formatter produces the
     * 14-character seed for all sends.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public String sendSms(SendRequest sendRequest) {
        log.info("erxiang send start");

        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        String send_url = param.getString("sendurl");
        // Forces utf-8 and routes to the override below rather than the inherited send path.
        return sendSms(send_url, sendRequest, "utf-8");
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        log.info("erxiang SendRequest:" + sendRequest.toString() + " content:" + sendRequest.getContent());
        HashMap<String, String> param_map = new HashMap<String, String>();
        try {
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");
            String subcode = "";
            if (prefix != null && !"".equals(prefix)) {
                // Strips as many leading characters as the prefix has, e.g. prefix "10690" and
                // callMdn "1069012" give "12". A callMdn no longer than the prefix leaves subcode
                // empty.
                if (callMdn.length() > prefix.length()) {
                    subcode = callMdn.substring(prefix.length());
                }
            }
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String name = param.getString("uname");
            String password = param.getString("password");
            param_map.put("name", name);
            // key：MD5(MD5(密码) + seed)，seed 为 yyyyMMddHHmmss 格式的时间
            String send = fdt.format(new Date());
            String key = MD5Util.getMD5(MD5Util.getMD5(password) + send);
            param_map.put("key", key);
            param_map.put("seed", send);
            param_map.put("dest", mdn);
            // Every 【...】 block is removed from the body, e.g. "【Shop】code 1234" is sent as "code
            // 1234". The inner text of the first block goes into "sign".
            param_map.put("content", content.replaceAll("(【.*?】)", ""));
            UUID uuid = UUID.randomUUID();
            // A random 32-character hex id without dashes marks this submission. sendSms reads it
            // back from the map to tag the submit records.
            String id = uuid.toString().replaceAll("-", "");
            param_map.put("id", id);
            String sign = getSign(content);
            param_map.put("sign", sign);
            log.info("erxiang param_map:" + param_map);
        } catch (Exception e) {
            log.error("erxiang fail" + e.getMessage(), e);
        }
        return param_map;
    }

    /**
     * Returns the text inside the first 【...】 pair without the brackets; "【Shop】hi【X】" gives
     * "Shop". The lazy group stops at the first closing bracket, and content with no pair gives
     * "".
     */
    public String getSign(String content) {
        // 提取签名
        String sign = "";
        Pattern pattern = Pattern.compile("【(.*?)】");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            sign = matcher.group(1);
        }
        return sign;
    }

    /**
     * Parses a reply such as "success[111:0,222:5]" into number-to-code pairs and writes a record
     * with id "0" only for numbers whose code is 0; here 111 gets one and 222 none. A reply
     * containing "error" is recorded as a failure, with the text after the first colon as desc.
     */
    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        Map<String, Integer> map = new HashMap<String, Integer>();
        log.info("erxiang send http result:" + resp);
        try {
            if (resp.contains("success") && resp.startsWith("success")) {

                // Takes the text between the first "[" and the first "]". A reply without them
                // throws here, and the catch block handles it.
                String jsonStr = resp.substring(resp.indexOf("[") + 1, resp.indexOf("]"));
                // 拆分每个键值对
                String[] pairs = jsonStr.split(",");
                for (String pair : pairs) {
                    // 拆分键和值
                    String[] keyValue = pair.split(":");
                    String key = keyValue[0].trim();
                    Integer value = Integer.parseInt(keyValue[1].trim()); // 转换为数字
                    // 将键值对放入Map
                    map.put(key, value);
                }
                // 遍历Map
                for (Map.Entry<String, Integer> entry : map.entrySet()) {
                    String phone = entry.getKey();
                    Integer res = entry.getValue(); // 消息状态

                    if (res.equals(0)) {
                        result = "0";
                        desc = String.valueOf(res);
                        log.info("erxiang writerSubmit：result=" + result + " desc=" + desc + " smsId=" + smsId);
                        writerSubmit(sendRequest, result, desc, smsId, true);
                    }
                }

            } else if (resp.contains("error")) {
                result = "1";
                //设置错误码和desc
                desc = String.valueOf(resp.substring(resp.indexOf(":") + 1));
                log.info("erxiang writerSubmit：result=" + result + " desc=" + desc + " smsId=" + smsId);
                writerSubmit(sendRequest, result, desc, smsId, true);
            }
        } catch (Exception e) {
            // The catch path writes one record with the current result and desc, which stay "1"
            // and "conn:fail" unless a success was already recorded.
            writerSubmit(sendRequest, result, desc, smsId, true);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;

    }

    /**
     * Uses the same parsing as the two-argument form, but every listed number gets its own record
     * through the six-argument writerSubmit. Each record is "0" for code 0 and "1" otherwise, with
     * the code as desc and the request id as smsId. The return value is the result of whichever
     * entry HashMap iteration visits last.
     */
    public String processResponse(SendRequest sendRequest, String resp, String id) {
        String result = "1";
        String smsId = id;
        String desc = "conn:fail";
        Map<String, Integer> map = new HashMap<String, Integer>();
        log.info("erxiang send http result:" + resp);
        try {
            if (resp.contains("success") && resp.startsWith("success") == true) {

                String jsonStr = resp.substring(resp.indexOf("[") + 1, resp.indexOf("]"));
                // 拆分每个键值对
                String[] pairs = jsonStr.split(",");
                for (String pair : pairs) {
                    // 拆分键和值
                    String[] keyValue = pair.split(":");
                    //phonenum:code
                    String key = keyValue[0].trim();
                    Integer value = Integer.parseInt(keyValue[1].trim()); // 转换为数字
                    // 将键值对放入Map
                    map.put(key, value);
                }
                // 遍历Map
                for (Map.Entry<String, Integer> entry : map.entrySet()) {
                    String phone = entry.getKey();
                    Integer res = entry.getValue(); // 消息状态
                    desc = String.valueOf(res);
                    if (res.equals(0)) {
                        result = "0";
                        log.info("erxiang writerSubmit：result=" + result + " desc=" + desc + " smsId=" + smsId);
                        writerSubmit(sendRequest, result, desc, smsId, true, phone);
                        //记录成功提交状态
                    } else {
                        result = "1";
                        log.info("erxiang writerSubmit：result=" + result + " desc=" + desc + " smsId=" + smsId);
                        writerSubmit(sendRequest, result, desc, smsId, true, phone);
                    }
                }

            } else if (resp.contains("error")) {
                result = "1";
                //设置错误码和desc
                desc = String.valueOf(resp.substring(resp.indexOf(":") + 1));
                log.info("erxiang writerSubmit：result=" + result + " desc=" + desc + " smsId=" + smsId);
                // Error replies and the catch path use the five-argument writerSubmit, so they
                // give one record for the whole request, not one per number.
                writerSubmit(sendRequest, result, desc, smsId, true);
            }//else 超时
        } catch (Exception e) {
            writerSubmit(sendRequest, result, desc, smsId, true);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;

    }

    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        Map<String, String> param_map = createRequestmap(sendRequest);
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
            // This default reply is kept when the GET throws. It holds neither "success" nor
            // "error", so processResponse writes nothing and returns "1".
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            try {
                resp = HttpClientUtil.get(send_url, param_map, "utf-8");
                log.info(channelId + "," + Thread.currentThread().getName() + ":sendurl:" + send_url + ",param_map:" + param_map + ",resp:" + resp);
            } catch (Exception ex) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:" + param_map + ",resp:" + ex.getMessage() + " (" + duration + "ms)", ex);
            }
            try {
                // The id generated in createRequestmap is read back, so the submit records carry
                // the same id that was sent in the request.
                String id = param_map.get("id");
                result = processResponse(sendRequest, resp, id);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
        }
        return result;

    }
}
