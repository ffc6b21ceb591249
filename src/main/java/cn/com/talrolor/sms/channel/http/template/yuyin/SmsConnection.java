/*
 * Sends a voice outbound call request for each SendRequest and records how the gateway answered.
 * sendSms appends the outbound path to the channel's "sendurl" and throttles the caller.
 * sendSmsJson then builds the JSON body, posts it and passes the reply to processResponse.
 * createRequestJson needs the content to fit an approved template: first an exact text match
 * against the templates held by TemplateReadThread, then a pattern match whose extracted variables
 * go into each phone entry. An accepted reply's taskId is pushed onto the Redis list "yuyin_rpt"
 * for the report poller. templateReadThread is created lazily in sendSms, so sendSms must run
 * before containTemplate or createRequestJson.
 */
package cn.com.talrolor.sms.channel.http.template.yuyin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Holds the throttling state for this connection, so all sends through one instance share one
     * rate limit.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Built once from the first request's channel id, and reused for every later request on this
     * instance.
     */
    private TemplateReadThread templateReadThread = null;
    private Long timestamp;

    public String sendSms(SendRequest sendRequest) {
    // Created on the first call only; containTemplate dereferences it, so it must exist before the
    // request body is built.
    if (templateReadThread == null) {
        templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
    }
    String send_url = param.getString("sendurl");

    timestamp = System.currentTimeMillis();// 获取下时间戳
    // The suffix is appended on every call, so the "sendurl" parameter must hold only the base
    // address.
    send_url +="/hb/commons/outbound";

    Integer speed = param.getInteger("speed");
    // A positive configured speed goes to controlSpeed; a missing, zero or negative value falls
    // through to getSpeed instead.
    if (speed != null && speed > 0) {// 如果speed不为零，则进行对应流速限制
        speedUtil.controlSpeed(speed, param);
    } else {// 没读取到配置，则做休眠操作
        speedUtil.getSpeed(param);
    }

    return sendSmsJson(send_url, sendRequest, "UTF-8");
}

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
    return null;
}

    public JSONObject createRequestJson(SendRequest sendRequest) {
    log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
    JSONObject param_json = new JSONObject();
    try {
        String srcId = "";
        String mdn = sendRequest.getMdn();
        String content = sendRequest.getContent();
        String callMdn = sendRequest.getCallMdn();
        // Removes one trailing comma only, so "a,b," becomes "a,b".
        if (mdn.endsWith(",")) {
            mdn = mdn.substring(0, mdn.lastIndexOf(","));
        }
        String prefix = param.getString("prefix");
        // The prefix is cut off the calling number only when the number is longer than it; with
        // prefix "1065" and callMdn "106512", srcId becomes "12".
        if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
            srcId = callMdn.substring(prefix.length());
        }

        // Each comma-separated number becomes its own entry in infoList, and they all share one
        // templateId.
        String[] groupMdn = mdn.split(",");

        String[] templates = containTemplate(content);
        String templateId = "";
        JSONArray infoList = new JSONArray();
        // On an exact match the content is the template text itself, so each entry carries only
        // phoneNo and no variables.
        if (templates != null) {
            templateId = templates[0];
            log.info(channelId + "," + "taskId:" + sendRequest.getTaskId() + "，第一个if中的templateId为：" + templateId);

            for (String phone : groupMdn) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phoneNo", phone);
                infoList.add(jsonObject);
            }
        } else {
            // 未直接命中模板时，按模板格式匹配并提取变量
            TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
            // Element 0 is the template id and element 2 the template string used for variable
            // extraction. A null result makes this method return null, which sendSmsJson records
            // as result "2" with "param null".
            templates = templateStringUtilV2.matcheTemplatePattern(content);
            if (templates == null) {
                return null;
            }

            log.info(channelId + "," + "taskId:" + sendRequest.getTaskId() + "，进入第二个if");

            String template_str = templates[2];
            // putAll runs after phoneNo is set, so a template variable named phoneNo would replace
            // the number in that entry.
            Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
            templateId = templates[0];// 模板id

            for (String phone : groupMdn) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phoneNo", phone);
                jsonObject.putAll(su);
                infoList.add(jsonObject);
            }
        }
        String businessId = param.getString("businessId");// 业务id
        String communityId = param.getString("communityId");// 小区id
        String choosePhone = param.getString("choosePhone");// 号码加工类型

        param_json.put("businessId", businessId);
        param_json.put("communityId", communityId);
        param_json.put("templateId", templateId);
        param_json.put("content", content);
        param_json.put("infoList", infoList);
        // choosePhone is sent only when it is configured and non-empty, while businessId and
        // communityId are put whatever they hold.
        if (!StringUtil.isNullOrEmpty(choosePhone)) {// 如果加工类型有填写
            param_json.put("choosePhone", choosePhone);
        }

    } catch (Exception e) {
        log.error("md5 password fail_" + e.getMessage(), e);
    }
    // After an exception the partly filled object is returned rather than null, so sendSmsJson
    // still posts it.
    return param_json;
}

    @Override
    public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
    String result = "1";
    String mdn = sendRequest.getMdn();
    long begin = System.currentTimeMillis();
    JSONObject param_json = createRequestJson(sendRequest);
    if (!"".equals(mdn) && mdn != null) {
        if (param_json != null) {
            // Starts as "1" so that, if the post throws, processResponse still runs and writes a
            // submit record for this request.
            String resp = "1";
            try {
                resp = HttpClientUtil.post(send_url, param_json, charset);
                long duration = (System.currentTimeMillis() - begin);
                log.info(channelId + "," + Thread.currentThread().getName() + ",sendUrl:" + send_url + ",param:" + param_json + ",resp:" + resp + " (" + duration + "ms)");
            } catch (Exception e) {
                log.error("yuyin send error!" + e.getMessage(), e);
                long duration = (System.currentTimeMillis() - begin);
                log.info(channelId + "," + Thread.currentThread().getName() + ",sendUrl:" + send_url + ",param:" + param_json + ",resp:" + e.getMessage() + " (" + duration + "ms)");
            }
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = (System.currentTimeMillis() - begin);
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }

        } else {
            writerSubmit(sendRequest, "2", "param null", "0", false);
        }
    }
    return result;
}

    /**
     * Returns "0" only for resultCode "00000". The reply's data.taskId then becomes msgId and is
     * queued for status polling. Any other code is stored as desc, and a null reply keeps
     * "conn:fail" with msgId "0".
     */
    public String processResponse(SendRequest sendRequest, String resp) {
    String result = "1";
    String msgId = "0";
    String desc = "conn:fail";
    try {
        if (resp != null) {
            JSONObject res = JSONObject.parseObject(resp);
            String resultCode = res.getString("resultCode");
            if ("00000".equals(resultCode)) {
                JSONObject data = res.getJSONObject("data");
                msgId = data.getString("taskId");
                result = "0";
                // lpush here pairs with rpop in SmsRPTService, so task ids are polled oldest
                // first.
                JedisUtil.lpush("yuyin_rpt", new String[] { msgId });
                log.info("topic:yuyin_rpt,data:" + msgId);
            } else {
                desc = resultCode;
            }
        }
        // 返回值"0"为实时成功,"1"则为直接失败
        writerSubmit(sendRequest, result, desc, msgId, false);

    } catch (Exception e) {
        // A parse failure still writes a record, using whichever result, desc and msgId were set
        // before the failure.
        writerSubmit(sendRequest, result, desc, msgId, false);
        log.error("yuyin processResponse resp:" + resp + ",error!" + e.getMessage(), e);
    }
    return result;
}

    /**
     * 
     * @Title: containTemplate
     * @Description: 短信内容匹配已审核过的模板
     * @param smsContent
     * @return 命中的模板，未命中返回null
     */
    public String[] containTemplate(String smsContent) {
    // Element 1 of each entry is compared for exact, case-sensitive equality with the content. The
    // first hit wins, and an entry that throws is logged and skipped.
    List<String[]> list = templateReadThread.getTemplate();
    if (list != null && list.size() > 0) {
        String[] templates;
        for (int i = 0; i < list.size(); i++) {
            try {
                templates = list.get(i);
                String template_str = templates[1];
                if (smsContent != null && smsContent.equals(template_str)) {
                    return templates;
                }
            } catch (Exception e) {
                log.error("audit template:" + e);
            }
        }
    } else {
        return null;
    }
    return null;
}
}
