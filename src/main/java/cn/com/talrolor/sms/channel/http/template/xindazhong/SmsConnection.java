/*
 * Adapts the generic HTTP SMS connection to one gateway's form protocol. sendSms reads the send
 * URL and optional speed from the inherited param configuration and passes them to the base class.
 * createRequestmap builds the signed form fields for one request, wrapping the whole message text
 * as JSON under the key v0. processResponse reads the gateway's JSON reply and records the submit
 * outcome.
 */
package cn.com.talrolor.sms.channel.http.template.xindazhong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    /**
     * Gives the yyyyMMddHHmmss form of the timestamp field, for example 20240101093005 for
     * 09:30:05 on 1 January 2024.
     */
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * One instance per connection object, so its rate state is shared by every sendSms call made
     * through this connection.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();


    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        Integer speed = param.getInteger("speed");
        // A positive configured speed goes to controlSpeed; a missing, zero or negative speed
        // falls back to getSpeed.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }

        return super.sendSms(send_url, sendRequest, "utf-8");
    }


    /**
     * Any exception is logged and the map is returned as it stands. A failure before the first
     * put, such as a null callMdn while a prefix is configured, yields an empty map.
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String callMdn = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");
            if (null != prefix && !"".equals(prefix)) {
                // The first prefix-length characters are cut off without checking that they equal
                // the prefix: prefix "1069" and callMdn "106912" give ext "12". When the caller
                // number is not longer than the prefix, ext stays empty.
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }
            TemplateStringUtil t = new TemplateStringUtil();
            // The template is one placeholder, so getVarAndVal returns {v0=<whole content>}, and
            // params becomes {"v0":"..."}. Empty content gives "{}".
            String temp = "${content}";
            Map<String, String> su = t.getVarAndVal(sendRequest.getContent(), temp);

            // Only one trailing comma is removed: "a,b," becomes "a,b".
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            param_map.put("spId", sendRequest.getSpId());
            param_map.put("token", SiginUtil.getToken(sendRequest.getSpId() + "", param.getString("key"), param.getString("tokenurl")));
            param_map.put("msgId", sendRequest.getMsgId());
            param_map.put("ext", srcId);
            param_map.put("phones", mdn);
            param_map.put("params", JSONObject.toJSONString(su));
            param_map.put("timestamp", fast.getInstance("yyyyMMddHHmmss").format(new Date()));
            // Put last so that the map handed to getSign already holds every other field.
            param_map.put("sign", SiginUtil.getSign(param_map, param.getString("key")));
        } catch (Exception e) {
            log.error("fail_" + e.getMessage(), e);
        }
        return param_map;
    }


    /**
     * Returns "0" when the reply's code is "0", otherwise "1". An empty or null reply returns "1"
     * and writes no submit record. A reply that is not JSON throws to the caller, because nothing
     * here catches it.
     */
    public String processResponse(SendRequest sendRequest, String info) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        if (info != null && info.length() > 0) {
            JSONObject res = JSONObject.parseObject(info);

            if (null != res.getString("code") && res.getString("code").equals("0")) {
                result = "0";
                // On success the gateway's data field is stored as the message id. On failure the
                // id stays "0".
                smsId = res.getString("data");
            } else {
                result = "1";
            }
            desc = res.getString("msg");
            writerSubmit(sendRequest, result, desc, smsId, false);
        }
        return result;
    }


}
