/*
 * Sends one SMS per call to an HTTP gateway and records the submit result. sendSms(SendRequest)
 * builds the URL, creates the template reader on first use and throttles. It then calls the
 * three-argument sendSms, which builds form parameters with createRequestmap, posts them and hands
 * the reply to processResponse. createRequestmap picks a template id, either by an exact content
 * match through containTemplate or by pattern matching, and adds template variables as JSON. The
 * template reader is instance state, so the SendRequest overload must run before the others read
 * it.
 */
package cn.com.talrolor.sms.channel.http.template.luhuanAim;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    private static String parsePattern = "([^=&]+)=([^&]*)"; //锁定=之后不包括=或&字符的子串
    private static Pattern pattern = Pattern.compile(parsePattern);
    /**
     * Held per connection instance and used on every send before the post.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Created lazily on the first sendSms(SendRequest) call and reused afterwards; containTemplate
     * reads it, so it is null until that overload has run.
     */
    private TemplateReadThread templateReadThread = null;



    public SmsConnection() {
        super();
    }

    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        // The gateway path is appended directly to the configured sendurl value, so that value
        // holds only the base address.
        send_url = send_url + "/sms/Api/Aim/Send.do";
        if (templateReadThread == null) {
            // The reader is bound to the channel id of the first request; later requests on this
            // instance reuse it even if their channel id differs.
            templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
        }

        Integer speed = param.getInteger("speed");

        // A positive configured speed goes to controlSpeed with that rate; a missing, zero or
        // negative one falls back to getSpeed with the channel parameters.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            // 循环监测速度不超出通道最大速度
            speedUtil.getSpeed(param);
        }

        return sendSms(send_url, sendRequest, "utf-8");
    }

    /**
     * 向网关发短信
     *
     * @param send_url
     * @param sendRequest
     * @param charset
     * @return
     */
    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {

        // Stays "1" when the number is empty or null; then no request is sent and nothing is
        // reported.
        String result = "1";
        String resp;
        String mdn = sendRequest.getMdn();

        long e, st, begin = System.currentTimeMillis();
        Map<String, String> param_map = this.createRequestmap(sendRequest);
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            // 日志中隐藏密码
            Map<String, String> log_map = new HashMap<String, String>(param_map);
            if (log_map.containsKey("Password")) {
                log_map.put("Password", "******");
            }
            // Preset so that a failed post still reaches processResponse; this text has no = or &,
            // so it is parsed as a failure with desc connection:fail and still reported.
            resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            try {
                st = System.currentTimeMillis();
                resp = HttpClientUtil.post(send_url, param_map, charset);
                // Success timing covers only the post; the catch below measures from begin, which
                // also includes building the parameters.
                e = System.currentTimeMillis() - st;
                log.info(channelId + "," + Thread.currentThread().getName() +
                        ",send_url:" + send_url + ",param_map:" + log_map +
                        ",resp:" + resp + " (" + e + "ms)");
            } catch (Exception e0) {
                e = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() +
                        ",send_url:" + send_url + ",param_map:" + log_map +
                        ",resp:" + e0.getMessage() + " (" + e + "ms)", e0);
            }
            try {
                // Runs whether the post succeeded or not, so each attempted send is reported.
                result = processResponse(sendRequest, resp);
            } catch (Exception e1) {
                e = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() +
                        ",send_url:" + send_url + ",param_map:" + log_map +
                        ",processResponse:" + e1.getMessage() + " (" + e + "ms)", e1);
            }
        }
        return result;
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix)) {
                // The prefix is removed by length only: prefix 1065 and callMdn 106512 give srcId
                // 12. A callMdn not longer than the prefix leaves srcId empty and subPort unset.
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }
            // Only one trailing comma is dropped, e.g. 111,222, becomes 111,222.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String SpCode = param.getString("SpCode");
            String loginName = param.getString("LoginName");
            String password = param.getString("Password");
            String UnSupport = param.getString("UnSupport");
            String urlType = param.getString("urlType");
            String paramUrl = param.getString("paramUrl");
            param_map.put("SpCode", SpCode);
            param_map.put("LoginName", loginName);
            param_map.put("Password", password);
            param_map.put("MessageContent", content);
            param_map.put("UserNumber", mdn);
            // Optional keys are sent only when configured with a non-empty value.
            if(!StringUtil.isNullOrEmpty(UnSupport)){
                param_map.put("UnSupport", UnSupport);
            }
            if(!StringUtil.isNullOrEmpty(urlType)){
                param_map.put("urlType", urlType);
            }
            if (!StringUtil.isNullOrEmpty(srcId)) {
                param_map.put("subPort", srcId);
            }
            // Line breaks become form feeds only for template matching, e.g. a\r\nb and a\nb both
            // become a\fb; MessageContent was already stored with the original text.
            content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");

            String[] templates = containTemplate(content);
            String newContent = "";
            // An exact match supplies the template id in element 0 and sends no vars.
            if (templates != null) {// 已经存在模板的情况
                newContent = templates[0];
                log.info("第一个if中的newContent为：" + newContent);
            } else {
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
                // Fallback path: element 0 is the template id and element 2 the template text used
                // to pull variable values out of the content.
                templates = templateStringUtilV2.matcheTemplatePattern(content);
                log.info("template为空" + templates);
                if (templates != null) {
                    log.info("进入第二个if");
                    JSONObject jp = new JSONObject();
                    String template_str = templates[2];

                    Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
                    for (Iterator<String> s = su.keySet().iterator(); s.hasNext(); ) {
                        String key = s.next();
                        String val = su.get(key);
                        if(!StringUtil.isNullOrEmpty(val)){
                            val = val.trim();
                        }
                        su.put(key, val);
                    }
                    // Keys starting with default are dropped before counting, so they affect
                    // neither vars nor the size used below.
                    su.keySet().removeIf(k -> k != null && k.startsWith("default"));
                    if(!StringUtil.isNullOrEmpty(paramUrl)){
                        String str = su.get("shortCode");
                        if(StringUtil.isNullOrEmpty(str)){
                            // Without shortCode, the last numbered value is repeated under the
                            // next number: with param1 and param2, size is 2 and param2's value is
                            // copied to param3.
                            int i = su.size();
                            int j = i+1;
                            String val = su.get("param"+i);
                            if(!StringUtil.isNullOrEmpty(val)){
                                val = val.trim();
                            }
                            su.put("param"+j, val);
                        }else{
                            String val = su.get("shortCode");
                            if(!StringUtil.isNullOrEmpty(val)){
                                val = val.trim();
                            }
                            // With shortCode present, its trimmed value is duplicated under
                            // shortCode1.
                            su.put("shortCode1", val);
                        }
                    }
                    newContent = templates[0];
                    param_map.put("vars", JSONObject.toJSONString(su));
                }
            }
            // Empty string when neither matching path found a template; in that case no vars key
            // is sent.
            param_map.put("templateId", newContent);
        } catch (Exception e) {
            // On any exception the partly filled map is still returned and posted, lacking the
            // keys not yet added.
            log.error(" fail_" + e.getMessage(), e);
        }
        return param_map;
    }


    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "connection:fail";
        try {
            if (resp != null && !"".equals(resp)) {
                // Both separators are required, otherwise the defaults stand. Fields are read by
                // position, not by key: a=0&b=x&c=123 gives code 0 and smsId 123, while a=5&b=err
                // gives desc err.
                if (resp.contains("=") && resp.contains("&")) {
                    String[] resp_group = resp.split("&");
                    String tmp = resp_group[0];
                    String code = tmp.split("=")[1];
                    if ("0".equals(code)) {
                        String tmp2 = resp_group[2];
                        smsId = tmp2.split("=")[1];
                        result = "0";
                    } else {
                        String tmp3 = resp_group[1];
                        desc = tmp3.split("=")[1];
                    }
                }
            }
        } catch (Exception e) {
            log.error(resp + "_" + e.getMessage(), e);
        } finally {
            // Runs even when parsing throws, so the submit is reported with whatever was set; a
            // reply with code 0 but no third pair keeps result 1 and smsId 0.
            writerSubmit(sendRequest, result, desc, smsId, false);
        }
        return result;
    }

    public String[] containTemplate(String smsContent) {
        // Needs templateReadThread set by sendSms(SendRequest); if it is null this throws, and
        // createRequestmap catches it before templateId is added.
        List<String[]> list = templateReadThread.getTemplate();
        String[] templates;
        String template_str;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    templates = list.get(i);
                    template_str = templates[1];
                    log.debug("<" + template_str + "><" + smsContent + ">");
                    // The match is exact against element 1 of the normalized content; the first
                    // matching row wins.
                    if (smsContent != null && smsContent.equals(template_str)) {
                        return templates;
                    }
                } catch (Exception e) {
                    log.error("audit template:" + e.getMessage(), e);
                }
            }
        }
        return null;
    }


}
