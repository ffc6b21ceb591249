/*
 * Connection for an HTTP SMS gateway, reading its settings from the inherited param object.
 * sendSms chooses a batch endpoint or a per-recipient endpoint depending on whether the request
 * carries vars, then applies speed control and passes the URL to the inherited five-argument
 * sendSms. createRequestmap builds the form fields: either one phone list with a template id, or a
 * JSON "sms" array with a filled template per phone, plus an MD5 sign. processResponse parses the
 * JSON reply and records submit results through writerSubmit, for each phone or for the whole
 * request.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    @Override
    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        // With no vars, one message goes to all numbers through /sms/batch/v1; otherwise
        // /sms/distinct/v1 is used. This matches the two branches in createRequestmap.
        if (sendRequest.getVars() == null || "".equals(sendRequest.getVars())) {
            send_url = send_url + "/sms/batch/v1";
        } else {
            send_url = send_url + "/sms/distinct/v1";
        }
        Integer speed = param.getInteger("speed");
        // A positive speed setting goes to controlSpeed; a missing, zero or negative value falls
        // through to getSpeed.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        return sendSms(send_url, sendRequest, "UTF-8", true, false);
    }

    /*构造短信请求参数*/
    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        log.info("sendRequest:" + sendRequest);
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String msg_content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String channelTemplateId = sendRequest.getChannelTemplateId();

            String appkey = param.getString("appkey");
            String appsecret = param.getString("appsecret");
            String appcode = param.getString("appcode");
            Long timestamp = System.currentTimeMillis();
            // sign is the MD5 of appkey, appsecret and the millisecond timestamp joined together;
            // the same timestamp is sent below so the two values stay consistent.
            String sign = MD5Util.getMD5(appkey + appsecret + timestamp);
            // Removes one trailing comma: "a,b," becomes "a,b", and "a,," becomes "a,".
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String prefix = param.getString("prefix");
            // Only the prefix's length is used: with a prefix of length 4 and callMdn "106912",
            // srcId becomes "12". If callMdn is not longer than the prefix, srcId stays "".
            if (prefix != null && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }
            // The i-th vars entry is paired with the i-th phone. If vars has more entries than
            // there are phones, list.get throws, and the map is returned without appkey, sign or
            // timestamp.
            List<String> list = Arrays.asList(mdn.split(","));
            log.info(sendRequest.getVars());
            if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
                StringBuffer sb = new StringBuffer();
                JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
                JSONArray sms = new JSONArray();
                for (int i = 0; i < vars.size(); i++) {
                    JSONObject var = vars.getJSONObject(i);
                    JSONObject json = new JSONObject();
                    String phone = list.get(i);
                    json.put("phone", phone);
                    json.put("extend", srcId);
                    String msg = channelTemplateId;
                    // Builds the template id followed by ",pN=value" for keys v1 to vN, where N is
                    // the object's size; template "T1" with {"v1":"abc","v2":"5"} gives
                    // "T1,p1=abc,p2=5". A missing vN key adds the text "null".
                    for (int j = 0; j < var.size(); j++) {
                        int index = j + 1;
                        String key = "v" + index;
                        msg += ",p" + index + "=" + var.get(key);
                    }
                    json.put("msg", msg);
                    sms.add(json);
                }
                // The whole per-phone array is sent as JSON text in a single "sms" field.
                param_map.put("sms", sms.toJSONString());
            } else {
                // The batch form sends the comma-separated phone list and the bare template id as
                // msg.
                param_map.put("phone", mdn);
                param_map.put("extend", srcId);
                param_map.put("msg", channelTemplateId);
            }
            param_map.put("appkey", appkey);
            param_map.put("appcode", appcode);
            param_map.put("sign", sign);
            param_map.put("timestamp", timestamp + "");
        } catch (Exception e) {
            // Any exception is logged and the map is returned as built so far.
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    /*返回*/
    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // These defaults stand when resp is null or the reply cannot be parsed; a null resp
        // returns "1" without calling writerSubmit.
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                String code = res.getString("code");
                // A top-level code of "00000" means the result field lists an outcome for each
                // phone: phone, status, desc and uid.
                if ("00000".equals(code)) {
                    String response = res.getString("result");
                    if (response != null && !"".equals(response)) {
                        JSONArray resArray = JSONArray.parseArray(response);
                        for (int i = 0; i < resArray.size(); i++) {
                            JSONObject re = (JSONObject) resArray.get(i);
                            String phone = re.getString("phone");
                            desc = re.getString("desc");
                            if ("00000".equals(re.getString("status"))) {
                                // result becomes "0" once any phone succeeds and stays "0" even if
                                // later phones fail; statuses ["00000", "10001"] still return "0".
                                // smsId ends as the uid of the last success.
                                result = "0";
                                smsId = re.getString("uid");
                                writerSubmit(sendRequest, result, desc, smsId, false, phone);
                            } else {
                                // A failed phone is recorded with "1" and smsId "0", using that
                                // element's own desc.
                                writerSubmit(sendRequest, "1", desc, "0", false, phone);
                            }
                        }
                    }
                } else {
                    // A rejected request is recorded once for the whole request, with the
                    // gateway's desc and no phone.
                    desc = res.getString("desc");
                    writerSubmit(sendRequest, result, desc, smsId, false);
                }
            }
        } catch (Exception e) {
            // Records a whole-request submit with whatever result, desc and smsId hold at this
            // point, so an exception after some per-phone writes adds one more record.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }
}
