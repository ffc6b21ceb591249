/*
 * Sends template SMS through an HTTP gateway that authenticates by header and checks an MD5 sign
 * over the body. sendSms sets up the template reader and rate control. sendSmsJson then builds the
 * body with createRequestmap, posts it with the account headers and hands the reply to
 * processResponse, which records the outcome through writerSubmit. createRequestmap maps the text
 * to a template code, by exact match in containTemplate or else by pattern match that also
 * extracts variables, and signs the fields with getSign. writerSubmit writes one record per
 * message part, keyed by the gateway id, and caches successful parts through JedisUtil.
 */
package cn.com.talrolor.sms.channel.http.template.dakehu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD3.SequeuesHandler;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");

    /**
     * Created on the first sendSms call from that request's channel id and reused for every later
     * call on this instance; containTemplate needs it set first.
     */
    private TemplateReadThread templateReadThread = null;
    /**
     * Static, so every instance of this class shares one rate controller.
     */
    private static SpeedControlUtil speedUtil = new SpeedControlUtil();//链接通道发送速率控制


    /**
     * 发送短信
     *
     * @param sendRequest 短信数据
     * @return
     */
    public String sendSms(SendRequest sendRequest) {
        if (templateReadThread == null) {
            templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
        }
        Integer speed = param.getInteger("speed");//子通道提交速率
        // A positive speed throttles through controlSpeed; a missing, zero or negative value goes
        // to getSpeed.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        String send_url = param.getString("sendurl");
        return sendSmsJson(send_url, sendRequest, "UTF-8");
    }

    /**
     * 创建请求
     *
     * @param sendRequest 解析后的提交参数
     */

    public Map<String, String> createRequestmap(SendRequest sendRequest) {

        Map<String, String> param_map = new HashMap<>();

        try {
            String content = sendRequest.getContent();
            Date date = new Date();
            String dateStr = fastd.format(date);
            String srcId = "";
            String callBackUrl = param.getString("callBackUrl");
            String callMdn = sendRequest.getCallMdn();
            String mobile = sendRequest.getMdn();
            String callInNumber = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");//通道扩展号码
            // contentmap mirrors each field put in param_map, so the sign covers the same values;
            // the TreeMap keeps the keys sorted as getSign requires.
            TreeMap<String, Object> contentmap = new TreeMap<>();

            // Line breaks become form feeds, with "\r\n" replaced first so it yields a single
            // "\f", e.g. "a\r\nb" becomes "a\fb", not "a\f\fb"; templates are matched against this
            // normalized text.
            content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
            String[] templates = containTemplate(content);
            String newContent = content;
            // An exact match sends templates[0] as templateCode with no templateParams.
            if (templates != null) {
                newContent = templates[0];
                log.info("第一个if中的newContent为："+newContent);
            } else {
                // Otherwise the text is matched by pattern; templates[2] goes with the content to
                // getVarAndKey, and its variable map is sent as JSON in templateParams and also
                // signed.
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
                templates = templateStringUtilV2.matcheTemplate(content);
                log.info("template为空"+templates);
                if (templates != null) {
                    log.info("进入第二个if");
                    String template_str = templates[2];
                    Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
                    newContent = templates[0];
                    // templateParams is left out when no variables come back.
                    if (su != null && su.size() > 0) {
                        String vars = JSONObject.toJSONString(su);
                        log.info("获取到的vars为"+vars);
                        param_map.put("templateParams", vars.toString());
                        contentmap.put("templateParams", vars.toString());

                    }
                }
            }


            if (prefix != null && !"".equals(prefix) && callInNumber.length() > prefix.length()) {
                srcId = callInNumber.substring(prefix.length());
            }
            // Each request gets a new apiSerialNumber from SequeuesHandler.nextId().
            String number = SequeuesHandler.nextId();
            param_map.put("templateCode", newContent);
            param_map.put("apiSerialNumber", number);
            param_map.put("sendNumber", callMdn);
            param_map.put("callBackUrl", callBackUrl);
            param_map.put("targetNumber", mobile);
            contentmap.put("templateCode", newContent);
            contentmap.put("apiSerialNumber", number);
            contentmap.put("sendNumber", callMdn);
            contentmap.put("callBackUrl", callBackUrl);
            contentmap.put("targetNumber", mobile);
            param_map.put("sign", getSign(contentmap));
        } catch (Exception e) {
            // Any exception returns the partly filled map, possibly without sign or templateCode,
            // and sendSmsJson still posts it.
            log.error("fail_" + e.getMessage(), e);
        }
        return param_map;

    }

    /**
     * Returns the first cached template whose text at index 1 equals the content exactly; a
     * malformed entry is logged and skipped, and an empty list or no match returns null.
     */
    public String[] containTemplate(String smsContent) {
        List<String[]> list = templateReadThread.getTemplate();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    if (smsContent != null && smsContent.equals(template_str)) {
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


    /**
     * 解析响应内容
     *
     * @param resp 响应结果
     * @return
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String msgId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                // Success needs message "OK" and sendCode "0000" inside the data JSON string;
                // sendMsgId then becomes the id.
                if ("OK".equals(res.getString("message"))) {
                    String data = res.getString("data");
                    JSONObject dataJson = JSONObject.parseObject(data);
                    if ("0000".equals(dataJson.getString("sendCode"))) {
                        result = "0";
                        msgId = dataJson.getString("sendMsgId");
                    } else {
                        String errorMsg = dataJson.getString("sendMsg");
                        // A failure text is cut to its first 10 characters, e.g. a 15-character
                        // sendMsg keeps 10.
                        if (errorMsg.length() > 10) {
                            desc = errorMsg.substring(0, 10);
                        } else {
                            desc = errorMsg;
                        }
                    }
                } else {
                    // Without "OK" the gateway's message becomes desc, which is null when the
                    // field is absent.
                    desc = res.getString("message");
                }
            }
            // The empty mdn argument is non-null, so writerSubmit still writes its records.
            writerSubmit(sendRequest, result, desc, msgId, false, "");
        } catch (Exception e) {
            //便于生成短信入库所需的submit文件(生成到waitToWriteSubmitRespQue队列对象中)
            writerSubmit(sendRequest, result, desc, msgId, false, "");
            // writerSubmit catches its own exceptions, so reaching this catch means parsing failed
            // before the writerSubmit in the try, and the record is written once with the values
            // reached so far.
            e.printStackTrace();
            log.error(msgId + "_" + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String sendSmsJson(String send_url, SendRequest sendRequest,String charset) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        Map<String, String> param_map = createRequestmap(sendRequest);
        Map<String, String> headers = new HashMap<>();
        String username = param.getString("username");
        String password = param.getString("password");
        // The gateway account goes in the X-Auth headers, not in the body.
        headers.put("X-Auth-Username", username);
        headers.put("X-Auth-Password", password);
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            // If the post throws, this default reply has no message field, so processResponse
            // records result "1" with a null desc.
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            try {
                // The map goes through a JSON round trip to become the JSONObject that
                // HttpClientUtil.post takes.
                resp = HttpClientUtil.post(send_url, JSONObject.parseObject(JSON.toJSONString(param_map)), charset, false, headers);
                long duration = (System.currentTimeMillis() - begin);
                log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + JSONObject.parseObject(JSON.toJSONString(param_map)) + ",resp:" + resp + " (" + duration + "ms)");
            } catch (Exception e) {
                long duration = (System.currentTimeMillis() - begin);
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = (System.currentTimeMillis() - begin);
                log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }

    /**
     * 组装提交响应字符串到本地
     *
     * @param sendRequest
     * @param result
     * @param smsId
     * @param cacheCallmdn 是否缓存
     */
    @Override
    public void writerSubmit(SendRequest sendRequest, String result, String desc, String smsId, boolean cacheCallmdn, String mdn) {
        String channel_key = channelId;
        try {
            //配置了channel_key时优先使用
            if (param != null && param.containsKey("channel_key") && param.getString("channel_key") != null && !"".equals(param.getString("channel_key"))) {
                channel_key = param.getString("channel_key");
            }

            int size = sendRequest.getSize();

            if (mdn != null) {
                // The call number is cached under "call_" plus key and mdn only for a successful
                // submit when cacheCallmdn is true; processResponse passes false.
                if ("0".equals(result) && cacheCallmdn) {
                    String callmdn_key = "call_" + channel_key + "_" + mdn;
                    JedisUtil.setex(callmdn_key, sendRequest.getCallMdn(), Integer.valueOf(expired));
                }
                // One record per message part: with smsId "M1", mdn "" and size 2, the ids are
                // "M1__0" and "M1__1"; a size of 0 writes nothing.
                for (int i = 0; i < size; i++) {
                    String msgId = smsId + "_" + mdn + "_" + i;
                    String arrive_key = "arv_" + channel_key + "_" + msgId;
                    // The copy keeps the request's own mdn; the mdn argument only shapes the ids
                    // and keys.
                    SendRequest sendRequest_new = cloneSendRequest(sendRequest, sendRequest.getMdn(), i, msgId, result);

                    if (!"0".equals(result)) {
                        sendRequest_new.setResult_resc(desc);
                    }
                    String sendJson = JSON.toJSONString(sendRequest_new);
                    // Only successful parts are cached under the arv_ key, with expired as the
                    // lifetime; failed parts carry desc in result_resc, and every part is queued.
                    if ("0".equals(result)) {
                        JedisUtil.setObject(6, arrive_key, sendRequest_new, Integer.valueOf(expired));
                    }
                    waitToWriteSubmitRespQue.putQ(sendJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(channelId + "," + smsId + "_" + e.getMessage(), e);
        }
    }

    /**
     * Copies the request for one part, setting the part index num, the result, msgId and the
     * current time as send time.
     */
    private SendRequest cloneSendRequest(SendRequest sendRequest, String mdn, int num, String msgId, String result) {
        SendRequest sendRequest_new = new SendRequest(sendRequest.getSpId(), mdn, sendRequest.getContent() , sendRequest.getTaskId(),
                sendRequest.getCallMdn(), sendRequest.getChannelId(), sendRequest.getSource(), sendRequest.getSize(), num,
                sendRequest.getSn(), sendRequest.getMsgFmt(), sendRequest.getAgain_send(), sendRequest.getUserId(), sendRequest.getChannelTemplateId(),
                sendRequest.getPrice(), sendRequest.getFcid(), sendRequest.getGid(), sendRequest.getCmppCall(), sendRequest.getApiType());
        sendRequest_new.setResult(result);
        sendRequest_new.setMsgId(msgId);
        sendRequest_new.setSendTime(System.currentTimeMillis());
        return sendRequest_new;
    }

    /**
     * Joins key=value pairs with "&" in ascending key order, then takes the MD5, e.g. {b=2, a=1}
     * gives "a=1&b=2". A null value is left out, as the JSON body leaves it out.
     */
    public static String getSign(TreeMap<String, Object> requestMap) throws Exception {
        String sign = "";
        Iterator<Map.Entry<String, Object>> iterator = requestMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            if (next.getValue() == null) {
                continue;
            }
            // sign is blank only before the first kept entry, since every joined pair contains
            // "=", so the first pair has no leading "&".
            if (StringUtils.isBlank(sign)) {
                sign = next.getKey() + "=" + next.getValue().toString();
            } else {
                sign = sign + "&" + next.getKey() + "=" + next.getValue().toString();
            }
        }
        log.info("++++++sign:" + sign);
        // The joined string is logged before hashing, and the MD5Util.getMD5 result is what goes
        // in the sign field.
        sign = MD5Util.getMD5(sign);
        return sign;
    }

}
