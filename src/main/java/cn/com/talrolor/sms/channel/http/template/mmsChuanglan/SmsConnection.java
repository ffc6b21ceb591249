/*
 * Sends templated rich-media messages to a remote HTTP API and records each submission result.
 * sendSmsJSON is the entry point through sendSms: it builds a signed JSON body with
 * createRequestJsonStr, posts it, then passes the raw reply to processResponse, which writes the
 * outcome through writerSubmit. The base URL, app id, API key and speed setting all come from the
 * inherited param object. Request maps are TreeMaps, so keys are always serialized in sorted
 * order.
 */
package cn.com.talrolor.sms.channel.http.template.mmsChuanglan;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Descrpiton: 短信发送接口
 */
public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    /**
     * Throttle helper held per connection instance, so its pacing state is not shared with other
     * channel connections.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    /**
     * 控制发送速度
     * 获取参数
     */
    @Override
    public String sendSms(SendRequest sendRequest) {

        // A positive "speed" setting goes to controlSpeed together with the params; a missing,
        // zero or negative value falls through to getSpeed instead.
        Integer speed = this.param.getInteger("speed");
        if (speed != null && speed > 0) {
            this.speedUtil.controlSpeed(speed, this.param);
        } else {
            this.speedUtil.getSpeed(this.param);
        }
        String send_url = this.param.getString("sendurl");

        // The configured "sendurl" is a base address, and the submit path is appended to it.
        String sms_send_url = send_url + "/rcs/api/v2/msg/submitVideoTemplate";
        return sendSmsJSON(sms_send_url + "", sendRequest, "UTF-8", true, false, "application/json");
    }

    @Override
    public String createRequestJsonStr(SendRequest sendRequest) {

        String appId = this.param.getString("appid");
        String apikey = this.param.getString("apikey");
        // Epoch time in seconds, not milliseconds, is placed in the signed body.
        Long timestamp = System.currentTimeMillis() / 1000;
        String channelTemplateId = sendRequest.getChannelTemplateId();
        String mdn = sendRequest.getMdn();
        // Only one trailing comma is removed, so "a,b," becomes "a,b".
        if (mdn.endsWith(",")) {
            mdn = mdn.substring(0, mdn.lastIndexOf(","));
        }
        // Sorted keys give a fixed key order for both the signature input and the JSON output.
        Map<String, Object> param_map = new TreeMap<>();
        param_map.put("appId", appId);
        param_map.put("submitNo", sendRequest.getTaskId());

        // 手机号
        String[] phones = mdn.split(",");
        // When vars are present, the i-th JSON object in the array belongs to the i-th phone in
        // mdn. Each pair becomes one dynamicVars entry, and no separate "phones" list is sent.
        if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
            //  动态变量
            List<Map<String, Object>> mapList = new ArrayList<>();
            JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
            for (int i = 0; i < vars.size(); i++) {
                JSONObject var = vars.getJSONObject(i);
                String phone = phones[i];
                mapList.add(buildDynamicVars(phone, var));
            }
            // Entries are ordered by phone parsed as a long, so a phone that is not numeric throws
            // NumberFormatException here.
            Collections.sort(mapList, Comparator.comparingLong(m -> Long.parseLong(m.get("phone").toString())));
            param_map.put("dynamicVars", mapList);
        } else {
            param_map.put("phones", Arrays.asList(phones));
        }
        param_map.put("templateId", channelTemplateId);
        param_map.put("timestamp", timestamp);
        // The signature is added last, so at the time of the call the map holds every other key
        // but not the signature itself.
        param_map.put("signature", SignUtil.sha256(param_map, apikey));
        return JSON.toJSONString(param_map);
    }

    /**
     * Returns a sorted map holding the phone plus v1, v2 and so on, numbered in the iteration
     * order of the object's entries. For example, {"a":"x","b":"y"} gives phone, v1=x and v2=y.
     */
    private static Map<String, Object> buildDynamicVars(String phone, JSONObject var) {
        Map<String, Object> dynamicVars = new TreeMap<>();
        dynamicVars.put("phone", phone); // 方式一: 传入具体手机号
        int i = 1;
        Iterator iter = var.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            dynamicVars.put("v" + i, entry.getValue());
            i++;
        }
        // Six entries means the phone plus v1 to v5. A larger map is only logged and is still
        // returned and sent.
        if (dynamicVars.size() > 6) {
            log.error("请求动态参数超过5个变量");
        }
        return dynamicVars;
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {

        return null;
    }

    /**
     * Returns "0" only when the reply code is 102000, and "1" otherwise. A null reply is recorded
     * with desc "conn:fail" and smsId "0".
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                //解析响应
                JSONObject res = JSONObject.parseObject(resp);
                if ("102000".equals(res.getString("code"))) {
                    result = "0";
                    desc = res.getString("message");
                    // "data" is read as a string and parsed again. Its "batchId" becomes the smsId
                    // stored for later delivery reports.
                    JSONObject data = JSONObject.parseObject(res.getString("data"));
                    String phones = data.getString("errPhone");
                    // A non-empty errPhone array replaces the success message in desc with the
                    // list of rejected numbers, while the result stays "0".
                    if (org.apache.commons.lang.StringUtils.isNotBlank(phones)) {
                        List<String> errorPhones = JSONArray.parseArray(phones, String.class);
                        if (CollectionUtils.isNotEmpty(errorPhones)) {
                            desc = "发送失败号码：" + phones;
                        }
                    }
                    smsId = data.getString("batchId");
                } else {
                    desc = res.getString("message");
                }
            }
            //保存响应
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            // On a parse failure the values set so far are still recorded, so writerSubmit is
            // called exactly once on either path.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * 创建http请求
     *
     * @param send_url    请求地址
     * @param sendRequest 其他参数
     * @param charset     字符编码
     * @param isJson      是否json格式发送
     * @param isBase64    是否做base64编码
     * @param contentType 请求内容类型
     * @return 提交结果
     */
    public String sendSmsJSON(String send_url, SendRequest sendRequest, String charset, boolean isJson, boolean isBase64, String contentType) {
        // Returns "1" without posting or recording anything when mdn is empty or null, or when no
        // JSON body was built.
        String result = "1";
        String mdn = sendRequest.getMdn();

        long begin = System.currentTimeMillis();
        String jsonStr = createRequestJsonStr(sendRequest);
        if (!"".equals(mdn) && null != mdn && null != jsonStr) {
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + jsonStr);
            //默认错误
            String resp = "{\"code\":\"99\",\"message\":\"TIMEOUT\"}";

            // If the post throws, resp keeps the built-in code 99 / "TIMEOUT" reply.
            // processResponse then still runs and records that message as the failure reason.
            try {
                if (isJson) {
                    resp = HttpClientUtil.post(send_url, jsonStr, charset, isBase64, contentType);
                } else {
                    resp = HttpClientUtil.post(send_url, jsonStr, charset);
                }
                log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + send_url + ":param_map:" + jsonStr + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                // A failure inside processResponse is logged here, and the default "1" is
                // returned.
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + jsonStr + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + jsonStr + ",resp:" + resp + " (" + duration + "ms)");

        }
        return result;
    }
}
