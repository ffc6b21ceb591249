/*
 * Submits a batch send request as JSON to a video-message task endpoint and records the outcome.
 * sendSms applies rate control from the inherited channel param, adds the task path to the
 * configured base URL and calls sendSmsJson. sendSmsJson builds the body with createRequestJson,
 * posts it and passes the raw response to processResponse. processResponse writes a submit record
 * through writerSubmit and returns "0" on success or "1" otherwise. The inherited param and
 * channelId are shared by every method.
 */
package cn.com.talrolor.sms.channel.http.template.mmsDongXin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    /**
     * Gives a 14-digit timestamp from year to second; createRequestJson sends it as timestamp and
     * hashes it into the password.
     */
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * One rate controller per connection instance, so throttling state is shared by every sendSms
     * call on this object.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        Integer speed=param.getInteger("speed");
        // A positive "speed" param is passed to controlSpeed; a null, zero or negative value falls
        // back to getSpeed, which reads its own setting from param.
        if(speed!=null&&speed>0){
            speedUtil.controlSpeed(speed, param);
        }else{
            speedUtil.getSpeed(param);
        }
        String chatbotURL = param.getString("chatbotURL");
        String send_url = param.getString("sendurl");
        // The path is added directly to the base URL, so a base that ends in "/" produces a double
        // slash.
        send_url += "/smstest/dmas/v1/video-message/north-access/create-task";
        return sendSmsJson(send_url, sendRequest, "UTF-8");
    }
    @Override
    public String sendSmsJson(String sendurl, SendRequest sendRequest, String charect) {

        JSONObject param_json = createRequestJson(sendRequest);
        // If the post throws, resp keeps the value "1" and is still passed to processResponse,
        // which writes a submit record in both its normal and its exception path.
        String result = "1";
        String resp = "1";
        long begin = System.currentTimeMillis();
        try {
            resp = HttpClientUtil.post(sendurl, param_json, "utf-8", false);
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:" + resp
                    + " (" + duration + "ms)");

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - begin;
            log.error(
                    channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:"
                            + e.getMessage()+ " (" + duration + "ms)", e);
        }

        // 解析返回数据并回写提交结果
        result = processResponse(sendRequest, resp);
        return result;
    }

    /**
     * Builds the request body; any exception is caught and logged, and the partly filled map is
     * returned so the post still goes ahead.
     */
    public JSONObject createRequestJson(SendRequest sendRequest) {
        log.info("sendRequest:" + sendRequest);
        JSONObject param_map = new JSONObject();
        try {

            String srcId = "";
            String mdn = sendRequest.getMdn();
            sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String channelTemplateId = sendRequest.getChannelTemplateId();
            // Only one trailing comma is removed, so "a,b," becomes "a,b".
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            // 长号前缀
            String prefix = param.getString("prefix");
            // srcId is callMdn with the prefix's length cut off, e.g. prefix "106" and callMdn
            // "10612" give "12"; the code does not check that callMdn actually starts with the
            // prefix.
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }
            String account = param.getString("account");
            String token = param.getString("token");
            String appId = param.getString("appId");
            String ts = fast.format(new Date());
            // The same ts string is also sent as timestamp, so the hash and the time it was
            // computed from go out together.
            String password = MD5Util.getMD5(token+ts);
            param_map.put("account", account);
            param_map.put("password", password);
            param_map.put("encryptMode",0);
            param_map.put("appId", appId);
            param_map.put("timestamp", ts);

            // The i-th vars entry is paired with the i-th number; if vars has more entries than
            // there are numbers, get throws, the catch below runs and phoneFile is never set.
            List<String> list = Arrays.asList(mdn.split(","));
            param_map.put("templateId", channelTemplateId);
            StringBuffer phoneFile = new StringBuffer();
            String charArray = null;
            // With vars, each line is "mobile,v1,v2\r\n" with the values taken in the key
            // iteration order of that entry's JSONObject, e.g. {"a":"x","b":"y"} for m1 gives
            // "m1,x,y\r\n"; the whole text is then hex-encoded from UTF-8 ("A" becomes "41").
            if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
                JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
                for (int i = 0; i < vars.size(); i++) {
                    JSONObject var = vars.getJSONObject(i);
                    String param = null;
                    String mobile = list.get(i);
                    for (String str : var.keySet()) {
                        if (param == null) {
                            param = var.getString(str);
                        } else {
                            param += "," + var.getString(str);
                        }
                    }
                    phoneFile.append(mobile).append(",").append(param).append("\r\n");
                }
                String phones = phoneFile.toString();
                // An empty vars array produces no lines, so charArray stays null and phoneFile is
                // put as null.
                if (phones !=null&&!"".equals(phones)) {
                    byte[] byteArray = phones.getBytes("utf-8");
                    charArray = Hex.encodeHexString(byteArray);
                }
                param_map.put("phoneFile", charArray);

            } else {
                // Without vars, the comma-joined number list itself is hex-encoded, with no
                // per-number values.
                if (mdn != null&&!"".equals(mdn)) {
                    byte[] byteArray = mdn.getBytes("utf-8");
                    charArray = Hex.encodeHexString(byteArray);

            }
                param_map.put("phoneFile", charArray);

            }

        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);

        }
        return param_map;
    }

    /**
     * respCode "000000" means success and takes messageId as smsId; any other code takes errorMsg
     * as desc; a null resp keeps desc "conn:fail" and smsId "0".
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {

            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                if ("000000".equals(res.getString("respCode"))) {
                    result = "0";
                    smsId = res.getString("messageId");
                } else {
                    desc = res.getString("errorMsg");
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            // The record is written again here with whatever result, desc and smsId were set
            // before the exception.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * This connection sends through createRequestJson in sendSms, so no map form is built.
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

}
