/*
 * Submits SMS batches to an HTTP gateway for one channel and records each submission outcome. The
 * one-argument sendSms reads sendurl and speed from the shared param config, throttles, appends
 * the batch path and hands off to the three-argument sendSms. That method builds the JSON body
 * with createRequestJson, posts it and passes the reply to processResponse. processResponse turns
 * the gateway's numeric result into a submit record through writerSubmit and returns "0" when the
 * batch is accepted or "1" otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.mengwangSms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    /**
     * fast2 supplies the ten-digit MMddHHmmss timestamp that is both sent and folded into the
     * password digest; FastDateFormat instances can be shared between threads, so static fields
     * work here.
     */
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("MMddHHmmss");
    private static String parsePattern = "([^=&]+)=([^&]*)";
    private static Pattern pattern = Pattern.compile(parsePattern);
    SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Created on the first send and then kept for the life of this connection.
     */
    private TemplateReadThread templateReadThread = null;

    public String sendSms(SendRequest sendRequest) {

        String send_url = param.getString("sendurl");
        Integer speed = param.getInteger("speed");
        // Only the first call builds the thread; later calls reuse it.
        if (templateReadThread == null) {
            templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
        }
        // A positive speed throttles sends to that rate; a null, zero or negative speed falls back
        // to speedUtil.getSpeed(param).
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        // The configured sendurl is treated as a base address, so the batch endpoint path is
        // appended on every call.
        send_url = send_url + "/sms/v2/std/send_batch";
        String result = sendSms(send_url, sendRequest, "utf-8");
        return result;
    }

    public JSONObject createRequestJson(SendRequest sendRequest) {
        JSONObject param_json = new JSONObject();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String channelTemplateId = sendRequest.getChannelTemplateId();
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }
            // Removes one trailing comma from the comma-separated number list, e.g.
            // "13800000001,13800000002," becomes "13800000001,13800000002"; a null mdn throws
            // here, and the catch returns the JSON still empty.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String userid = param.getString("userid");
            String pwd = param.getString("pwd");
            // The same timestamp t is hashed and sent, so the gateway can recompute the digest;
            // e.g. 14:25:30 on 15 March gives t "0315142530". The digest input is userid, a fixed
            // zero literal, pwd and t, concatenated in that order, and only the digest goes out as
            // pwd.
            String t = SmsConnection.fast2.format(new Date());
            String md5 = MD5Util.getMD5(userid + "00000000" + pwd + t);

            param_json.put("userid", userid);
            param_json.put("pwd", md5);
            param_json.put("mobile", mdn);
            // Content is percent-encoded as UTF-8 before it goes into the JSON, so a space becomes
            // "+" and non-ASCII text becomes %XX sequences.
            param_json.put("content", URLEncoder.encode(content, "UTF-8"));
            param_json.put("timestamp", t);

        } catch (Exception e) {
            // Failures are only logged; the caller gets whatever fields were put before the
            // exception, never null.
            log.error(" fail_" + e.getMessage(), e);
        }
        return param_json;
    }

    /**
     * Not used by this JSON-based sender; it always returns null.
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    public String processResponse(SendRequest sendRequest, String resp) {
        // The defaults describe a failed connection (result "1", msgid "0", desc
        // "connection:fail") and are kept when resp is null or empty.
        String result = "1";
        String smsId = "0";
        String desc = "connection:fail";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject res = JSONObject.parseObject(resp);
                // A reply without "result" makes getInteger return null, and the unboxing throws
                // into the catch, which records the defaults.
                int status = res.getInteger("result");
                if (status == 0) {
                    result = "0";
                    smsId = res.getString("msgid");
                    desc = "提交成功";
                } else {

                    // On rejection the gateway's numeric result code itself becomes the
                    // description, e.g. 99 becomes "99".
                    desc = status + "";
                }

            }
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            // Records the submit even when parsing fails, using the values set before the
            // exception.
            this.writerSubmit(sendRequest, result, desc, smsId, false);
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        // The body is built before the mdn check; a null or empty mdn skips the post and
        // processResponse, so no submit record is written and "1" is returned.
        JSONObject param_json = createRequestJson(sendRequest);
        if (!"".equals(mdn) && mdn != null) {
            if (param_json != null) {
                // Preset reply used when the post throws: its result 99 is non-zero, so
                // processResponse still records a failure with desc "99".
                String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
                try {
                    resp = HttpClientUtil.post(send_url, param_json, charset);
                    // The duration also covers building the body, because begin is taken before
                    // createRequestJson.
                    long duration = System.currentTimeMillis() - begin;
                    log.info(channelId + "," + Thread.currentThread().getName() + ":" + "sendurl:" + send_url + ",param:" + param_json + ",resp:" + resp + " (" + duration + "ms)");
                } catch (Exception e) {
                    long duration = System.currentTimeMillis() - begin;
                    log.error(channelId + "," + Thread.currentThread().getName() + "," + "sendurl:" + send_url + ":param_json:" + param_json + ",error:" + e.getMessage() + " (" + duration + "ms)", e);
                }
                try {
                    result = processResponse(sendRequest, resp);
                } catch (Exception e) {
                    log.error(channelId + "," + Thread.currentThread().getName() + "," + "sendRequest:" + sendRequest + ":resp:" + resp + ",processResponse error:" + e.getMessage(), e);
                }
            }
        }
        return result;
    }

}
