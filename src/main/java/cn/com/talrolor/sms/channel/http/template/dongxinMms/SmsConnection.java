/*
 * Sends MMS template messages to the dongxin channel and records the submit outcome. sendSms
 * throttles by the configured speed, appends the sender path to the configured base URL, and calls
 * sendSmsJson. sendSmsJson builds the JSON body with createRequestJson, posts it, and hands the
 * raw reply to processResponse. processResponse writes one submit record per phone in the reply's
 * info list, or a single record for the whole request when the reply is rejected or cannot be
 * read. Account, token, appId, prefix, sendurl and speed all come from the inherited param object.
 */
package cn.com.talrolor.sms.channel.http.template.dongxinMms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        //==============通道控速代码 begin===============
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        //==============通道控速代码 end===============
        String send_url = param.getString("sendurl");
        //提交接口
        send_url = send_url + "/vsms/dmas/v1/video-message/north-access/sender";
        return sendSmsJson(send_url, sendRequest, "UTF-8");
    }

    @Override
    public String sendSmsJson(String sendurl, SendRequest sendRequest, String charect) {
        JSONObject param_json = createRequestJson(sendRequest);
        // If the post throws, resp keeps this initial "1", and that value, not null, is what
        // processResponse then parses.
        String result = "1";
        String resp = "1";
        long begin = System.currentTimeMillis();
        try {
            resp = HttpClientUtil.post(sendurl, param_json, "utf-8", false);
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ",url:" + sendurl
                    + "param:" + param_json + ",resp:" + resp + " (" + duration + "ms)");
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - begin;
            log.error(channelId + "," + Thread.currentThread().getName() + ",url:" + sendurl
                    + "param:" + param_json + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
        }
        result = processResponse(sendRequest, resp);
        return result;
    }

    /**
     * 组合请求参数
     *
     * @param sendRequest
     * @return
     */
    public JSONObject createRequestJson(SendRequest sendRequest) {
        log.info("sendRequest:" + sendRequest);
        // The body carries the credentials, the channel template id and a phones array, and each
        // phone entry holds its comma-joined template parameters.
        JSONObject param_json = new JSONObject();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String channelTemplateId = sendRequest.getChannelTemplateId();
            //手机号
            if (mdn.endsWith(",")) {
                // Only one trailing comma is removed, e.g. "13800000000,13900000000," becomes
                // "13800000000,13900000000"; the list is split on commas further down.
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            //截取扩展号
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }


            String account = param.getString("account");
            String token = param.getString("token");
            String appId = param.getString("appId");
            String ts = fast.format(new Date());
            // The password is the MD5 of the token followed by the same yyyyMMddHHmmss timestamp
            // sent in the body, so both must come from the single ts value.
            String password = MD5Util.getMD5(token + ts);

            param_json.put("account", account);
            param_json.put("password", password);
            param_json.put("encryptMode", 0);
            param_json.put("appId", appId);
            param_json.put("timestamp", ts);
            param_json.put("templateId", channelTemplateId);

            String[] group = mdn.split(",");
            JSONArray jsonArray = new JSONArray();
            if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
                // OrderedField keeps each variable object's keys in their JSON order, and that
                // order decides the order of the comma-joined param string.
                JSONArray vars = (JSONArray) JSONArray.parse(sendRequest.getVars(), Feature.OrderedField);
                // Vars are matched to phones by index: entry i supplies the parameters for the
                // i-th number, and only vars.size() phones are added. Example: vars
                // [{"a":"x","b":"y"}] with two numbers yields one phone entry whose param is
                // "x,y".
                for (int i = 0; i < vars.size(); i++) {
                    String mobile = group[i];
                    JSONObject var = vars.getJSONObject(i);
                    String param = null;
                    for (String str : var.keySet()) {
                        if (param == null) {
                            param = var.getString(str);
                        } else {
                            param += ("," + var.getString(str));
                        }
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phone", mobile);
                    jsonObject.put("param", param);
                    jsonArray.add(jsonObject);
                }
            } else {
                // Without variables, every number becomes a phone entry with no param field.
                for (String s : group) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phone", s);
                    jsonArray.add(jsonObject);
                }
            }
            param_json.put("phones", jsonArray);
        } catch (Exception e) {
            // Any failure here is only logged, and the partly filled JSON built so far is still
            // returned and posted.
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_json;
    }

    /**
     * 处理提交响应
     *
     * @param sendRequest
     * @param resp
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        // result defaults to "1" and desc to "conn:fail"; with a null resp nothing is written and
        // "1" is returned.
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                String respCode = res.getString("respCode");
                // The batch_id from the reply is used as the submit id for every record written
                // for this request.
                smsId = res.getString("batch_id");

                // "000000" marks an accepted batch; each infoList entry is then recorded for its
                // phone, using desc for successes and the entry's msg for failures.
                if ("000000".equals(respCode)) {
                    JSONArray jsonArray = res.getJSONArray("infoList");
                    // result is overwritten on each entry, so the returned value reflects only the
                    // last one. Example: codes "000" then "001" write a "0" and a "1" record and
                    // return "1".
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String code = jsonObject.getString("code");
                        String phoneMsgId = jsonObject.getString("phoneMsgId");
                        String phone = jsonObject.getString("phone");
                        String msg = jsonObject.getString("msg");
                        if ("000".equals(code)) {
                            result = "0";
                            writerSubmit(sendRequest, result, desc, smsId, false, phone);
                        } else {
                            result = "1";
                            writerSubmit(sendRequest, result, msg, smsId, false, phone);
                        }
                    }
                } else {
                    // A rejected batch writes a single record with no phone, carrying the reply's
                    // errorMsg.
                    desc = res.getString("errorMsg");
                    writerSubmit(sendRequest, result, desc, smsId, false);
                }
            }
        } catch (Exception e) {
            // A parse failure still writes one failure record, using whatever smsId was read
            // before the error.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }

        return result;
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }
}
