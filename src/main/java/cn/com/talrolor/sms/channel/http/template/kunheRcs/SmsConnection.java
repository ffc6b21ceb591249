/*
 * Sends RCS template messages over HTTP for one channel and records each submit result. sendSms
 * builds the endpoint URL, starts the template reader on first use and applies speed control. It
 * then hands off to sendSmsJson, which gets a signed JSON body from createRequestJSON, posts it
 * and passes the raw reply to processResponse. The reader in templateReadThread is shared state
 * read by containTemplate and by the fallback matcher, so sendSms must run before the request
 * builder.
 */
package cn.com.talrolor.sms.channel.http.template.kunheRcs;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信连接记录类
 *
 */
public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Created by sendSms with the channel id of the first request and reused after that;
     * containTemplate reads it without a null check.
     */
    private TemplateReadThread templateReadThread = null;//模板线程

    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        // The configured sendurl is only a base; the fixed mass-send path is appended on every
        // call.
        send_url = send_url + "/api/rcs/sendMessageMass";

        //模板线程初始化
        if (templateReadThread == null) {
            log.info("templateReadThreadStart");
            this.templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
        }
        //流速控制
        Integer speed = param.getInteger("speed");
        // A positive configured speed goes to controlSpeed together with the parameters; a
        // missing, zero or negative value falls back to getSpeed.
        if (speed != null && speed > 0) speedUtil.controlSpeed(speed, param);
        else speedUtil.getSpeed(param);

        return sendSmsJson(send_url, sendRequest, "UTF-8");
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        // Returns null: this channel sends a JSON body, and sendSmsJson builds it with
        // createRequestJSON instead.
        return null;
    }


    public JSONObject createRequestJSON(SendRequest sendRequest) {
        log.info("sendRequest:" + sendRequest);
        JSONObject param_map = new JSONObject();
        String pszSubPort = "";

        try {
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();

            String userName = param.getString("userName");

            Long timestamp = System.currentTimeMillis();
            String password = param.getString("password");
            // The sign is the MD5 of userName, the millisecond timestamp and the MD5 of the
            // password joined as text, e.g. for userName demo and timestamp 123 it is
            // MD5("demo123" + MD5(password)); the same timestamp goes into the body.
            String sign = MD5Util.getMD5(userName + timestamp + MD5Util.getMD5(password));
            // Only one trailing comma is dropped, so "a,b," becomes "a,b" and later splits into
            // two phone entries.
            if (mdn.endsWith(",")) mdn = mdn.substring(0, mdn.lastIndexOf(","));

            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                pszSubPort = callMdn.substring(prefix.length());
            }
            // An exact match of the whole content against a stored template text means there are
            // no variables, so only the id is taken and no params object is added.
            String[] templates = this.containTemplate(content);
            //渠道模板APPId
            String templateId = null;
            if (templates != null) {
                templateId = templates[0];
            } else {
                TemplateStringUtilV2 templateStringUtil = new TemplateStringUtilV2(templateReadThread);
                // The matcher's result carries the id at index 0 and the template text at index 2;
                // getVarAndKey pulls the variable values out of the content by comparing it with
                // that text.
                templates = templateStringUtil.matcheTemplate(content);
                log.info("templates:" + JSONArray.toJSONString(templates));
                JSONObject templateParam = new JSONObject();
                if (templates != null) {
                    String template_str = templates[2];
                    Map<String, String> su = templateStringUtil.getVarAndKey(content, template_str);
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
                    param_map.put("params", templateParam);
                }
            }

            String[] mdns = mdn.split(",");
            JSONArray mdnJson = new JSONArray();
            for (String m : mdns) {
                mdnJson.add(m);
            }

            param_map.put("userName", userName);
            // templateId must be numeric text; if parsing throws, the catch below logs it and the
            // map is returned without any field from this line on.
            param_map.put("templateId", Integer.valueOf(templateId));
            param_map.put("phoneList", mdnJson);
            param_map.put("timestamp", timestamp);
            param_map.put("sign", sign);
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }

        return param_map;
    }

    @Override
    public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
        // "0" means submitted and "1" failed; when mdn is null or empty nothing is posted, no
        // submit record is written and "1" is returned.
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();

        JSONObject param_map = createRequestJSON(sendRequest);
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            String resp = "1";
            try {
                // If the post throws, resp keeps its initial "1" and processResponse still runs.
                resp = HttpClientUtil.post(send_url, param_map, charset, false);
                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + resp
                        + " (" + duration + "ms)");
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + e.getMessage()
                        + " (" + duration + "ms)", e);
            }
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",processResponse:"
                        + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }

    /**
     * Only a code field equal to the string "0" counts as success and supplies msgId; any other
     * code keeps "1" and uses the server message as desc, and a null resp keeps msgId "0" and desc
     * "conn:fail". writerSubmit is called on success, failure and parse error alike.
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String msgId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                if ("0".equals(res.getString("code"))) {
                    result = "0";
                    msgId = res.getString("msgId");
                } else {
                    desc = res.getString("message");
                }
            }
            writerSubmit(sendRequest, result, desc, msgId, true);
        } catch (Exception e) {
            writerSubmit(sendRequest, result, desc, msgId, true);
            e.printStackTrace();
            log.error(msgId + "_" + e.getMessage(), e);
        }
        return result;
    }


    /**
     * Scans the reader's list for an entry whose text at index 1 equals the whole content and
     * returns that entry, or null when none matches or the list is empty; a malformed entry is
     * logged and skipped.
     */
    public String[] containTemplate(String smsContent) {
        List<String[]> list = templateReadThread.getTemplate();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    if (smsContent != null && smsContent.equals(template_str)) return templates;
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("audit template:" + e);
                }
            }
        } else return null;
        return null;
    }

    /**
     * Compares replace, which turns every 】 into | and drops every 【, with replaceFirst, which
     * rewrites only the leading signature bracket pair.
     */
    public static void main(String[] args) {
        String content = "【示例商户】尊敬的联通客户，您领取的专属权益【示例商户30天免息券】已到账，请前往联通手机营业厅APP-沃信用分-借现金查看使用。回TD退订 ";
        System.out.println(content.replace("】", "|").replace("【", ""));
        System.out.println(content.replaceFirst("】", "|").replaceFirst("【", ""));
    }

}
