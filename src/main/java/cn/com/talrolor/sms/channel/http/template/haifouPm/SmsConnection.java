/*
 * Submits one SMS to an HTTP gateway and records the outcome. The one-argument sendSms throttles
 * using the speed setting in the shared param config, then calls the three-argument sendSms. That
 * method builds a form map with createRequestmap2, posts it with appId and appKey on the query
 * string, and passes the raw reply to processResponse. processResponse parses the JSON and records
 * the result through writerSubmit. A result of "0" means accepted and "1" means failure, and the
 * overridden createRequestmap only returns null.
 */
package cn.com.talrolor.sms.channel.http.template.haifouPm;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提交类
 */
public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public SmsConnection() {
    }

    @Override
    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        Integer speed = param.getInteger("speed");
        // A positive configured speed goes to controlSpeed, while a missing, zero or negative one
        // falls back to getSpeed, which reads from param itself.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        return sendSms(send_url, sendRequest, "UTF-8");
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }
    
   public Map<String, String> createRequestmap2(SendRequest sendRequest) {
        log.info("sendRequest:"+ JSONObject.toJSONString(sendRequest));
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            sendRequest.getSpId();//客户id
            // Only one trailing comma is stripped, so "13800000000," becomes "13800000000".
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String prefix = param.getString("prefix");
            // srcId is callMdn with the prefix length cut off, so prefix "1069" and callMdn
            // "106912" give "12". A null callMdn with a non-empty prefix throws here, and the
            // catch below returns the map still empty.
            if(prefix!=null&&!"".equals(prefix)&&callMdn.length()>prefix.length()){
                srcId = callMdn.substring(prefix.length());
            }
            //var使用
            String vars = sendRequest.getVars();//模板id/变量值
            String varStr = "";
            String shortUrl="";
            if(vars!=null&&!"".equals(vars)){
                // vars must be a JSON array of objects, and the values are joined with commas in
                // each object's entry order.
                JSONArray varArray = JSONArray.parseArray(sendRequest.getVars());
                for (int i = 0; i < varArray.size(); i++) {
                    JSONObject t = varArray.getJSONObject(i);
                    Iterator<Map.Entry<String, Object>> entries = t.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<String, Object> entry = entries.next();
                        String tmp = entry.getValue().toString();
                        // Any key other than lastFour, province, city or date is sent as the
                        // literal placeholder "shortLink", with its real value kept in shortUrl.
                        // If several such keys appear, the last one wins. For example,
                        // [{"city":"A","u":"B"}] gives varStr "A,shortLink" and shortUrl "B".
                        if(!entry.getKey().equals("lastFour")&&!entry.getKey().equals("province") && !entry.getKey().equals("city") && !entry.getKey().equals("date")){
                            shortUrl=tmp;
                            tmp="shortLink";
                        }
                        varStr += tmp + ",";
                    }
                }
                if (varStr.endsWith(",")) {
                    varStr = varStr.substring(0, varStr.lastIndexOf(","));
                }
            }
            //模板id
            String templateId = sendRequest.getChannelTemplateId();
            param_map.put("templateId", templateId);
            param_map.put("mobiles", mdn);
            // With no variables, isVar is "0". Otherwise isVar is "1" with varMethod, and urlLink
            // is added only when a placeholder was produced.
            if(StringUtil.isNullOrEmpty(varStr)){
                param_map.put("isVar", "0");
            }else{
                if(varStr.contains("shortLink"))param_map.put("urlLink",shortUrl);
                param_map.put("isVar", "1");
                param_map.put("varMethod", varStr);
            }
            // A fresh 32-character hex uid is sent on each call.
            String uid = UUID.randomUUID().toString().replace("-","");
            param_map.put("uid", uid);
            param_map.put("msgType", "1");
        } catch (Exception e) {
            // On any failure the map built so far is returned, possibly empty but never null.
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // These failure defaults are what get recorded when resp is null or cannot be parsed.
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                // A missing success field throws here while unboxing, so the catch records the
                // failure defaults.
                res.getBoolean("success").booleanValue();
                String message = res.getString("message");
                String code = res.getString("code");
                JSONObject data = res.getJSONObject("data");
                String uid = data.getString("uid");
                // Only code "000000" counts as accepted, and the gateway's data.uid becomes smsId.
                // A missing data object throws before this check.
                if ("000000".equals(code)) {
                    result = "0";
                    smsId = uid;
                } else {
                    desc = message;
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, true);
        } catch (Exception e) {
            // Recording again in the catch ensures a parse error still writes a submit result,
            // using whatever values were set before the throw.
            writerSubmit(sendRequest, result, desc, smsId, true);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        
        Map<String, String> param_map = createRequestmap2(sendRequest);
        // An empty or null mdn skips both the post and writerSubmit and returns "1".
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            // If the post throws, this placeholder reply reaches processResponse. It has no
            // success field, so it is recorded as a failure with desc "conn:fail".
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            Map<String, String> header = new HashMap<>();
            String appId = param.getString("appId");
            String appKey = param.getString("appKey");
            // 日志中不输出appKey
            String log_url = send_url + "?appId=" + appId + "&appKey=***";
            // The real appKey goes only into the request URL, and log_url is the masked copy used
            // in log lines.
            send_url = send_url + "?appId=" + appId + "&appKey=" + appKey;
            header.put("Content-Type", "application/x-www-form-urlencoded");
            try {
                resp = HttpClientUtil.post(send_url, param_map, charset,header);
                long duration = System.currentTimeMillis() - begin;
                log.info("sendurl:" + log_url + ",channelId:" + channelId + ",param:" + param_map + ",header:" + header + ",resp:" + resp + " (" + duration + "ms)");
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error("sendurl:" + log_url + ",channelId:" + channelId + ",param:" + param_map + ",header:" + header + ",resp:" + resp + " (" + duration + "ms)");
            }
            try {
                // The returned result is processResponse's "0" or "1", and it stays "1" if that
                // call throws.
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }
}
