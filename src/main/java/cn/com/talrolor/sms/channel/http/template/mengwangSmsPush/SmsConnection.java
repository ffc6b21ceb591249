/*
 * Submits SMS batches for one channel over HTTP, following the same flow as the other sender.
 * sendSms(SendRequest) throttles and builds the batch URL, and sendSms(url, request, charset)
 * builds the JSON with createRequestJson, posts it and hands the reply to processResponse.
 * processResponse writes the submit record and returns "0" for accepted or "1" otherwise. The
 * request body adds optional svrtype and exno fields and sends the digest in lower case, and the
 * failure description passes through URL decoding.
 */
package cn.com.talrolor.sms.channel.http.template.mengwangSmsPush;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;

import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Ten-digit MMddHHmmss timestamp that is both sent and hashed; FastDateFormat can be shared
     * between threads, so a static instance works.
     */
    public static FastDateFormat fast2 = FastDateFormat.getInstance("MMddHHmmss");
    private static String parsePattern = "([^=&]+)=([^&]*)";
    private static Pattern pattern = Pattern.compile(parsePattern);
    SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Built on the first send and reused afterwards.
     */
    private TemplateReadThread templateReadThread = null;


    public String sendSms(SendRequest sendRequest) {

        String send_url = param.getString("sendurl");
        Integer speed = param.getInteger("speed");
        if (templateReadThread == null) {
            templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
        }
        // A positive speed throttles sends to that rate; null, zero or negative defers to
        // speedUtil.getSpeed(param).
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        // Batch endpoint path appended to the configured base URL on every call.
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
            // Drops one trailing comma from the number list, e.g. "13800000001,13800000002,"
            // becomes "13800000001,13800000002"; a null mdn throws here, and the catch returns the
            // JSON empty.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String userid = param.getString("userid");
            String pwd = param.getString("pwd");
            String svrtype = param.getString("svrtype");
            String exno = param.getString("exno");
            String t = SmsConnection.fast2.format(new Date());
            // The hex digest is lower-cased before sending, whatever case MD5Util returns; the
            // input is userid, a fixed zero literal, pwd and t in that order, with t like
            // "0315142530".
            String md5 = MD5Util.getMD5(userid + "00000000" + pwd + t).toLowerCase();

            param_json.put("userid", userid);
            param_json.put("pwd", md5);
            param_json.put("mobile", mdn);
            // Content is percent-encoded as UTF-8, so a space becomes "+" and non-ASCII text
            // becomes %XX sequences.
            param_json.put("content", URLEncoder.encode(content, "UTF-8"));
            param_json.put("timestamp", t);
            // svrtype and exno are optional config values; when they are null, empty or
            // whitespace, they are left out of the body entirely rather than sent empty.
            if (!StringUtils.isBlank(svrtype)) {
                param_json.put("svrtype", svrtype);
            }
            if (!StringUtils.isBlank(exno)) {
                param_json.put("exno", exno);
            }

        } catch (Exception e) {
            // Errors are only logged, and the partly filled JSON is returned, never null.
            log.error(" fail_" + e.getMessage(), e);
        }
        return param_json;
    }

    /**
     * Not used by this JSON sender; it always returns null.
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        // Failed-connection defaults, kept when resp is null or empty.
        String desc = "connection:fail";
        try {
            if (resp != null && !"".equals(resp)) {
                JSONObject res = JSONObject.parseObject(resp);
                // A reply without "result" makes the unboxing throw into the catch, which records
                // the defaults.
                int status = res.getInteger("result");
                if (status == 0) {
                    result = "0";
                    smsId = res.getString("msgid");
                    desc = "提交成功";
                } else {
                    // The numeric code is turned into a string and URL-decoded; a plain number
                    // contains no escapes, so e.g. 99 yields "99".
                    desc = URLDecoder.decode(status + "", StandardCharsets.UTF_8.name());
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            // Records the submit even when parsing fails, with the values set before the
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
        // The body is built before the mdn check; a null or empty mdn skips the post, writes no
        // submit record and returns "1".
        JSONObject param_json = createRequestJson(sendRequest);
        if (!"".equals(mdn) && mdn != null) {
            if (param_json != null) {
                // Preset reply for when the post throws; its non-zero result 99 makes
                // processResponse record a failure with desc "99".
                String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
                try {
                    resp = HttpClientUtil.post(send_url, param_json, charset);
                    // The duration includes building the body, because begin is taken before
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
