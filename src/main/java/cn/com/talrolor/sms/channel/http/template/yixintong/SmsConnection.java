/*
 * Submits SMS over HTTP as a form post and turns the key=value&key=value reply into a submit
 * record. sendSms(SendRequest) applies rate control, takes a serial number from
 * SequeuesHandler.nextId2() and passes it to the four-argument sendSms. That method builds the
 * form with createRequestmap, posts it in GBK and hands the reply to processResponse, which writes
 * the submit record. The serial number goes out as SerialNumber and becomes the stored message id
 * when the reply reports success. Credentials, prefix and URL come from the inherited param
 * configuration.
 */
package cn.com.talrolor.sms.channel.http.template.yixintong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD3.SequeuesHandler;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

    // 速率控制类
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    // 解析 key=value&key=value 格式的响应
    private static String parsePattern = "([^=&]+)=([^&]*)";

    /**
     * Group 1 is a key up to "=" or "&" and group 2 is its value up to the next "&", so
     * "result=0&description=ok" yields the pairs (result, 0) and (description, ok).
     */
    private static Pattern pattern = Pattern.compile(parsePattern);

    /**
     * 发送短信
     * 
     * @param sendRequest
     * @return
     */
    @Override
    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");

        /** speedUtil处理提交速率 **/
        Integer speed = param.getInteger("speed");
        // A configured positive speed goes to controlSpeed; a missing, zero or negative speed
        // takes the getSpeed path instead.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        // The serial number made here is sent in the request and is reused by processResponse as
        // the message id on success.
        return sendSms(send_url, sendRequest, "gbk", SequeuesHandler.nextId2());
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest, String SerialNumber) {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            // 获取 跳弹尾号
            String callMdn = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");
            // The sender extension is callMdn with the first prefix.length() characters cut off,
            // for example prefix "1069" and callMdn "10691234" give "1234"; the leading characters
            // are not checked against the prefix, and with no usable prefix ExtendAccessNum is
            // sent empty.
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }
            // Only one trailing comma is removed: "a,b," becomes "a,b".
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String SpCode = param.getString("SpCode");
            String LoginName = param.getString("LoginName");
            String Password = param.getString("Password");
            param_map.put("SpCode", SpCode);
            param_map.put("LoginName", LoginName);
            param_map.put("Password", Password);
            param_map.put("MessageContent", content);
            param_map.put("UserNumber", mdn);
            param_map.put("SerialNumber", SerialNumber);
            param_map.put("f", "1");
            param_map.put("ExtendAccessNum", srcId);

        } catch (Exception e) {
            // On any exception the map is still returned with whatever entries were put before it,
            // and the caller posts it as is.
            log.error(" fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    public String sendSms(String send_url, SendRequest sendRequest, String charset, String SerialNumber) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        // The map is built before the mdn check below, so a null mdn fails inside createRequestmap
        // and is only logged there.
        Map<String, String> param_map = createRequestmap(sendRequest, SerialNumber);

        // A null or empty mdn skips the post and writes no submit record; the caller just gets
        // "1".
        if (!"".equals(mdn) && mdn != null) {
            if (param_map != null) {
                // 日志中不输出密码
                Map<String, String> log_map = new HashMap<String, String>(param_map);
                log_map.put("Password", "******");
                log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + log_map);
                // If the post throws, this placeholder stays as resp; it has no "=" or "&", so
                // processResponse records result "1" with desc "connection:fail".
                String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
                try {

                    resp = HttpClientUtil.post(send_url, param_map, charset);

                    log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
                } catch (Exception e) {
                    long duration = System.currentTimeMillis() - begin;
                    log.error(channelId + "," + Thread.currentThread().getName() + "," + "sendurl:" + send_url + ":param_map:"
                                    + log_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
                }

                try {
                    result = processResponse(sendRequest, resp, SerialNumber);
                } catch (Exception e) {
                    long duration = System.currentTimeMillis() - begin;
                    log.error(channelId + "," + Thread.currentThread().getName() + "," + "sendurl:" + send_url + ":param_map:"
                                    + log_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
                }

                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + log_map + ",resp:" + resp
                                + " (" + duration + "ms)");

            }

        }
        return result;

    }

    /**
     * The reply is only parsed when it holds both "=" and "&", so a single pair such as "result=0"
     * is treated as a failed connection. Keys are upper-cased before lookup, so "result" and
     * "RESULT" both match. On RESULT "0" the serial number becomes smsId; otherwise result takes
     * the RESULT value itself, for example "3", and desc takes DESCRIPTION. When RESULT is absent
     * the result is null.
     */
    public String processResponse(SendRequest sendRequest, String resp, String SerialNumber) {
        String result = "1";
        String smsId = "0";

        String desc = "connection:fail";
        try {

            if (resp != null && !"".equals(resp)) {
                if (resp.contains("=") && resp.contains("&")) {
                    Properties map = new Properties();

                    Matcher m = pattern.matcher(resp);
                    while (m.find()) {
                        String key = m.group(1).trim();
                        String value = m.group(2).trim();
                        map.put(key.toUpperCase(), value);
                    }

                    if (map != null && map.size() > 0) {
                        result = (String) map.get("RESULT");
                        if ("0".equals(result)) {
                            result = "0";
                            smsId = SerialNumber;
                        } else {
                            desc = (String) map.get("DESCRIPTION");

                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        } finally {
            // Runs in finally, so a submit record is written even when parsing throws.
            writerSubmit(sendRequest, result, desc, smsId, false);
        }
        return result;
    }

    /**
     * The request flow here goes through the overloads that carry the serial number; these
     * base-class forms return null.
     */
    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        return null;
    }

    public static void main(String[] args) throws UnsupportedEncodingException {

        System.out.println(URLDecoder.decode("", "UTF-8"));

    }

}
