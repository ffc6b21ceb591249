/*
 * Sends SMS through an HTTP JSON gateway and records each submit result. sendSms(SendRequest)
 * applies speed control, creates the channel's template reader on first use, and passes the
 * configured "sendurl" to the three-argument sendSms. That method builds the body with
 * createRequestJson, posts it, and hands the reply to processResponse. createRequestJson resolves
 * a template id, either by exact match in containTemplate or by pattern match with variable
 * extraction, then hashes every recipient with MD5 and signs the sorted payload. On acceptance
 * processResponse stores the returned trans_sn against the recipient string in Redis for three
 * days, so SmsRPTService can recover the number when the report arrives.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinHeTao;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD3.SequeuesHandler;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");


    /**
     * Template reader used by containTemplate and the pattern matcher. It is null until the first
     * sendSms(SendRequest) builds it from that request's channel id, and it is then kept for all
     * later calls.
     */
    private TemplateReadThread templateReadThread = null;

    SpeedControlUtil speedUtil = new SpeedControlUtil();

    public SmsConnection() {

    }

    public String sendSms(SendRequest sendRequest) {

        Integer speed = param.getInteger("speed");
        // A positive "speed" setting goes to controlSpeed; a missing, zero or negative value falls
        // back to getSpeed, and both receive the full channel parameters.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }

        // This must happen before createRequestJson runs, because containTemplate reads the reader
        // without a null check.
        if (templateReadThread == null) {
            templateReadThread = new TemplateReadThread(
                    sendRequest.getChannelId());
        }

        String send_url = param.getString("sendurl");

        return sendSms(send_url, sendRequest, "UTF-8");
    }


    /**
     * Returns null; this connection builds its request body with createRequestJson instead.
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    /**
     * Builds the outer object from the merchant number, an uppercase MD5 signature and the payload
     * serialized as a JSON string. Any exception is logged and the object built so far is
     * returned, so the caller never receives null.
     */
    public JSONObject createRequestJson(SendRequest sendRequest) {

        JSONObject param_map = new JSONObject();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();

            String merchant_sn = param.getString("merchant_sn");

            // 6.签名
            String key = param.getString("key");

            Long tmp = System.currentTimeMillis();

            String sms_type = param.getString("sms_type");
            // Drops one trailing comma, so "A,B," becomes "A,B".
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            // 下发号码（MD5）
            JSONArray mdns = new JSONArray();
            // Each number is sent only as its MD5 hash; for example, "A,B" gives a two-element
            // phone array.
            String[] m = mdn.split(",");
            for (int i = 0; i < m.length; i++) {
                mdns.add(MD5Util.getMD5(m[i]));
            }

            String prefix = param.getString("prefix");

            if (prefix != null && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }

            // The TreeMap keeps its keys sorted (down_sn, param, phone, sms_type, template_id), so
            // the map given to the signer and the serialized data share one key order.
            TreeMap<String, Object> data = new TreeMap<String, Object>();
            String[] templates = containTemplate(content);
            String templetId = null;
            String vars = "";
            // The exact match is tried first: containTemplate returns the entry whose text equals
            // the content, and element 0 of that entry is the id.
            if (templates != null) {
                templetId = templates[0];
            } else {
                // Otherwise the pattern matcher is tried. Element 2 of its result is the template
                // text used to pull the variable values out of the content.
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(
                        templateReadThread);
                templates = templateStringUtilV2.matcheTemplate(content);
                if (templates != null) {

                    templetId = templates[0];
                    String template_str = templates[2];
                    ArrayList<String> values = templateStringUtilV2
                            .getVarAndVal(content, template_str);
                    // Joins the values with "&&&", so ["x","y","z"] gives "x&&&y&&&z"; with no
                    // values, vars stays empty.
                    for (int i = 0; i < values.size(); i++) {
                        if (i == 0) {
                            vars = values.get(i);
                        } else {
                            vars += "&&&" + values.get(i);
                        }
                    }
                }
            }

            param_map.put("merchant_sn", merchant_sn);
            data.put("phone", mdns);
            // nextId is called only once, so the signed map and the sent data carry the same
            // down_sn.
            data.put("down_sn", SequeuesHandler.nextId());
            // This stays null when neither lookup matched.
            data.put("template_id", templetId);

            // Blank vars leave out the param key entirely, which also keeps it out of the
            // signature input.
            if (StringUtils.isNotBlank(vars)) {
                data.put("param", vars);
            }
            data.put("sms_type", sms_type);

            log.info(JSONObject.toJSONString(data));

            // The signature is taken from data before serialization; it is the uppercase MD5 of
            // whatever SignString.getSign returns for the map and key.
            String sign = MD5Util
                    .getMD5(SignString.getSign(data, key)).toUpperCase();
            param_map.put("sign", sign);
            String json = JSONObject.toJSONString(data);
            param_map.put("data", json);

        } catch (Exception e) {
            log.error("fail_" + e.getMessage(), e);
        }

        return param_map;
    }

    /**
     * Starts from failure defaults (result "1", id "0", "conn:fail") and records the submit
     * through writerSubmit, whether parsing succeeds or throws.
     */
    public String processResponse(SendRequest sendRequest, String resp) {

        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            // A null reply skips parsing and is recorded with the defaults.
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                // Only code "0" counts as accepted. Any other code keeps result "1" and records
                // the reply's message as the description.
                if ("0".equals(res.getString("code"))) {
                    JSONObject data = res.getJSONObject("result");
                    result = "0";
                    smsId = data.getString("trans_sn");
                    // Maps "shanxinHeTao_"+trans_sn to the recipient string for SmsRPTService. The
                    // expiry is 3*24*3600 = 259200 seconds, which is three days.
                    JedisUtil.set("shanxinHeTao_" + smsId, sendRequest.getMdn());
                    JedisUtil.expire("shanxinHeTao_" + smsId, 3 * 24 * 3600);
                } else {
                    desc = res.getString("message");
                }
            }

            writerSubmit(sendRequest, result, desc, smsId, false);

        } catch (Exception e) {
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }

        return result;
    }

    /**
     * 判断是否包含模板
     */
    public String[] containTemplate(String smsContent) {
        // Returns the first loaded entry whose element 1 equals the content exactly. It returns
        // null when the list is null or empty or when nothing matches; a null content matches
        // nothing.
        List<String[]> list = templateReadThread.getTemplate();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    if (smsContent == null
                            || !smsContent.equals(template_str)) {
                        continue;
                    }
                    log.info("<" + templates[0] + ">" + "<" + smsContent + ">");
                    return templates;
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("audit template:" + e);
                }
            }

            return null;
        } else {
            return null;
        }
    }

    // 发送短信
    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {

        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        // The body is built before the recipient check, so a null number still goes through
        // createRequestJson, where the failure is caught and logged.
        JSONObject param_map = createRequestJson(sendRequest);

        // A null or empty recipient returns "1" without posting and without calling writerSubmit.
        if ("".equals(mdn) || mdn == null || param_map == null) {
            return result;
        } else {
            // This text remains the reply if the post throws. It has no "code" of "0", so
            // processResponse records a failure with result "1".
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            try {

                resp = HttpClientUtil.post(send_url, param_map, charset);

                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName()
                        + ":param:" + param_map + ",resp:" + resp + " (" + duration
                        + "ms)");

            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName()
                        + ":param:" + param_map + ",resp:" + e.getMessage() + " ("
                        + duration + "ms)", e);
            }
            try {

                // This is the normal return path: "0" when the gateway accepted the message, "1"
                // otherwise.
                return processResponse(sendRequest, resp);

            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(
                        channelId + "," + Thread.currentThread().getName()
                                + ":param:" + param_map + ",processResponse:"
                                + e.getMessage() + " (" + duration + "ms)", e);

            }

        }
        // Reached only when processResponse throws, in which case the send is reported as "1".
        return result;
    }

}
