/*
 * Sends template SMS by HTTP GET: the text is matched to a template, its variables are extracted
 * and a signed request is built. sendSms(SendRequest) creates a TemplateReadThread for the channel
 * on the first send, applies rate control and calls the three-argument sendSms. That method builds
 * the parameters with createRequestmap, turns them into a query string with getUrl, adds the
 * X-APP-ID and X-APP-KEY headers and passes the JSON reply to processResponse. Content that
 * matches no template is not sent and gets a submit record with result "2".
 */
package cn.com.talrolor.sms.channel.http.template.yizhifu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    // 速率控制类
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    /**
     * Stays null until the first sendSms(SendRequest); containTemplate and TemplateStringUtilV2
     * read templates from it, so createRequestmap fails (and returns an empty map) if it is called
     * before that.
     */
    private TemplateReadThread templateReadThread = null;

    @Override
    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        if (templateReadThread == null) {
            log.info("templateReadThreadStart");
            templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
        }
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        // The body is sent as a UTF-8 query string rather than a form post.
        return sendSms(send_url, sendRequest, "UTF-8");
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            // Every line break becomes a form feed before matching, so "a\r\nb\nc" is compared to
            // templates as "a\fb\fc".
            content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
            String callMdn = sendRequest.getCallMdn();
            String spId = sendRequest.getSpId();
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }
            long begin = System.currentTimeMillis();
            // An exact text match is tried first; it gives the template id in element 0 and sends
            // no template variables.
            String[] templates = containTemplate(content);
            JSONObject templateParam = new JSONObject();
            String templateId = null;
            if (templates != null) {
                templateId = templates[0];
                log.info(channelId + ",taskId:" + sendRequest.getTaskId() + ",mdn:" + sendRequest.getMdn() + "第一个if中的templateId为：" + templateId + ",t:" + (System.currentTimeMillis() - begin) + "ms");

            } else {
                long begin2 = System.currentTimeMillis();
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
                // When no exact match exists, a pattern match is tried; a null result makes
                // createRequestmap return null, which sendSms records as "param null" with result
                // "2".
                templates = templateStringUtilV2.matcheTemplatePattern(content);

                if (templates == null) {
                    return null;
                } else {
                    log.info(channelId + ",taskId:" + sendRequest.getTaskId() + ",mdn:" + sendRequest.getMdn() + "进入第二个if,t:" + (System.currentTimeMillis() - begin2) + "ms");

                    // Element 2 is the template text that getVarAndKey uses to pull variable
                    // name/value pairs out of the content, which become templateParams.
                    String template_str = templates[2];

                    Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
                    log.info("su:" + su);

                    templateId = templates[0];

                    if (su != null && su.size() > 0) {

                        Iterator<String> it = su.keySet().iterator();

                        while (it.hasNext()) {
                            String key = it.next();

                            String value = su.get(key);
                            templateParam.put(key, value);
                        }
                    }
                }
            }

            String appKey = param.getString("appKey");
            String appSecret = param.getString("appSecret");
            String callBackUrl = param.getString("callBackUrl");
            String sendNumber = param.getString("sendNumber");

            param_map.put("apiMethod", "smsSendTemplate");
            param_map.put("apiName", "atomicApiService");
            param_map.put("appKey", appKey);

            // A fresh 32-character hex request id per call, since the dashes of the UUID are
            // removed.
            param_map.put("id", UUID.randomUUID().toString().replace("-", ""));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("targetNumber", mdn);
            jsonObject.put("templateCode", templateId);
            jsonObject.put("sendNumber", sendNumber);
            // callBackUrl is only sent when configured, and templateParams only when variables
            // were extracted.
            if (!StringUtil.isNullOrEmpty(callBackUrl)) {
                jsonObject.put("callBackUrl", callBackUrl);
            }

            if (templateParam.size() > 0) {
                jsonObject.put("templateParams", templateParam);
            }

            param_map.put("params", jsonObject.toJSONString());
            param_map.put("timestamp", fast2.format(new Date()));
            param_map.put("version", "2.0");

            // The sign covers every entry put so far, so it must be added last; any parameter put
            // after this line would not be covered.
            String sign = getSign(param_map, appSecret);
            param_map.put("sign", sign);

        } catch (Exception e) {
            // On an exception the map is returned with the entries put so far, possibly without
            // sign; an empty map leads sendSms to record result "2".
            log.error(channelId + ",taskId:" + sendRequest.getTaskId() + ",mdn:" + sendRequest.getMdn() + ",error:" + e.getMessage(), e);
        }
        return param_map;
    }

    /**
     * The reply is expected as an object with a top-level id and a "data" object holding sendCode
     * and sendMsg. sendCode "0000" sets result "0" and stores the reply's id as smsId; any other
     * code keeps result "1" with sendMsg as desc.
     */
    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";

        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                JSONObject jsonObject = res.getJSONObject("data");
                String sendCode = jsonObject.getString("sendCode");
                String sendMsg = jsonObject.getString("sendMsg");
                if ("0000".equals(sendCode)) {
                    result = "0";
                    smsId = res.getString("id");
                } else {
                    desc = sendMsg;

                }
            }
            writerSubmitWithoutMdn(sendRequest, result, desc, smsId, true);
        } catch (Exception e) {
            // A reply with no "data" object, such as the timeout placeholder, throws on the lookup
            // and ends here, so a submit record with desc "conn:fail" is still written.
            writerSubmitWithoutMdn(sendRequest, result, desc, smsId, true);

            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }

        return result;

    }

    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        // The map is built before the mdn check, so template matching runs even for a null or
        // empty mdn; such an mdn then returns "1" with no record.
        Map<String, String> param_map = createRequestmap(sendRequest);

        if (!"".equals(mdn) && mdn != null) {
            if (param_map != null && param_map.size() > 0) {

                String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";

                Map<String, String> header = new HashMap<String, String>();

                String xAppId = param.getString("X-APP-ID");
                String xAppKey = param.getString("X-APP-KEY");
                // getUrl throws NullPointerException on a null parameter value, for example an
                // unset appKey, and that exception is not caught in this method.
                String url = getUrl(param_map, send_url);
                header.put("X-APP-ID", xAppId);
                header.put("X-APP-KEY", xAppKey);

                // 日志中不输出密钥
                Map<String, String> log_header = new HashMap<String, String>(header);
                log_header.put("X-APP-KEY", "******");

                long begin2 = System.currentTimeMillis();
                try {
                    resp = HttpClientUtil.get(url, charset, header);
                    long end = System.currentTimeMillis();
                    // t1 covers the template matching and signing as well as the call, while t2
                    // covers only the HTTP call.
                    long t1 = end - begin;
                    long t2 = end - begin2;

                    log.info("sendurl:" + url + ",channelId:" + channelId + ",param:" + param_map + ",header:" + log_header + ",resp:" + resp + " t1:" + t1 + "ms,t2:" + t2 + "ms");
                } catch (Exception e) {
                    long end = System.currentTimeMillis();
                    long t1 = end - begin;
                    long t2 = end - begin2;
                    log.error("sendurl:" + url + ",channelId:" + channelId + ",param:" + param_map + ",header:" + log_header + ",resp:" + resp + " t1:" + t1 + "ms,t2:" + t2 + "ms,error:" + e.getMessage(), e);
                }

                try {
                    result = processResponse(sendRequest, resp);
                } catch (Exception e) {
                    log.error(channelId + ":" + "param:" + param_map + ",processResponse:" + e.getMessage(), e);
                }
            } else {
                writerSubmit(sendRequest, "2", "param null", "0", false);

            }
        }

        return result;

    }

    // 按参数名排序后拼接参数值和 appSecret，取 MD5 作为签名
    private String getSign(Map<String, String> param, String appSecret) throws UnsupportedEncodingException {

        List<String> listParams = new ArrayList<String>();
        for (Map.Entry<String, String> entry : param.entrySet()) {
            listParams.add(entry.getKey());
        }
        Collections.sort(listParams);
        StringBuffer sb = new StringBuffer(100);
        for (String paramName : listParams) {
            sb.append(param.get(paramName));
        }
        sb.append(appSecret);
        return DigestUtils.md5Hex(sb.toString().getBytes("UTF-8"));
    }

    /**
     * Keys follow the map's own iteration order, each value is URL-encoded as UTF-8, and the
     * string ends with a trailing "&".
     */
    private String getUrl(Map<String, String> param, String send_url) {
        String input_char = "utf-8";
        StringBuffer parameter = new StringBuffer("");
        parameter.append(send_url).append("?");
        List<String> keys = new ArrayList<String>(param.keySet());

        for (int i = 0; i < keys.size(); i++) {
            try {
                parameter.append(keys.get(i)).append("=").append(URLEncoder.encode(param.get(keys.get(i)), input_char)).append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return parameter.toString();
    }

    // 内容与模板完全相同时返回该模板
    private String[] containTemplate(String smsContent) {
        // Each entry holds the template id in element 0 and its text in element 1; the first entry
        // whose text equals the content wins, and an entry that throws is logged and skipped.
        List<String[]> list = templateReadThread.getOrdinaryTemp();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    if (smsContent != null && (smsContent.equals(template_str))) {
                        log.info("" + "<" + templates[0] + ">" + "<" + smsContent + ">");
                        return templates;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("audit template:" + e);
                }
            }

        } else {
            return null;
        }
        return null;
    }

}
