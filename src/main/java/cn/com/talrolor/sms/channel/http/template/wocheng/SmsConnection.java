/*
 * Sends SMS-and-email template messages over HTTP for one channel. The text is first matched
 * against a template list, exactly and then as a regex, to put the template ids into the request
 * URL. The recipients and any extracted variables are then DES-encrypted into the POST body. On a
 * success code, a copy of the request for each number is stored through JedisUtil under
 * taskId+phone. Otherwise the error is recorded with writerSubmit. sendSms(SendRequest) must run
 * before containTemplate or matcheTemplate, because it lazily creates the template reader they
 * both read.
 */
package cn.com.talrolor.sms.channel.http.template.wocheng;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.common.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast=FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Created on the first sendSms call and bound to that request's channel id; later requests
     * reuse it even if their channel id differs.
     */
    private TemplateReadThread templateReadThread = null;
    private TemplateStringUtilV2 templateStringUtilV2 = null;
    /**
     * Shared by every send on this connection, so pacing applies across all calls rather than per
     * request.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();


    /**
     * Builds the URL query from the matched template ids and passes it to the three-argument
     * sendSms. For example, templates[0] = "T1,E2" with partnerId P gives
     * "sendurl?smsTemplateId=T1&emailTemplateId=E2&partnerId=P&templateType=SMS_EMAIL". When no
     * template matches, the query begins directly with "&partnerId=".
     */
    @Override
    public String sendSms(SendRequest sendRequest) {
        if (templateReadThread == null){
            templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
            templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
        }
        // A positive "speed" parameter goes to controlSpeed with that rate; a missing, zero or
        // negative one falls back to getSpeed.
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0){
            speedUtil.controlSpeed(speed, param);
        }else{
            speedUtil.getSpeed(param);
        }
        String send_url=param.getString("sendurl");
        String partnerId = param.getString("partnerId");
        String content =sendRequest.getContent();
        //换行符统一替换为\f
        content = content.replace("\r\n","\f").replace("\r","\f").replace("\n","\f");
        String[] templates = containTemplate(content);
        String newContent = content;
        send_url = send_url + "?";
        if(templates!=null){
            newContent = templates[0];
            // templates[0] holds comma-separated ids: the SMS template id first and an optional
            // email template id second. A blank first id leaves smsTemplateId out.
            String[] templateIds = newContent.split(",");
            if (StringUtil.isNotBlank(templateIds[0])){
                send_url = send_url + "smsTemplateId=" + templateIds[0];
            }
            if (templateIds.length > 1 && StringUtil.isNotBlank(templateIds[1])){
                send_url = send_url + "&emailTemplateId=" + templateIds[1];
            }
        } else {
            templates = matcheTemplate(content);
            if(templates!=null){
                newContent = templates[0];
                String[] templateIds = newContent.split(",");
                if (StringUtil.isNotBlank(templateIds[0])){
                    send_url = send_url + "smsTemplateId=" + templateIds[0];
                }
                if (templateIds.length > 1 && StringUtil.isNotBlank(templateIds[1])){
                    send_url = send_url + "&emailTemplateId=" + templateIds[1];
                }
            }else {
                log.info("为获取的到对应的模板");
            }
        }
        send_url = send_url + "&partnerId=" + partnerId + "&templateType=SMS_EMAIL";
        log.info("+++++++++++++++send_url:" + send_url);
        return sendSms(send_url, sendRequest, "UTF-8");
    }


    /**
     * Returns the DES ciphertext of the per-recipient records. If any step throws, the error is
     * logged and "" is returned. param_map and data are assembled here but not returned.
     */
    public String createRequestmapJson(SendRequest sendRequest) {
        JSONObject param_map = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray mappingData = new JSONArray();
        String dataDES = "";
        try {
            String content = sendRequest.getContent();
            String srcId = "";
            String key = param.getString("key");
            String partnerId = param.getString("partnerId");
            String phone_no = sendRequest.getMdn();
            String taskid = sendRequest.getTaskId();
            String  callInNumber = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");
            JSONObject vars = new JSONObject();
            String[] templates = containTemplate(content);
            String newContent = content;
            String template_str;
            String sign = "";
            // srcId is the calling number with the configured prefix cut off. It is set only when
            // the calling number is longer than the prefix.
            if ( prefix != null && !"".equals(prefix) && callInNumber.length() > prefix.length() ) {
                srcId = callInNumber.substring(prefix.length());
            }
            // Drops one trailing comma. String.split would also discard a trailing empty field, so
            // "a,b," and "a,b" both yield two phones.
            if (phone_no.endsWith(",")){
                phone_no = phone_no.substring(0, phone_no.lastIndexOf(","));
            }
            String[] phones = phone_no.split(",");
            param_map.put("partnerId", partnerId);
            data.put("templateType", "SMS_EMAIL");
            // Variables are extracted only when the exact match fails and the regex match
            // succeeds. An exact template match, or no match at all, leaves context as an empty
            // object.
            if (templates==null ){
                templates = matcheTemplate(content);
                if (templates!=null){
                    template_str = templates[2];
                    // templates[2] is handed to getVarAndKey with the content; each returned
                    // name/value pair is copied into vars.
                    Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
                    newContent = templates[0];
                    if (su != null && su.size() > 0) {
                        for (String keymap : su.keySet()) {
                            String value = su.get(keymap);
                            vars.put(keymap, value);
                        }
                        log.info("获取到的vars为" + vars);
                    }
                }else{
                    log.info("为获取的到对应的模板");
                }
            }
            for (String phone : phones) {
                JSONObject msgData = new JSONObject();
                msgData.put("recipient", phone);
                // smsTaskUuid is taskId followed by the phone, the same key processResponse later
                // uses for the stored copy. emailTaskUuid is a fresh 32-character hex UUID for
                // each recipient. All records share one vars object.
                msgData.put("smsTaskUuid", taskid + phone);
                String uuid = UUID.randomUUID().toString().replaceAll("-", "");
                msgData.put("emailTaskUuid",uuid);
                msgData.put("context", vars);
                mappingData.add(msgData);
            }
            data.put("mappingData",mappingData);
            //DES加密
            dataDES = DESUtil.encrypt(key, mappingData.size() == 1 ? mappingData.getJSONObject(0).toJSONString() : mappingData.toJSONString().replaceAll("\\[|\\]",""));
            param_map.put("data", dataDES);
        } catch (Exception e) {
            log.error("fail_" + e.getMessage(), e);
        }
        return dataDES;
    }

    @Override
    public String sendSms(String send_url, SendRequest sendRequest,String charset){
        String result="1";
        String mdn =sendRequest.getMdn();
        String key = param.getString("key");
        long begin=System.currentTimeMillis();
        String param_map=createRequestmapJson(sendRequest);
        JSONArray array = new JSONArray();
        array.add(param_map);
        // An empty or null mdn skips the HTTP call and returns "1". The payload has already been
        // built by then.
        if("".equals(mdn) || mdn==null || param_map==null){
        } else {
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + DESUtil.decrypt(key,param_map));
            String resp = "";
            try {
                // If the post throws, resp stays "" and still goes to processResponse below, which
                // decides the result and any failure record.
                resp = HttpClientUtil.post(send_url, array.toJSONString(), charset);
                log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + DESUtil.decrypt(key,param_map) + ",resp:" + e.getMessage()
                        + " (" + duration + "ms)", e);
            }
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",processResponse:" + e.getMessage()
                        + " (" + duration + "ms)", e);
            }
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
        }
        return result;
    }


    @Override
    public String processResponse(SendRequest sendRequest, String resp){
        String result="1";
        String msgId="0";
        String desc="conn:fail";
        try{
            if(resp != null){
                JSONObject res = JSONObject.parseObject(resp);
                if ("20000".equals(res.getString("code"))){
                    result = "0";
                    String mdns = sendRequest.getMdn();
                    String taskid = sendRequest.getTaskId();
                    String[] phones = mdns.split(",");
                    // Each phone gets its own copy of the request, made by a JSON round trip so
                    // setMdn does not change the original. The copy is stored with the base
                    // class's expired value under taskId+phone, matching smsTaskUuid in the
                    // payload.
                    for (String phone: phones) {
                        String key = taskid+phone;
                        SendRequest one = JSON.parseObject(JSON.toJSONString(sendRequest), SendRequest.class);
                        one.setMdn(phone);
                        JedisUtil.setObject(6, key,one, expired);
                    }
                }else{
                    String errorMsg = res.getString("message");
                    result = res.getString("code");
                    // The stored description is capped at 10 characters; a 25-character message
                    // keeps only its first 10.
                    if(errorMsg.length()>10){
                        desc = errorMsg.substring(0,10);
                    }else{
                        desc = errorMsg;
                    }
                    writerSubmit(sendRequest, result,desc,msgId,false);
                }
            }
        }catch (Exception e) {
            // An exception records a failure with whatever result and desc were set before it was
            // thrown, "1" and "conn:fail" if nothing was parsed. A null resp returns "1" without
            // any record.
            writerSubmit(sendRequest, result,desc,msgId,false);
            e.printStackTrace();
            log.error(msgId + "_" + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    /**
     * Returns the first template entry whose element 1 equals the content exactly, or null. An
     * entry that throws, for example one with fewer than two elements, is logged and skipped.
     */
    public String[] containTemplate(String smsContent){
        List<String[]> list = templateReadThread.getTemplate();
        if(list!=null && list.size()>0){
            for(int i=0;i<list.size();i++){
                try{
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    if(smsContent!=null){
                        if(smsContent.equals(template_str)) {
                            return templates;
                        }
                    }
                }catch (Exception e) {
                    log.error("audit template:" +e.getMessage(), e);
                }
            }
            return null;
        }else{
            return null;
        }
    }
    /**
     * Element 1 of each entry is compiled as a regex and must match the whole trimmed content. The
     * pattern is recompiled on every call, and each miss is logged at info with the template and
     * content.
     */
    public String[] matcheTemplate(String smsContent){
        List<String[]> list = templateReadThread.getTemplate();
        if(list!=null && list.size()>0){
            for (int i=0;i<list.size();i++){
                try {
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    if (smsContent==null)
                        continue;
                    Pattern pattern1 = Pattern.compile(template_str);
                    Matcher matcher1 = pattern1.matcher(smsContent.trim());
                    if (matcher1.matches()){
                        return templates;
                    }
                    else {
                        log.info("tmp:<"+template_str+">,content:<"+smsContent+">");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("audit template:"+e.getMessage(),e);
                }
            }
            log.debug("isMatch:false");
            return null;
        }else{
            log.debug("isMatch:false");
            return null;
        }
    }

    /**
     * Runs DESUtil.decrypt and encrypt on literal values with results discarded, then prints a
     * random UUID with hyphens removed, 32 hex characters.
     */
    public static void main(String[] args) {
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        JSONObject jsons = new JSONObject();
        json.put("a",1);
        jsons.put("a",2);
        array.add(json);
        array.add(jsons);
        String s = "{\"smsTaskUuid\":\"21111810090190196113800000000\",\"recipient\":\"13800000000\",\"context\":\"{\"s_custNm\":\"root先生\",\"s_endDate\":\"2021-05-18\"}\",\"emailTaskUuid\":\"2eeb82c855ef4f4fabd79057651461e6\"}";
        String a = "zGp/FouGzelBJluaIp+4XUm6n914W0NTu+ikmxn85vKEhaYRTshNbLe8ijGt+srJ0k0P40+iH5i6umv+t4Sj2ld03y4aMEuuHFT/rRW2zeBaFeZVTODU5ip1BLgIorl1rXBWnchzqQAVwBFVCDmFiI8YwOTNtoVV8MUZ97SQbwhDTupgf47mwlNNAx8LnYn8vYwUB/Fk5qmyo/Mf0KkTmWPZ2983clDNK0oovU7e1ejcEqQv12r7qx9NwU/bNs/lPDq0eB1ReQayi+7mzxCLPaGS8hNadIEvdyuSQxfwByUtdKdDC83tFBSwPZ9f190xo/ewD1BpuFKXk87kbri/6TiVsKplpjJU/uCZaYBhocJ8axEFQMX11pSqUVU5WIVCmg9ICtYGN7e5pdA2RJ/zBvXRSPKO3mifaMmK4+S7s9DHij1dfFHE5B1EsfHwOnXXoE5zyNRR8P/epDlqtR27bmZpG+OGcyt+gcgUn7tgnUdHEjypaCYM97WUUwEDqA3xKlnx07EK4NB3phXm/HhKQHk7wnorG/42ggYgy090gQiG/koCqID/rApfQViGnZRUVzoMk005TRxzq84v66mvmZGGo6uMu3m8TkJTtlZUapPSBFS3/+a5ghBopxC2+45gOubcWXHm9rWJWwwiTGbO/zFs3qHkZVvD8gUlWKqotXw0//jqQ6rKn8BcLpFJaM88baVUcvwKRfuc0+34RPMIF5zcmkjbn/QrhmZ2jPS6bZsPEF+dHiHpGK3elTRlRp4IrYcMP7Cf+QK9UsQQ1SvmZ6Axy7i2hdONjhzbs2zFTnOzLEHPDk0AU+Xp/NAlrp5iyQy7a6OVWg8EDNpB7LuTtGr/aoWyQlHZb0aaBcEf5NvwZ5KIgfSc3YprnLCO72Xxc2zu2/nDQZ+t1sYvEdp7JYtLAuyo5hjHv9tcYxKVPXZivsc4HpUZ0C7ggLUrrFNPbTyHlFJ0Qi1R8mek9qSVRy9xi6spZm5LSANHkmJT0WEvu81guBM/3vkhKNCTasGCC8++OOo36sOuZphxhaQJPPfXa/iw89yYzB7hjOwvTH9olnD0SbnRiR8jY0hBFSGtum6yBPMq+BtFKK/JV5Eld0pt3+pQm+g2CG0lDmY//U0m3Faf8C9blVNr5vVHa8x2mlMwRx3+j3Pl5vc77dSZ42gmp8WI5wiOWo3wvQqSm6ajYNubU+s69UXe9ZXxUc2H5cOlaT5HI/NftarQNn8YOn3rxo2/ewHZxfauEOcRQ2EXvEM/q9Caswsfk9gdSvZXHkl7piPQkUUOQVPuk0y1X09c18JoaHVDKFQxfmts/PgqWHDS2HKt2iRZqStuSLvMW8z1P4yLwDogRquhzNMaVIRVWXgn3iSD3AJGohFIc/9pv8Q1EJfkK3YpwNbO3HhtcwaTxAALTCB8alAco0DCA2S7UkndYROpcaD17JQ3T65T8p4g6pCgJZ50q9rnxoODxAGYFOSOLpUvaVD9jAgV4JmOzTaWbJSDIU+042zl5pPSoiU7adRYeBI0ABDRl4LfvcjcLe8amLb86nkV+B8n8KQ9j9o/k7qAOonJVSlPUkdUh3wk07OkI98OaIPclzObhlkkzIsyIYrdPiV2hFlnEg==";
        String key = "YOUR_DES_KEY";
        DESUtil.decrypt(key,a);
        DESUtil.encrypt(key,s);
        String str = UUID.randomUUID().toString().replaceAll("-","");
        System.out.println(str);
    }

}
