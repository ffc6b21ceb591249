/*
 * Sends templated messages as a signed JSON POST to sendurl plus /api/interface.do and records the
 * submit result. sendSms first applies the configured rate limit, then sendSmsJson builds the body
 * via createRequestJson. It posts only when template vars are present, and always hands the reply
 * to processResponse, which writes exactly one submit record. A null or empty number list skips
 * everything and returns "1".
 */
package cn.com.talrolor.sms.channel.http.template.lengjingV2;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Per-instance limiter; the configured speed picks controlSpeed or getSpeed on each send.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    @Override
    public String sendSms(SendRequest sendRequest) {
        String send_url = this.param.getString("sendurl");
        Integer speed = this.param.getInteger("speed");
        if(speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, this.param);
        }else {
            speedUtil.getSpeed(this.param);
        }
        send_url = send_url + "/api/interface.do";
        return this.sendSmsJson(send_url, sendRequest, "UTF-8");
    }

    @Override
    public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
        // Stays "1" when mdn is null or empty, since no request and no submit record are made
        // then.
        String result = "1";
        String mdn = sendRequest.getMdn();
        String resp = null;
        long begin = System.currentTimeMillis();
        // Built before the mdn check; a null mdn throws inside createRequestJson, is caught there
        // and yields an empty object.
        JSONObject param_map_json = createRequestJson(sendRequest);

        if(!"".equals(mdn) && mdn != null) {
            // With no vars no POST happens, and processResponse receives "1" instead of a server
            // reply; a failed POST leaves the same value.
            resp = "1";
            try {
                Map<String, String> headerMap = new HashMap<>();
                if(sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
                    headerMap.put("Content-Type","application/json;charset=UTF-8");
                    resp = HttpClientUtil.post(send_url, param_map_json, charset, headerMap);
                }
                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName() + ":,param_json:" + param_map_json + ",sendUrl:" + send_url + ",resp:" + resp + " (" + duration + "ms)");
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":,param_json:" + param_map_json + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                // Runs even after a failed POST, so a submit record is written for every non-empty
                // mdn.
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":,param_json:" + param_map_json + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }

    /**
     * Signature is the lowercased MD5 of cpid, templateid, mobiles, excode and key concatenated in
     * that order, so the sent fields must match these values exactly. OrderedField keeps the JSON
     * key order, so vars [{"a":"x","b":"y"}] gives templateparam "x,y". With several array
     * elements each put replaces the previous one, leaving only the last element's values. An
     * exception anywhere returns whatever was put so far.
     */
    public JSONObject createRequestJson(SendRequest sendRequest) {
        JSONObject param_map = new JSONObject();
        try {
            String mdn = sendRequest.getMdn();
            if(mdn.endsWith(",")) {
                mdn = mdn.substring(0,mdn.lastIndexOf(","));
            }
            String cpid = this.param.getString("cpid");
            String key = this.param.getString("key");
            String excode = this.param.getString("excode");
            String tmpId = sendRequest.getChannelTemplateId();

            String sign = MD5Util.getMD5(cpid + tmpId + mdn + excode + key).toLowerCase();
            if(sendRequest.getVars() != null && !"".equals(sendRequest.getVars())){
                JSONArray vars = (JSONArray) JSONArray.parse(sendRequest.getVars(), Feature.OrderedField);
                for(int i=0;i<vars.size();i++){
                    JSONObject var = vars.getJSONObject(i);
                    String value = "";
                    for (Map.Entry<String, Object> stringObjectEntry : var.entrySet()) {
                        value = value + stringObjectEntry.getValue() + ",";
                    }
                    // Drops the comma added after the last value; an empty object leaves value as
                    // "".
                    if (value.endsWith(",")) {
                        value = value.substring(0, value.lastIndexOf(","));

                    }
                    param_map.put("templateparam",value );
                }
            }
            param_map.put("cpid", cpid);
            param_map.put("templateid", tmpId);
            param_map.put("mobiles", mdn);
            param_map.put("excode", excode);
            param_map.put("sign", sign);

        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // Defaults are kept when resp is null, unparseable or lacks resultcode; desc changes only
        // on a non-zero resultcode.
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject respJson = JSONObject.parseObject(resp);
                if (respJson.containsKey("resultcode")) {
                    if ("0".equals(respJson.getString("resultcode"))) {
                        result = "0";
                        // The provider taskid becomes the smsId that later reports must match.
                        smsId = respJson.getString("taskid");
                    }else {
                        desc = respJson.getString("resultmsg");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        } finally {
            // In finally so the submit record is written even when parsing throws.
            writerSubmit(sendRequest, result, desc, smsId, false);
        }
        return result;

    }
}
