/*
 * Sends template messages over HTTP. sendSms(SendRequest) throttles first, then the three-argument
 * sendSms builds the request map, posts it as JSON and hands the reply to processResponse, which
 * records the submit result. createRequestmapJson gathers the account, template code, phones and
 * template values, adds a seconds timestamp and a random nonce, and signs them. getAccessKey joins
 * the fields with "&", with the password as upper-case MD5, and sha256 turns that string into the
 * hex AccessKey. The returned string is "0" for an accepted submission and "1" otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.mmsweiwangtonglian;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.jiuwuyunxin.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
                                                                   
    /**
     * Held per instance and used on each send before the request is built.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    
    @Override
    public String sendSms(SendRequest sendRequest) {
        // A positive "speed" in the channel config goes to controlSpeed. A null, zero or negative
        // value falls back to getSpeed with the config alone.
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            // 按配置的速度控速
            speedUtil.controlSpeed(speed, param);
        } else {
            // 未配置速度时按参数自动获取
            speedUtil.getSpeed(param);
        }
        String send_url = param.getString("sendurl");
        return sendSms(send_url, sendRequest, "utf-8");
    }
    
    @Override
    public Map<String, Object> createRequestmapJson(SendRequest sendRequest) {
        Map<String, Object> param_map = new HashMap<String, Object>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String channelTemplateId = sendRequest.getChannelTemplateId();
            // A non-numeric template id throws here before any entry is put, so the catch below
            // leaves the returned map empty.
            Integer TempCode = Integer.valueOf(channelTemplateId);
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }
            // Only one trailing comma is stripped: "a,b," becomes "a,b", while "a,b,," keeps one
            // comma.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            
            // 将vars中各对象的参数值依次加入模板参数TempParams
            JSONArray TempParams = new JSONArray();
            if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
                JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
                for (int i = 0; i < vars.size(); i++) {
                    JSONObject var = vars.getJSONObject(i);
                    // Values are appended in the order each object's entry set yields them, with
                    // objects taken in array order, so [{"x":"A"},{"y":"B"}] gives ["A","B"]. A
                    // non-string value fails the cast and aborts the rest of the map build.
                    Iterator iter = var.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        TempParams.add((String) entry.getValue());
                    }
                }
            }
            
            // The password read next gets a fixed suffix before getAccessKey hashes it. The
            // password itself is never put into the map.
            String AccountId = param.getString("AccountId");
            // 密码二次加密
            String Password = param.getString("Password")+"SMmsEncryptKey";
            Integer ProductId = param.getInteger("ProductId");
            
            param_map.put("AccountId", AccountId);
            param_map.put("ProductId", ProductId);
            param_map.put("TempCode", TempCode);
            param_map.put("PhoneNos", mdn);
            param_map.put("TempParams", TempParams);
            
            // 当前时间的秒数
            Long Timestamp = System.currentTimeMillis() / 1000;
            // 1-Long.MAX_VALUE之间的随机
            Long Random = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
            // Timestamp is whole seconds, so 12,345 ms becomes 12. Random lies between 1 and
            // Long.MAX_VALUE minus one, because nextLong's upper bound is exclusive. Both values
            // go into the map and into the signed string.
            param_map.put("Timestamp", Timestamp);
            param_map.put("Random", Random);
            
            // AccessKey拼接规则：AccountId、PhoneNos、Password、Random、TempCode、Timestamp以&连接，
            // Password取MD5后转大写
            String accessKey = this.getAccessKey(AccountId, mdn, Password, Random, TempCode, Timestamp);
            // 对拼接后的字符串做sha256，生成签名AccessKey
            String AccessKey = this.sha256(accessKey);
            // The AccessKey is 64 lowercase hex characters. The map holds the same mdn, TempCode,
            // Timestamp and Random that were signed, so any change to them has to happen before
            // getAccessKey.
            param_map.put("AccessKey", AccessKey);
            log.info("wwtl param_map: "+param_map);
        } catch (Exception e) {
            // Any failure returns the map with the entries put so far and without AccessKey.
            log.error("wwtl SendError" + e.getMessage(), e);
        }
        return param_map;
    }
    
    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // The defaults mean failure: result "1", no message id and a "connection:fail"
        // description.
        String result = "1";
        String smsId = "";
        String desc = "connection:fail";
        try {
            // An empty or null response records nothing and returns "1".
            if (resp != null && !"".equals(resp)) {
                JSONObject respJson = JSONObject.parseObject(resp);
                // Only a "Result" of exactly "succ" gives "0". The Reason and MsgId are recorded
                // either way.
                if (respJson != null && "succ".equals(respJson.getString("Result"))) {
                    result = "0";
                }
                desc = respJson.getString("Reason");
                // A missing MsgId yields the text "null", since getLong returns null and
                // String.valueOf prints it.
                smsId = String.valueOf(respJson.getLong("MsgId"));
                writerSubmit(sendRequest, result, desc, smsId, true);
                log.info("wwtl writerSubmit=" + " sendRequest: " + sendRequest + " result: " + result + " desc: "
                        + desc + " smsId: " + smsId + " cacheCallmdn: " + true);
            }
        } catch (Exception e) {
            // On a parse error the submit is still recorded with whatever values were set before
            // the failure.
            writerSubmit(sendRequest, result, desc, smsId, true);
            log.info("writerSubmit=" + " sendRequest: " + sendRequest + " result: " + result + " desc: " + desc
                    + " smsId: " + smsId + " cacheCallmdn: " + true);
            e.printStackTrace();
        }
        return result;
    }
    
    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        // Stays "1" when mdn is empty or null, and then nothing is posted or recorded.
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        Map<String, Object> param_map = createRequestmapJson(sendRequest);
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
            // Used when the post throws. Its lowercase keys match none of "Result", "Reason" or
            // "MsgId", so processResponse records result "1" with a null Reason and smsId "null".
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            try {
                JSONObject paramJson = null;
                // The map is round-tripped through a JSON string so the HTTP helper receives a
                // JSONObject, with TempParams still a JSON array inside it.
                paramJson = JSONObject.parseObject(JSON.toJSONString(param_map));
                resp = HttpClientUtil.post(send_url, paramJson, charset);
                log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" +resp);
            } catch (Exception e) {
                long duration = (System.currentTimeMillis() - begin);
                log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:"
                        + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                // Reached after the post whether it succeeded or not, so a failed post is still
                // recorded through the fallback response above.
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = (System.currentTimeMillis() - begin);
                log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:"
                        + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            long duration = (System.currentTimeMillis() - begin);
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + resp
                    + " (" + duration + "ms)");
        }
        return result;
    }
    
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }
    
    /**
     * sha256生成摘要Accesskey
     */
    public String sha256(String input) {
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The input bytes use the platform default charset.
            byte hash[] = digest.digest(input.getBytes());
            
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                // Single-digit hex is padded so each byte takes two characters: 0x0a gives "0a"
                // and 0xff gives "ff".
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If SHA-256 is unavailable the builder is still empty and "" is returned.
        return hexString.toString();
    }
    
    /**
     * 获取凭证
     */
    public String getAccessKey(String AccountId, String PhoneNos, String Password, Long Random, Integer TempCode,
            Long Timestamp) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("AccountId=").append(AccountId).append("&");
            sb.append("PhoneNos=").append(PhoneNos).append("&");
            // The password is the only field transformed here. The others are appended as their
            // string forms, so a null value appears as "null".
            sb.append("Password=").append(MD5Util.getMD5(Password).toUpperCase()).append("&");
            sb.append("Random=").append(Random).append("&");
            sb.append("TempCode=").append(TempCode).append("&");
            sb.append("Timestamp=").append(Timestamp);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
