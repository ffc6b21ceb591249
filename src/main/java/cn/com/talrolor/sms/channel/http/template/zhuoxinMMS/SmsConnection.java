/*
 * Sends template-based MMS as JSON. sendSms throttles, appends the API path to the configured base
 * URL, and calls sendSmsJSON with GBK. sendSmsJSON builds the body with createRequestJson, posts
 * it through HttpClientUtil, and hands the reply to processResponse. processResponse reads a JSON
 * code and records the outcome through writerSubmit. The secret key is masked in every log line,
 * since only a cloned copy is logged.
 */
package cn.com.talrolor.sms.channel.http.template.zhuoxinMMS;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * Per instance, so throttling state is not shared between instances of this class.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        // The configured sendurl is a base, e.g. "X" becomes "X/videosms/api/Send".
        send_url = send_url + "/videosms/api/Send";
        log.info("sendRequest:" + JSONObject.toJSONString(sendRequest) + ",sendUrl:" + send_url);
        return sendSmsJSON(send_url, sendRequest, "gbk");
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    public JSONObject createRequestJson(SendRequest sendRequest) {
        JSONObject param_map = new JSONObject();
        try {
            String srcId = "";
            // 手机号 多个手机号
            String mdn = sendRequest.getMdn();
            // 签名已在模板中
            String content = sendRequest.getContent();

            String callMdn = sendRequest.getCallMdn();

            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix)) {// 有扩展码配置
                if (callMdn.length() > prefix.length()) {// 有扩展码位数
                    srcId = callMdn.substring(prefix.length());
                }
            }

            // Only one trailing comma is dropped before the numbers are split.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String secretName = param.getString("secretName");
            String secreKey = param.getString("secretKey");

            String[] mobiles = mdn.split(",");

            // 有变量时每个手机号单独传参，否则所有号码共用
            if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {

                // The i-th variable object is paired with the i-th number. More variable objects
                // than numbers throws into the catch, which returns an empty object; sendSmsJSON
                // still posts that object.
                JSONArray vars = JSONArray.parseArray(sendRequest.getVars());

                JSONArray varList = new JSONArray();
                for (int i = 0; i < vars.size(); i++) {
                    JSONObject var = vars.getJSONObject(i);
                    JSONObject json = new JSONObject();
                    json.put("Phone", mobiles[i]);

                    JSONArray mmsVars = new JSONArray();
                    // Only the values are kept, in the parsed object's key iteration order; the
                    // keys themselves are not sent.
                    for (String str : var.keySet()) {
                        mmsVars.add(var.get(str).toString());
                    }
                    json.put("Params", mmsVars);
                    varList.add(json);
                }
                param_map.put("DifferentVar", varList);

            } else {

                JSONObject theSameVar = new JSONObject();
                // Without variables, all numbers go in one comma-joined Phone value and no Params
                // are sent.
                theSameVar.put("Phone", mdn);

                param_map.put("TheSameVar", theSameVar);

            }

            param_map.put("SecretName", secretName);
            param_map.put("SecretKey", secreKey);
            param_map.put("TemplateId", sendRequest.getChannelTemplateId());
            param_map.put("Timing", "");
            param_map.put("CustomId", "");


        } catch (Exception e) {
            log.error(" fail_" + e.getMessage(), e);
        }

        return param_map;
    }

    // 以json方式提交并解析返回结果
    public String sendSmsJSON(String send_url, SendRequest sendRequest, String charset) {

        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        JSONObject param_map = createRequestJson(sendRequest);
        // With an empty or null mdn, nothing is posted and "1" is returned.
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            // 日志中不输出密钥
            JSONObject log_param = (JSONObject) param_map.clone();
            if (log_param.containsKey("SecretKey")) {
                log_param.put("SecretKey", "******");
            }
            // Kept when the post throws. The placeholder has no "code" key, so processResponse
            // fails on it and records its defaults ("1", "0", "conn:fail").
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}"; // 99
            // 超时
            try {
                resp = HttpClientUtil.post(send_url, param_map, charset);
                log.info(channelId + ",url:" + send_url + ",param:" + log_param + ",resp:" + resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:"
                        + log_param + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                // A failure here leaves result at "1"; processResponse has already tried to record
                // the submit itself.
                result = this.processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:"
                        + log_param + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + log_param + ",resp:" + resp
                    + " (" + duration + "ms)");
        }

        return result;
    }

    // 解析返回结果
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {

            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                // A reply without "code" unboxes null and throws. On a nonzero code, the code
                // becomes the result, e.g. code 5 gives result "5", and msg becomes the
                // description.
                int code = res.getInteger("code");
                if (code == 0) {
                    result = "0";
                    smsId = res.getString("data");
                } else {
                    result = code + "";
                    desc = res.getString("msg");
                }

            }
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            // Reached for non-JSON replies or a missing code; records whatever values were set
            // before the failure.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

}
