/*
 * Sends SMS as a JSON body to an HTTP channel that limits each device IMEI to 200 requests per
 * clock hour. sendSms makes sure the overflow worker exists and calls the overriding sendSms(url,
 * request, charset). That method builds the body with createRequestJson, throttles, posts with
 * HttpClientUtil and passes the reply and generated requestId to the three-argument
 * processResponse. createRequestJson picks an IMEI through getImei, a round-robin over the
 * configured list that uses hourly counters kept through JedisUtil. When no IMEI has quota left,
 * the request either fails after a configured cutoff hour or is parked on "dft_over_200" for the
 * worker to handle.
 */
package cn.com.talrolor.sms.channel.http.template.dianfutu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电服兔短信发送
 */
public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(cn.com.talrolor.sms.channel.http.template.dianfutu.SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * The hour pattern is part of each IMEI counter key, so a counter covers one clock hour.
     */
    public FastDateFormat fasth = FastDateFormat.getInstance("yyyyMMddHH");
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Round-robin position in the IMEI list; it belongs to this instance, while the counters it
     * selects are shared through JedisUtil.
     */
    private AtomicInteger imeiIndex = new AtomicInteger(0);
    /**
     * Initializing this static field constructs, and therefore starts, one overflow worker when
     * the class loads.
     */
    private static DianFuTuSmsMsgTransThread dianFuTuSmsMsgTransThread = new DianFuTuSmsMsgTransThread();
    /**
     * The lock is static, so getImei calls from every instance in this JVM run one at a time.
     */
    private static final Object lockObj = new Object();

    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");

        if (dianFuTuSmsMsgTransThread == null) {
            dianFuTuSmsMsgTransThread = new DianFuTuSmsMsgTransThread();
        }

        return sendSms(send_url, sendRequest, "UTF-8");
    }

    /**
     * The form-map hook returns null; the request body is built by createRequestJson instead.
     */
    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        return null;
    }

    public JSONObject createRequestJson(SendRequest sendRequest) {
        log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
        JSONObject param_json = new JSONObject();
        try {

            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            // Each CR LF, lone CR or lone LF becomes a form feed, replacing CR LF first so a pair
            // yields one form feed, e.g. "a\r\nb" becomes "a\fb".
            content = content.replace("\r\n", "\f")
                    .replace("\r", "\f")
                    .replace("\n", "\f");

            String callMdn = sendRequest.getCallMdn();
            sendRequest.getSpId();
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }

            String company = param.getString("pCompany");
            String key = param.getString("key");
            String passwd = param.getString("passwd");
            String caller = param.getString("caller");
            String imei = param.getString("imei");
            String agent = param.getString("agent");
            String devId = param.getString("devId");
            String curPort = param.getString("curPort");
            String failTime = param.getString("failTime");

            // The cutoff hour defaults to 18, and a failTime of 24 becomes 0, so every hour
            // reaches it. E.g. failTime "20" parks quota misses before 20:00 and fails those from
            // 20:00 on. A non-numeric value throws into the catch below.
            int timeNum = 18;
            if (!StringUtils.isBlank(failTime)) {
                timeNum = Integer.parseInt(failTime);
                if (timeNum == 24) {
                    timeNum = 0;
                }
            }

            String t = System.currentTimeMillis() + "";
            param_json.put("company", company);

            // The signature is the MD5 of key, passwd and the millisecond timestamp concatenated,
            // and the same timestamp is sent as ts.
            String sign = MD5Util.getMD5(key + passwd + t);
            param_json.put("sign", sign);
            param_json.put("mobiles", mdn);
            param_json.put("text", content);
            param_json.put("ts", t);

            // The dash-free UUID is sent as requestId, which becomes the message id when the reply
            // succeeds.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            param_json.put("requestId", uuid);

            if (!StringUtils.isBlank(caller)) {
                param_json.put("caller", caller);
            }
            if (!StringUtils.isBlank(imei)) {
                // Here only the presence of the "imei" setting is checked; the value sent comes
                // from getImei, which also counts this request against that IMEI's hourly quota.
                String real = getImei();
                if (StringUtils.isBlank(real)) {
                    //所有imei本小时已超量：超过截止时间则失败，否则转存待下一小时发送
                    int hour = LocalDateTime.now().getHour();
                    // With the default cutoff 18, a miss at 17:xx is parked and one at 18:xx
                    // records result "3"; both return null, so sendSms posts nothing.
                    if (hour >= timeNum) {
                        writerSubmit(sendRequest, "3", "imei send over 200",
                                "0", false);
                        return null;
                    }else {
                        sendMsgToFile(sendRequest);
                        return null;
                    }
                }

                // An item like "IMEI_2" splits into the IMEI and a SIM slot; slot "1" is sent as
                // simId "0", slot "2" as "1", and any other slot sends no simId.
                String[] info = real.split("_");
                String realImei = info[0];
                if (info.length > 1) {
                    String simId = info[1];
                    if ("1".equals(simId)) {
                        param_json.put("simId", "0");
                    } else if ("2".equals(simId)) {
                        param_json.put("simId", "1");
                    }
                }
                param_json.put("imei", realImei);
            }
            if (!StringUtils.isBlank(agent)) {
                param_json.put("agent", agent);
            }
            // curPort is sent only together with devId.
            if (!StringUtils.isBlank(devId)) {
                param_json.put("devId", devId);
                param_json.put("curPort", curPort);
            }
        } catch (Exception e) {
            // Any exception while building, such as a null mdn or content or a non-numeric
            // failTime, records result "2" and returns null, so nothing is posted.
            log.error(channelId + ",taskId:" + sendRequest.getTaskId() + ",mdn:" + sendRequest.getMdn() + ",error:" +
                    e.getMessage(), e);
            writerSubmit(sendRequest, "2", "param null",
                    "0", false);
            return null;
        }

        return param_json;
    }

    public String processResponse(SendRequest sendRequest, String resp, String requestId) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            // Code "0" means success, and the requestId becomes the message id. Any other non-null
            // code becomes the result itself, e.g. code "105" is stored as result "105" with msg
            // as the description. The timeout placeholder from sendSms has no code, so it keeps
            // result "1".
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                String code = res.getString("code");
                if (!StringUtils.isBlank(code) && "0".equals(code)) {
                    result = "0";
                    smsId = requestId;
                } else {
                    if (code != null) {
                        result = (code + "");
                    }
                    desc = res.getString("msg");
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            // A reply that is not JSON ends up here, recording the result set so far with the
            // description "resp null".
            writerSubmit(sendRequest, result, "resp null",
                    smsId, false);
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * 发送短信
     *
     * @param send_url    请求地址
     * @param charset     编码
     * @param sendRequest 参数
     */
    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        JSONObject param_json = createRequestJson(sendRequest);

        // A post happens only when mdn is not empty and a body was built; a null body means
        // createRequestJson already handled the request, and "1" is returned.
        if (!"".equals(mdn) && mdn != null && param_json != null && param_json.size() > 0) {
            // The placeholder reply is kept when the post throws, so processResponse still records
            // a failure.
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            Integer speed = param.getInteger("speed");
            if (speed != null && speed > 0) {
                speedUtil.controlSpeed(speed, param);
            } else {
                speedUtil.getSpeed(param);
            }

            long begin = System.currentTimeMillis();
            try {
                resp = HttpClientUtil.post(send_url, param_json, charset);
                long end = System.currentTimeMillis();
                long t = end - begin;
                log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_json + ",resp:" + resp + ",t:" + t
                        + "ms");
            } catch (Exception e) {
                long end = System.currentTimeMillis();
                long t = end - begin;
                log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_json + ",resp:" + resp + ",t:" + t
                        + "ms,error:" + e.getMessage(), e);
            }
            try {
                String requestId = param_json.getString("requestId");
                result = processResponse(sendRequest, resp, requestId);
            } catch (Exception e) {
                log.error(channelId + ":param:" + param_json + ",processResponse:" + e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * imei当前小时请求数量是否超200
     */
    private boolean checkImei(String imei) {
        boolean flag = true;
        if(!StringUtils.isBlank(imei)){
            String key = "imei_" + fasth.format(new Date()) + "_" + imei;
            long num = JedisUtil.incr(key);
            if(num > 200){
                flag = false;
            }
        }

        return flag;
    }

    /**
     * 轮询取当前小时请求数量未超200的imei，均已超量时返回空串
     */
    private String getImei() {
        // Holding the static lock keeps one caller's index step and counter check together.
        synchronized (lockObj) {
            String result = "";
            String imei = param.getString("imei");
            if (!StringUtils.isBlank(imei)) {
                // Full-width commas are turned into ASCII commas before splitting, so "a，b" lists
                // two IMEIs.
                imei = imei.replace("，", ",");
                String[] group = imei.trim().split(",");
                // A value made only of commas splits into an empty array, which yields the empty
                // string.
                if (group.length <= 0) {
                    return result;
                }

                // Each item is tried at most once per call, starting at the stored index, which
                // wraps modulo the list length; e.g. with three IMEIs and index 2 the order is 2,
                // 0, 1.
                for (int i = 0; i < group.length; i++) {
                    int currentIndex = imeiIndex.getAndUpdate(x -> (x + 1) % group.length);
                    String item = group[currentIndex].trim();
                    if (!StringUtils.isBlank(item)) {
                        String[] info = item.split("_");
                        String realImei = info[0];
                        // The key holds the hour and the whole item including any slot suffix, so
                        // two slots of one IMEI are counted separately.
                        String key = "imei_" + fasth.format(new Date()) + "_" + item;
                        long num = JedisUtil.incr(key);
                        // The first increment in an hour sets a two-hour expiry, so old hourly
                        // counters expire on their own.
                        if (num == 1) {
                            JedisUtil.expire(key, 1 * 60 * 60 * 2);
                        }

                        // A count of up to 200 takes the item; a higher count is decremented back
                        // so a refused attempt uses no quota, e.g. a 201st attempt leaves the
                        // counter at 200.
                        if (num <= 200) {
                            log.info("get topic:" + key + ",data:" + num);
                            result = item;
                            break;
                        } else {
                            JedisUtil.incrBy(key, -1);
                        }
                    }
                }
            }
            // The empty string means every item was blank or at quota, which createRequestJson
            // treats as no IMEI available.
            return result;
        }
    }

    /**
     * 放入队列key：dft_over_200
     */
    private void sendMsgToFile(SendRequest sendRequest) {
        // The worker drains this list into its hourly file; each entry is channelId, "%;%" and the
        // request JSON, matching the line format the worker splits.
        String key = "dft_over_200";
        long len = JedisUtil.lpush(key, channelId + "%;%" + JSONObject.toJSONString(sendRequest));
        log.info("set topic:" + key + ",data:" + JSONObject.toJSONString(sendRequest) + ",len:" + len);
    }
}
