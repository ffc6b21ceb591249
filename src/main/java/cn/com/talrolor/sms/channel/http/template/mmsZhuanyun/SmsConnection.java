/*
 * Submits template-based messages for one channel over HTTP. sendSms throttles by the configured
 * speed, then passes the /submit.do address to the inherited two-argument sendSms.
 * createRequestmap builds the template id, app credentials and phone list as string fields.
 * processResponse turns the JSON reply into a submit record and returns its result code.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZhuanyun;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast2 = FastDateFormat
            .getInstance("yyyy-MM-dd HH:mm:ss");
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    @Override
    public String sendSms(SendRequest sendRequest) {
        String sendurl = param.getString("sendurl");
        sendurl = sendurl + "/submit.do";
        // A positive speed calls controlSpeed with that rate; a missing or non-positive speed
        // falls back to getSpeed, and both receive the same param.
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        return sendSms(sendurl, sendRequest);
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        log.info("sendRequest:" + sendRequest);
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String mobile = sendRequest.getMdn();
            String templetId = sendRequest.getChannelTemplateId();
            // 平台凭证
            String appId = param.getString("appId");
            // 平台凭证密钥
            String appSecret = param.getString("appSecret");

            // Removes one trailing comma, so 'a,b,' becomes 'a,b'; a null mdn throws here instead.
            if (mobile.endsWith(",")) {
                mobile = mobile.substring(0, mobile.lastIndexOf(","));
            }

            param_map.put("templetId", templetId);
            param_map.put("appId", appId);
            param_map.put("appSecret", appSecret);
            param_map.put("phones", mobile);
        } catch (Exception e) {
            // Any failure, such as a null phone list, is logged, and the map is returned holding
            // whatever fields were set before it.
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // These defaults are what a null reply records: result 1, id 0 and desc conn:fail.
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                // success is compared as text, so a JSON boolean true or the string 'true' both
                // match. On success, message carries the remote id; otherwise it carries the
                // reason.
                if ("true".equals(res.getString("success"))) {
                    result = "0";
                    smsId = res.getString("message");
                } else {
                    desc = res.getString("message");
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            // A reply that is not JSON still records a submit, using the defaults or the values
            // set before the failure.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

}
