/*
 * Sends a text message to a batch of numbers with an HTTP POST and records the outcome of the
 * submit. sendSms(SendRequest) applies rate control from the shared param settings and passes the
 * URL to the base class. The three-argument override builds the JSON body with createRequestmapOb,
 * adds an Authorization header from getHeader, posts the body and hands the reply to
 * processResponse. processResponse writes exactly one submit record for each request that passes
 * the number check. Request and reply are logged only at debug level; errors are logged at error
 * level.
 */
package cn.com.talrolor.sms.channel.http.template.xuanwuSms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.chinaMobileMms.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        // A positive speed goes to controlSpeed. A missing, zero or negative speed falls to
        // getSpeed. Both calls read the same param settings.
        Integer speed = param.getInteger("speed");
        // 動態速度控制
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }

        return super.sendSms(send_url, sendRequest);
    }

    /**
     * Builds the body from five keys: batchName (the task id), items (one entry per number),
     * content, msgType sms, and customNum taken from the caller number. If a step throws, the
     * exception is dropped and the map keeps only the keys put before it. customNum is worked out
     * first, so a null callMdn with a prefix set leaves the map empty.
     */
    public Map<String, Object> createRequestmapOb(SendRequest sendRequest) {
        JSONObject param_map = new JSONObject();
        try {
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String taskId = sendRequest.getTaskId();

            String prefix = param.getString("prefix");
            String srcId = "";
            // With a prefix set and a longer caller number, customNum is the caller number minus
            // as many leading characters as the prefix has. For example, prefix "1234" and callMdn
            // "123456" give "56". Otherwise customNum is "".
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }
            // Drops one trailing comma, so "a,b," becomes "a,b" before the split.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            param_map.put("batchName", taskId);
            // Each comma-separated piece becomes its own RequestSendItem, so "a,b" gives two
            // items.
            String[] split = mdn.split(",");
            List<RequestSendItem> items = new ArrayList<RequestSendItem>();
            for (String phone : split) {
                RequestSendItem item = new RequestSendItem(phone);
                items.add(item);
            }
            param_map.put("items", items);
            // Content is sent unchanged; unlike the video channel, nothing before 】 is cut.
            param_map.put("content", content);
            param_map.put("msgType", "sms");
            param_map.put("customNum", srcId);
        } catch (Exception e) {

        }
        return param_map;
    }

    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        // Stays "1" when the number is null or empty. In that case nothing is posted,
        // processResponse is not called and no submit record is written.
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        String channelId = sendRequest.getChannelId();
        Map<String, Object> param_map = this.createRequestmapOb(sendRequest);

        // The JSON text round trip turns the RequestSendItem list into plain objects of the form
        // {"to": number}.
        JSONObject json = JSONObject.parseObject(JSON.toJSONString(param_map));

        // "".equals(null) is false, so a null number gets past the first test and is then stopped
        // by mdn != null.
        if (!"".equals(mdn) && mdn != null && json != null) {
            // Keeps "1" if the post throws, so processResponse still runs and writes a submit
            // record with result "1".
            String resp = "1";
            try {
                Map<String, String> headerMap = new HashMap<String, String>();
                // If getHeader throws, the post is not attempted and the catch below logs the
                // error with the elapsed time.
                headerMap.put("Authorization", getHeader());
                headerMap.put("Accept", "application/json");
                resp = HttpClientUtil.post(send_url, json, "utf-8", false, headerMap);
                log.debug(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + json
                        + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }

            // processResponse handles its own parse errors. This catch only sees an exception
            // thrown from writerSubmit in its finally block.
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + json
                        + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            long duration = System.currentTimeMillis() - begin;
            log.debug(channelId + "," + Thread.currentThread().getName() + ":param_map:" + json
                    + ",resp:" + resp + " (" + duration + "ms)");

        }
        return result;
    }

    /**
     * Code "0" gives result "0" and takes the reply's uuid as the message id. Any other code keeps
     * "1" and takes msg as the description. A null reply keeps "1", id "0" and "conn:fail".
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                if ("0".equals(res.getString("code"))) {
                    result = "0";
                    smsId = res.getString("uuid");
                } else {
                    desc = res.getString("msg");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        } finally {
            // Sits in finally, so exactly one submit record is written per call, whatever branch
            // ran or exception occurred.
            writerSubmit(sendRequest, result, desc, smsId, false);
        }

        return result;
    }

    /**
     * The Authorization value is the Base64 of the account, a colon, and MD5Util.getMD5 of the
     * password, all taken from param. The header carries this text bare, with no scheme word in
     * front.
     */
    public String getHeader() throws Exception {
        String account = param.getString("account");
        String password = param.getString("password");
        String authorization = Base64.getEncoder().encodeToString((account + ":" + MD5Util.getMD5(password)).getBytes());
        return authorization;
    }

    /**
     * The sending path in this class builds its body with createRequestmapOb. This map variant
     * returns null.
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

}
