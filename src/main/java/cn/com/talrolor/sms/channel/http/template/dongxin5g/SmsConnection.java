/*
 * Sends 5G message batches as JSON over HTTP and records the provider's immediate reply. sendSms
 * applies the rate setting, lazily starts the two template lookup threads and hands the configured
 * send URL to sendSmsJson. sendSmsJson picks the plain or aim request builder by the template id
 * suffix, posts the body and passes the raw reply to processResponse. Both builders read the
 * shared maps of those threads, so sendSms must have run first. processResponse writes one submit
 * record per phone on success, or a single failure record otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.dongxin5g;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.ChannelAimIdThread;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Created on the first send and kept for the life of the connection; its template map gives
     * the chatbot id, keyed by the template id wrapped in 【】.
     */
    private MMSTemplateReadThread templateReadThread = null;
    /**
     * Also created lazily; its template map holds, per template id without the _aim suffix, a map
     * with aimId and aimContent.
     */
    private ChannelAimIdThread channelAimIdThread = null;
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        // A positive speed setting goes to controlSpeed; a missing, zero or negative one goes to
        // getSpeed instead.
        Integer speed = param.getInteger("speed");
        if (speed != null && speed.intValue() > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        // Only the first request's channel id builds each thread; later requests reuse the same
        // instances.
        if (templateReadThread == null) {
            templateReadThread = new MMSTemplateReadThread(sendRequest.getChannelId());
        }

        if (channelAimIdThread == null) {
            channelAimIdThread = new ChannelAimIdThread(sendRequest.getChannelId());
        }
        String send_url = param.getString("sendurl");
        return sendSmsJson(send_url, sendRequest, "UTF-8");
    }

    @Override
    public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
        // Stays "1" when mdn is empty or null or no body was built, so nothing is posted and the
        // caller sees the fail code.
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();

        JSONObject param_map = null;
        String tempId = sendRequest.getChannelTemplateId();
        // An id such as "T1_aim" selects the aim builder, which strips the suffix before its
        // lookups; any other id uses the plain builder.
        if (tempId.endsWith("_aim")) {
            param_map = createRequestJSONAim(sendRequest);

            log.info("sendType is aim! param:" + param_map.toJSONString());
        } else {
            param_map = createRequestJSON(sendRequest);
        }

        //群发信息
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            // If the post throws, resp stays "1" and is still handed to processResponse, which
            // records the outcome.
            String resp = "1";
            try {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json;charset=UTF-8");
                headerMap.put("Accept", "application/json");
                resp = HttpClientUtil.post(send_url, param_map, charset, false, headerMap);
                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName() + ",url:" + send_url +
                        ",param:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" +
                    param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            // Kept in its own try so a failure while handling the reply is logged and result keeps
            // its default "1".
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" +
                        param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }

    public JSONObject createRequestJSON(SendRequest sendRequest) {
        log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
        JSONObject param_map = new JSONObject();

        try {
            String srcId = "";
            String content = sendRequest.getContent();

            String mobile = sendRequest.getMdn();
            // Removes one trailing comma, so "A,B," becomes "A,B" before the split.
            if (mobile.endsWith(",")) {
                mobile = mobile.substring(0, mobile.lastIndexOf(","));
            }

            String account_c = param.getString("account");
            String token_c = param.getString("token");
            String appId_c = param.getString("appId");
            String t = fast.format(new Date());

            String channelTemplateId = sendRequest.getChannelTemplateId();
            // Looks up the chatbot id under the bracketed key, e.g. template "T1" is read as
            // "【T1】".
            String ydChatBotId = templateReadThread.template.get("【"+channelTemplateId+"】");

            // The password is the lowercase hex MD5 of the token followed by the 14-digit
            // timestamp t, and the same t is sent as timestamp so the pair matches.
            String password = DigestUtils.md5Hex(token_c+t).toLowerCase();

            String[] mobiles = mobile.split(",");
            JSONArray phoneList = new JSONArray();
            if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
                // OrderedField keeps each object's keys in source order so values join in that
                // order; entry i supplies the params for mobiles[i], so vars must not have more
                // entries than there are numbers.
                JSONArray vars = (JSONArray) JSONArray.parse(sendRequest.getVars(), Feature.OrderedField);
                for (int i = 0; i < vars.size(); i ++) {
                    JSONObject var = vars.getJSONObject(i);
                    String value = "";
                    for (Map.Entry<String, Object> stringObjectEntry : var.entrySet()) {
                        value += stringObjectEntry.getValue() + ";";
                    }
                    // E.g. {"a":"x","b":"y"} builds "x;y;" and becomes "x;y" once the final
                    // semicolon is cut.
                    if (value.endsWith(";")) {
                        value = value.substring(0, value.lastIndexOf(";"));
                    }

                    JSONObject json = new JSONObject();
                    json.put("phone", mobiles[i]);
                    json.put("param", value);
                    phoneList.add(json);
                }
                // paramType "1" marks per-phone params; the "0" branch below sends bare phone
                // entries.
                param_map.put("paramType", "1");
            } else {
                param_map.put("paramType", "0");
                for (String s : mobiles) {
                    JSONObject json = new JSONObject();
                    json.put("phone", s);
                    phoneList.add(json);
                }
            }

            param_map.put("account", account_c);
            param_map.put("password", password);
            param_map.put("appId", appId_c);
            param_map.put("timestamp", t);
            param_map.put("ydChatBotId", ydChatBotId);
            param_map.put("ydTemplateId", channelTemplateId);
            // Fixed send type for the plain path, with the template id also sent as
            // mediaTemplateId; the aim builder sends SendOrFallAim with smsContent and
            // aimTemplateId instead.
            param_map.put("sendType", "SendOrFallVSms");
            param_map.put("mediaTemplateId", channelTemplateId);
            param_map.put("phoneList", phoneList);

        } catch (Exception e) {
            // A failure is only logged, so the caller gets whatever fields were set before it,
            // possibly an empty object.
            log.error("fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    public JSONObject createRequestJSONAim(SendRequest sendRequest) {
        log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
        JSONObject param_map = new JSONObject();

        try {
            String srcId = "";
            String content = sendRequest.getContent();

            String mobile = sendRequest.getMdn();
            if (mobile.endsWith(",")) {
                mobile = mobile.substring(0, mobile.lastIndexOf(","));
            }

            String account_c = param.getString("account");
            String token_c = param.getString("token");
            String appId_c = param.getString("appId");
            String t = fast.format(new Date());

            String channelTemplateId = sendRequest.getChannelTemplateId();
            // replace removes every "_aim", so "T1_aim" becomes "T1", and that stripped id is used
            // for both lookups and for ydTemplateId.
            if(channelTemplateId.endsWith("_aim")){
                channelTemplateId = channelTemplateId.replace("_aim", "");
                log.info("channelTemplateId change except _aim :" + channelTemplateId);
            }
            String ydChatBotId = templateReadThread.template.get("【" + channelTemplateId + "】");
            String password = DigestUtils.md5Hex(token_c + t).toLowerCase();

            // The aim entry for the stripped id must exist and hold aimId and aimContent;
            // otherwise the exception ends building before any field is set and an empty object is
            // returned.
            Map<String, String> aimInfo = (Map) channelAimIdThread.template.get(channelTemplateId);
            String aimTemplateId = aimInfo.get("aimId");
            String aimContent = aimInfo.get("aimContent");

            String[] mobiles = mobile.split(",");
            JSONArray phoneList = new JSONArray();
            if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
                JSONArray vars = (JSONArray) JSONArray.parse(sendRequest.getVars(), Feature.OrderedField);
                for (int i = 0; i < vars.size(); i++) {
                    JSONObject var = vars.getJSONObject(i);
                    String value = "";
                    for (Map.Entry<String, Object> stringObjectEntry : var.entrySet()) {
                        value += stringObjectEntry.getValue() + ";";
                    }
                    if (value.endsWith(";")) {
                        value = value.substring(0, value.lastIndexOf(";"));
                    }

                    JSONObject json = new JSONObject();
                    json.put("phone", mobiles[i]);
                    json.put("param", value);
                    phoneList.add(json);
                }
                param_map.put("paramType", "1");
            } else {
                param_map.put("paramType", "0");
                for (String s : mobiles) {
                    JSONObject json = new JSONObject();
                    json.put("phone", s);
                    phoneList.add(json);
                }
            }

            param_map.put("account", account_c);
            param_map.put("password", password);
            param_map.put("appId", appId_c);
            param_map.put("timestamp", t);
            param_map.put("ydChatBotId", ydChatBotId);
            param_map.put("ydTemplateId", channelTemplateId);
            param_map.put("sendType", "SendOrFallAim");
            param_map.put("smsContent", aimContent);
            // aimId is sent as a number; a non-numeric value throws here, and the map is returned
            // without aimTemplateId and phoneList.
            param_map.put("aimTemplateId", Integer.parseInt(aimTemplateId));
            param_map.put("phoneList", phoneList);

        } catch (Exception e) {
            log.error("fail_" + e.getMessage(), e);
        }
        return param_map;
    }
    
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    /**
     * Parses the provider reply: code 0 means accepted, and msgId is the batch id passed as smsId
     * to every submit record.
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        //状态报告内容
        String desc = "conn:fail";

        String smsId = "0";
        try {
            // A null reply writes no record and returns "1".
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);

                int code = res.getInteger("code");
                smsId = res.getString("msgId");
                if (code == 0) {
                    result = "0";
                    JSONArray phoneList = res.getJSONArray("phoneList");
                    // One success record per phone in the reply's phoneList, all sharing the batch
                    // msgId and the default desc.
                    for (int i = 0; i < phoneList.size(); i ++) {
                        JSONObject phoneInfo = phoneList.getJSONObject(i);
                        String phone = phoneInfo.getString("phone");
                        String phoneMsgId = phoneInfo.getString("phoneMsgId");

                        writerSubmit(sendRequest, result, desc, smsId, false, phone);
                    }

                } else {
                    // Any non-zero code writes a single record for the whole request, with the
                    // provider's message as desc.
                    desc = res.getString("message");
                    writerSubmit(sendRequest, result, desc, smsId, false);
                }

            }
        } catch (Exception e) {
            // Any exception writes one record for the whole request with the current result and
            // desc; e.g. a reply without a code fails before result changes, giving "1" and
            // "conn:fail".
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }
}
