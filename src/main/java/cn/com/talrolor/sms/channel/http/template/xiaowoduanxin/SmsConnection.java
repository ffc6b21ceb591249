/*
 * Sends SMS through an HTTP task endpoint by building a signed form request from a SendRequest and
 * turning the JSON reply into a submit record. sendSms(SendRequest) creates the TemplateReadThread
 * for the channel on first use, applies speed control and appends the task path to the configured
 * base URL before calling the inherited sendSms(url, request, charset). createRequestmap first
 * looks for a stored template equal to the whole message, then falls back to TemplateStringUtilV2
 * matching to extract variables. It signs the fields with an MD5 of a URL-encoded parameter
 * string. createRequestmap and containTemplate rely on the template thread that only
 * sendSms(SendRequest) creates.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowoduanxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");

    /**
     * Created on the first sendSms call with that request's channel id and reused afterwards, so
     * later requests from another channel still read the first channel's templates.
     */
    private TemplateReadThread templateReadThread = null;
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    @Override
    public String sendSms(SendRequest sendRequest) {
        if (templateReadThread == null) {
            templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
        }
        // A positive "speed" parameter goes to controlSpeed; a missing, zero or negative value
        // goes to getSpeed instead.
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        String send_url = param.getString("sendurl");
        // createRequestmap appends the same path, and the signature covers the full URL, so both
        // places must stay identical.
        send_url = send_url+"/rest/v1.0/task/ad";

        return this.sendSms(send_url, sendRequest, "UTF-8");
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String,String> param_map = new HashMap<>();
        try {
            String content = sendRequest.getContent();
            // Every line-break form becomes a form feed before matching and signing, e.g. "a\r\nb"
            // and "a\nb" both become "a\fb"; \r\n is replaced first so it yields one \f, not two.
            content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
            String newTime = fastd.format(new Date());
            String srcId = "";
            String api_key = param.getString("api_key");
            String send_url = param.getString("sendurl");
            send_url = send_url+"/rest/v1.0/task/ad";
            String secret_key = param.getString("secret_key");
            String phone_no = sendRequest.getMdn();
            String callInNumber = sendRequest.getCallMdn();
            //时间戳，单位秒
            Number timestamp=System.currentTimeMillis()/1000;
            String prefix  = param.getString("prefix");
            JSONObject vars = new JSONObject();
            String[] templates = this.containTemplate(content);
            String newContent = content;
            String sign = "";
            // The extension number is the calling number minus the configured prefix, e.g. prefix
            // "1069" and call number "106912345" give "12345". A call number no longer than the
            // prefix leaves it empty, and a null call number with a prefix set throws and is
            // caught below.
            if(prefix!=null&&!"".equals(prefix)) {
                if (callInNumber.length() > prefix.length()) {
                    srcId = callInNumber.substring(prefix.length());
                }
            }
            // Only one trailing comma is dropped, e.g. "13800000000," becomes "13800000000".
            if(phone_no.endsWith(",")) {
                phone_no = phone_no.substring(0,phone_no.lastIndexOf(","));
            }
            // Exact match: the stored template id (entry index 0) is sent without vars, and the
            // signature omits vars.
            if(templates != null) {
                newContent = templates[0];
                param_map.put("template_id", newContent);
                // The signature is the MD5 of the URL-encoded string "POST" + URL + key=value
                // pairs in alphabetical key order + secret key. extNo enters it only when an
                // extension exists, which matches whether extNo is sent below.
                sign = MD5Util.getMD5(URLEncoder.encode("POST" + send_url + "api_key=" + api_key + "phone_no=" + phone_no + "template_id=" + newContent
                        + "timestamp=" + timestamp + secret_key, "utf-8"));
                if(StringUtils.isNotBlank(srcId)) {
                sign = MD5Util.getMD5(URLEncoder.encode("POST" + send_url + "api_key=" + api_key +"extNo="+srcId +"phone_no=" + phone_no + "template_id=" + newContent
                        + "timestamp=" + timestamp + secret_key, "utf-8"));
                }
            } else {
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
                templates = templateStringUtilV2.matcheTemplate(content);
                if (templates != null) {
                    String template_str = templates[2];
                    Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
                    newContent = templates[0];
                    String newContent1 = "";
                    // template_id and vars are sent only when at least one variable was extracted.
                    // Without a match or variables neither is sent, yet the signature still uses
                    // newContent (the whole content when nothing matched) and an empty vars
                    // object.
                    if (su != null && su.size() > 0) {
                        Set<String> set = su.keySet();
                        Iterator<String> it = set.iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = su.get(key);
                            vars.put(key, value);
                        }
                        log.info("获取到的vars为"+vars);
                        param_map.put("vars", vars.toString());
                        param_map.put("template_id", newContent);
                    }
                }
                sign = MD5Util.getMD5(URLEncoder.encode("POST" + send_url + "api_key=" + api_key + "phone_no=" + phone_no + "template_id=" + newContent
                        + "timestamp=" + timestamp + "vars=" + vars + secret_key, "utf-8"));
                if(StringUtils.isNotBlank(srcId)) {
                    sign = MD5Util.getMD5(URLEncoder.encode("POST" + send_url + "api_key=" + api_key +"extNo="+srcId +"phone_no=" + phone_no + "template_id=" + newContent
                            + "timestamp=" + timestamp + "vars=" + vars + secret_key, "utf-8"));
                }
            }
            param_map.put("api_key",api_key);
            if(StringUtils.isNotBlank(srcId)) {
                param_map.put("extNo", srcId);
            }
            param_map.put("timestamp", timestamp.toString());
            param_map.put("phone_no", phone_no);
            param_map.put("sign", sign);

        } catch (Exception e) {
            log.error("fail_"+e.getMessage(),e);
        }
        return param_map;
    }

    /***
     * 判断模板库的模板内容是否和该审核内容一致
     * **/
    public String[] containTemplate(String smsContent) {
        // Returns the first entry whose index 1 equals the whole normalized content. A null or
        // empty list, or no match, returns null. An entry that throws, such as one with fewer than
        // two elements, is logged and skipped.
        List<String[]> list = templateReadThread.getTemplate();
        if(list != null && list.size() > 0){
            for (int i = 0; i < list.size(); i++) {
                try {
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    if(smsContent != null && smsContent.equals(template_str)){
                        return templates;
                    }
                } catch (Exception e) {
                    log.error("audit template:" + e.getMessage(),e);
                }
            }
            return null;
        }else{
            return null;
        }
    }
    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // The defaults describe a failed connection, and they are recorded unchanged when resp is
        // null.
        String result="1";
        String msgId="0";
        String desc="conn:fail";
        try {
            if (resp!=null) {
                JSONObject res = JSONObject.parseObject(resp);
                if ("200".equals(res.getString("ret_code"))){
                    result="0";
                    // resp holds the inner JSON as a string, so it is parsed a second time to read
                    // task_id.
                    String respMsg = res.getString("resp");
                    JSONObject respJSON = JSONObject.parseObject(respMsg);
                    msgId = respJSON.getString("task_id");
                }else{
                    String errorMsg = res.getString("error_msg");
                    // On failure the provider's ret_code itself becomes the result. desc keeps at
                    // most the first 10 characters of error_msg, e.g. "invalid api key" becomes
                    // "invalid ap".
                    result =res.getString("ret_code");
                    if(errorMsg.length()>10) {
                        desc = errorMsg.substring(0,10);
                    }else {
                        desc=errorMsg;
                    }
                }
            }
            writerSubmit(sendRequest, result, desc, msgId,false);
        } catch (Exception e) {
            // The outcome is still recorded with whatever values were set before the exception;
            // for example, a missing error_msg leaves result as ret_code and desc as "conn:fail".
            writerSubmit(sendRequest, result, desc, msgId,false);
            e.printStackTrace();
            log.error(msgId+"_"+e.getMessage(),e);
        }
        return result;
    }
}
