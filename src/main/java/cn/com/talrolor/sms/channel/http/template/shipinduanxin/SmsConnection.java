/*
 * Sends a template message over HTTP. sendSms applies rate control from the channel settings, adds
 * the send path to the configured base URL and passes the request to sendSmsJson. sendSmsJson
 * builds the form fields with createRequestmap and posts them. Those fields are appId, an MD5
 * sign, a millisecond timestamp, the recipient list, the template number and optional
 * per-recipient variables. The raw reply goes to processResponse, which picks a result code and
 * task id and hands them to writerSubmit. All settings come from the inherited param object, so it
 * must be filled before sendSms is called.
 */
package cn.com.talrolor.sms.channel.http.template.shipinduanxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频短信模板
 */
public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    /**
     * FastDateFormat is thread-safe, so these static formatters can be shared by all connection
     * instances and threads.
     */
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");


    /**
     * Each connection instance has one rate controller, and every sendSms call on that instance
     * goes through it before posting.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * The result is whatever sendSmsJson returns: "0" when the reply reported success, otherwise
     * "1".
     */
    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");

        // 流速控制
        Integer speed = param.getInteger("speed");
        // A positive speed setting makes controlSpeed apply that rate. A missing, zero or negative
        // value falls to getSpeed, which is given only the settings.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed,param);
        } else {
            speedUtil.getSpeed(param);
        }
        // The path is joined to sendurl by plain concatenation, so the configured base must not
        // already carry it.
        send_url+="/open/sms/send";
        return sendSmsJson(send_url, sendRequest, "UTF-8");
    }
    /**
     * Builds the form fields as strings. If any step throws, the error is logged and the map built
     * so far is returned. For example, a null mdn fails at the first check and gives an empty map.
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest){
        log.info("shipinduanxin sendRequest:"+sendRequest);
        Map<String, String> param_map = new HashMap<String,String>();
        try {
            String srcId="";
            String mdn = sendRequest.getMdn();
            sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String channelTemplateId = sendRequest.getChannelTemplateId();

            // Only one trailing comma is removed: "a,b," becomes "a,b". The trimmed list is sent
            // as mobile and is also split into mdns.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            // 通道扩展码
            String prefix = param.getString("prefix");
            // With a prefix set and a longer callMdn, srcId is the rest after the prefix length.
            // For example, prefix "106" and callMdn "10612" give "12".
            if (prefix != null && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }
            String appId = param.getString("appId");
            String signSecret = param.getString("signSecret");
            Long timestamp = System.currentTimeMillis();
            // The MD5 input is appId, the timestamp in decimal and signSecret joined with no
            // separator. The same timestamp value is sent in its own field.
            String sign = MD5Util.getMD5(appId+timestamp+signSecret);
            String [] mdns = mdn.split(",");
            param_map.put("appId", appId);
            param_map.put("sign", sign);
            param_map.put("timestamp", timestamp+"");
            param_map.put("mobile", mdn);
            /*文本参数*/
            param_map.put("templateNo", sendRequest.getChannelTemplateId());
            // vars must be a JSON array of objects. Element i is paired with the phone at position
            // i of the split mobile list.
            if(sendRequest.getVars()!=null && !"".equals(sendRequest.getVars())){
                JSONArray contents = new JSONArray();
                JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
                for (int i=0; i<vars.size(); i++) {
                    JSONObject var = vars.getJSONObject(i);
                    String value = "";
                    //循环遍历
                    Iterator<Map.Entry<String, Object>> it=var.entrySet().iterator();
                    while(it.hasNext())
                    {
                        Entry<String, Object> entry=it.next();
                        // Values are joined with "|" in the object's key iteration order, so
                        // {"a":"x","b":"y"} can give "x|y".
                        value+= entry.getValue()+"|";
                    }
                    // Only the final separator is cut. An object with no entries leaves value as
                    // an empty string.
                    if(value.endsWith("|")){
                        value = value.substring(0, value.lastIndexOf("|"));
                    }
                    JSONObject json = new JSONObject();
                    json.put("mobile", mdns[i]);
                    json.put("vars", value);
                    contents.add(json);
                }
                // params carries the array as a JSON string, such as
                // [{"mobile":"...","vars":"x|y"}].
                param_map.put("params", contents.toJSONString());
            }
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }
    /**
     * Follows createRequestmap step for step but fills a JSONObject, and keeps timestamp as a Long
     * instead of its decimal string.
     */
    public JSONObject createRequestJSON(SendRequest sendRequest){
        log.info("shipinduanxin sendRequest:"+sendRequest);
        JSONObject param_map = new JSONObject();
        try {
            String srcId="";
            String mdn = sendRequest.getMdn();
            sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String channelTemplateId = sendRequest.getChannelTemplateId();

            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            // 通道扩展码
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }
            String appId = param.getString("appId");
            String signSecret = param.getString("signSecret");
            Long timestamp = System.currentTimeMillis();
            String sign = MD5Util.getMD5(appId+timestamp+signSecret);
            String [] mdns = mdn.split(",");
            param_map.put("appId", appId);
            param_map.put("sign", sign);
            param_map.put("timestamp", timestamp);
            param_map.put("mobile", mdn);
            /*文本参数*/
            param_map.put("templateNo", sendRequest.getChannelTemplateId());
            if(sendRequest.getVars()!=null && !"".equals(sendRequest.getVars())){
                JSONArray contents = new JSONArray();
                JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
                for (int i=0; i<vars.size(); i++) {
                    JSONObject var = vars.getJSONObject(i);
                    String value = "";
                    //循环遍历
                    Iterator<Map.Entry<String, Object>> it=var.entrySet().iterator();
                    while(it.hasNext())
                    {
                        Entry<String, Object> entry=it.next();
                        value+= entry.getValue()+"|";
                    }
                    if(value.endsWith("|")){
                        value = value.substring(0, value.lastIndexOf("|"));
                    }
                    JSONObject json = new JSONObject();
                    json.put("mobile", mdns[i]);
                    json.put("vars", value);
                    contents.add(json);
                }
                param_map.put("params", contents.toJSONString());
            }
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }
    @Override
    public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
        String result = "1";

        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        Map<String, String> param_map = createRequestmap(sendRequest);

        // 发送
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            // If the post throws, resp stays "1" and processResponse still runs on it. The failure
            // is then passed to writerSubmit with result "1".
            String resp = "1";
            try {
                Map<String,String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");

                resp = HttpClientUtil.post(send_url, param_map, charset,header);
                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            // A separate try keeps response-handling errors apart from post errors in the logs,
            // and both are logged with the elapsed time.
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }
    /*分析网络层返回值*/
    public String processResponse(SendRequest sendRequest,String resp){
        String result = "1";
        String msgId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                if ("0".equals(res.getString("result"))) {
                    result = "0";
                    msgId = res.getString("taskId");
                } else {
                    desc = res.getString("msg");
                }
            }
            writerSubmit(sendRequest, result, desc, msgId, true);
        } catch (Exception e) {
            writerSubmit(sendRequest, result, desc, msgId, true);
            e.printStackTrace();
            log.error(msgId.toString() +"_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Prints the sample text twice to contrast replace and replaceFirst. The first line has every
     * 】 turned into | and every 【 dropped, the second only the first of each.
     */
    public static void main(String[] args) {
        String content = "【星河优选】尊敬的联通客户，您领取的专属权益【星河优选30天免息券】已到账，请前往联通手机营业厅APP-沃信用分-借现金查看使用。回TD退订 ";
        System.out.println(content.replace("】", "|").replace("【",""));
        System.out.println(content.replaceFirst("】", "|").replaceFirst("【",""));
    }
}
