/*
 * Sends SMS through a JSON HTTP gateway and records the outcome of each send. sendSms first
 * applies the speed settings, then builds the JSON body from the inherited param configuration and
 * the request. It posts that body through RestfulUtil and hands the reply to processResponse,
 * which decodes the status and calls writerSubmit in every case. createRequestmap builds a
 * separate signed parameter map from the same configuration.
 */
package cn.com.talrolor.sms.channel.http.template.feiyu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    /**
     * FastDateFormat is thread-safe, so this one shared formatter can serve concurrent calls.
     */
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * One speed controller per connection instance; sendSms uses it before each send.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    /**
     * Returns "0" when the gateway answers subStat r:000, and "1" in every other case, including
     * an empty mdn where nothing is sent.
     */
    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        Integer speed = param.getInteger("speed");
        if (null != speed && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        }else{
            speedUtil.getSpeed(param);
        }
        String srcId = "";
        String account = param.getString("account");
        String password = param.getString("password");
        String smsType = param.getString("smsType");
        String version = param.getString("version");
        String prefix = param.getString("prefix");
        String result = "1";
        String callMdn = sendRequest.getCallMdn();
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        
        JSONObject paramJson=new JSONObject();
        
        try {
    		paramJson.put("account", account);
    		// The gateway receives the MD5 hash of the configured password. If hashing or any
    		// later put throws, the body stays partly filled and is still posted as long as mdn is
    		// set.
    		paramJson.put("password",MD5Util.getMD5(password));
    		paramJson.put("smsType", smsType);
    		paramJson.put("version", version);
    		paramJson.put("content", sendRequest.getContent());
    		// Only one trailing comma is removed, so "111,222," becomes "111,222".
    		if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
    		paramJson.put("mobile",mdn);
    		if (null != prefix && !"".equals(prefix)) {
                // subCode is callMdn minus its first prefix-length characters, so prefix "1069"
                // and callMdn "106988" give "88". A callMdn that is not longer than the prefix
                // leaves subCode empty.
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }
    		paramJson.put("subCode", srcId);
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        // "".equals(null) is false, so a null mdn reaches the null check and skips the send
        // without an exception.
        if (!"".equals(mdn) && mdn != null && paramJson.size() > 0) {
            // The password is masked only in a copy used for logging, so the body that is posted
            // keeps the hash.
            JSONObject logJson = maskPassword(paramJson);
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + logJson);
            // If restfulInvoke throws, resp keeps this "1", which cannot carry subStat r:000, so
            // processResponse still records a failed submit.
            String resp = "1";
            try {
            	resp=RestfulUtil.restfulInvoke(send_url, "POST", paramJson);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + logJson + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                // A null resp from an I/O failure is recorded with the default "connection:fail"
                // description.
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + logJson + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + logJson + ",resp:" + resp + " (" + duration + "ms)");
        }
        return result;
    }

    /**
     * 日志输出用的参数副本，隐藏密码
     */
    private static JSONObject maskPassword(JSONObject json) {
        // The clone is a separate top-level map, so replacing the password here leaves the JSON
        // that is sent unchanged.
        JSONObject masked = (JSONObject) json.clone();
        if (masked.containsKey("password")) {
            masked.put("password", "******");
        }
        return masked;
    }

    /**
     * 获取公用的请求map参数
     *
     * @param sendRequest
     * @return
     */
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        // If hashing throws, the map is returned with only the keys set so far, so it can lack
        // sign and every later key.
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");
            if (null != prefix && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String userid = param.getString("userid");
            String password = param.getString("password");
            //sign=md5(userid + passwd+timestamp)

            param_map.put("userid", userid);

            // The timestamp is taken once and used both as a field and inside the sign, so the two
            // always match.
            String timestamp = fast.format(new Date());
            param_map.put("timestamp", timestamp);
            String sign = MD5Util.getMD5(userid + password + timestamp);
            param_map.put("sign", sign);

            param_map.put("content", content);
            param_map.put("mobile", mdn);
            //默认发送短信
            param_map.put("action", "send");
            param_map.put("sendTime", "");
            param_map.put("extno", srcId);
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    /**
     * 返回流水结果处理
     *
     * @param resp
     * @return
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        // These defaults are kept when resp is null, fails to parse or has no subStat field, and
        // they describe a failed connection.
        String result = "1";
        String smsId = "0";
        String desc = "connection:fail";
        try {
            if (null != resp) {
                JSONObject resJson = JSONObject.parseObject(resp);

                if (resJson.containsKey("subStat")) {
                	String subStat = resJson.getString("subStat");
                	// Only r:000 counts as accepted; any other value keeps result "1" and uses the
                	// gateway's subStatDes as the description.
                	if ("r:000".equals(subStat)) {
                        result = "0";
                        smsId = resJson.getString("smsId");
                    } else {
                        desc = resJson.getString("subStatDes");
                    }
                }
            }

        } catch (Exception e) {
        	e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        } finally {
            // Because this runs in finally, each call records one submit even when parsing throws.
            writerSubmit(sendRequest, result, desc, smsId, true);
        }

        return result;
    }
}
