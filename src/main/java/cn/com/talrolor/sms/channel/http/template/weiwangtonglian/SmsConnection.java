/*
 * Submits SMS to an HTTP gateway with a JSON body, using settings read from the inherited param
 * object. sendSms first throttles by the configured "speed" and then hands the URL and request to
 * sendSmsJson. createRequestmap builds the signed field map: account, random number, timestamp,
 * access key, content, numbers, product and extension number. processResponse reads the gateway
 * reply and always records a submit result through writerSubmit, success or not.
 */
package cn.com.talrolor.sms.channel.http.template.weiwangtonglian;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log  = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * The throttling helper belongs to this connection instance, not to the class.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        //url
        String send_url = param.getString("sendurl");
        //流速
        Integer speed = param.getInteger("speed");
        // 流速控制
        if (speed != null && speed > 0) {
            // A positive speed is enforced directly. Otherwise getSpeed is called with the config
            // instead.
            speedUtil.controlSpeed(speed, param);
        }else{
            speedUtil.getSpeed(param);
        }
        return super.sendSmsJson(send_url, sendRequest, "utf-8");
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String srcId = "";
            //号码列表，多个号码以半角逗号分隔
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            //截取扩展号
            String prefix = param.getString("prefix");
            // The extension number is whatever follows the first prefix.length() characters of
            // callMdn; for example, prefix "1069" and callMdn "106912" give "12". A callMdn no
            // longer than the prefix leaves it empty.
            if (prefix != null && !"".equals(prefix)
                && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }
            //必须要去除最后一个,
            if (mdn.endsWith(",")) {
                // 去掉最後一個逗号
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String AccountId = param.getString("AccountId");
            String password = param.getString("password");
            String ProductId = param.getString("ProductId");
            param_map.put("AccountId", AccountId);
            long Random = SmsSenderUtil.getRandom();
            long Timestamp = SmsSenderUtil.getCurrentTime();
            param_map.put("Timestamp", Timestamp + "");
            param_map.put("Random", Random + "");
            // The same Random and Timestamp values placed in the map must go into the signature.
            // Only the first number of a comma-separated list is signed.
            param_map.put("AccessKey", SmsSenderUtil.calcSendSmsSign(AccountId, mdn.split(",")[0], password, Random, Timestamp));
            param_map.put("Content", content);
            param_map.put("PhoneNos", mdn);
            param_map.put("ProductId", ProductId);
            param_map.put("ExtendNo", srcId);
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    public String processResponse(SendRequest sendRequest, String resp) {
        // These defaults apply when resp is null: result "1", id "0" and the connection-failure
        // description.
        String result = "1";
        String smsId = "0";
        //connection error
        String desc = "connection:fail";
        try {
            if (resp != null) {
                JSONObject parseObject = JSONObject.parseObject(resp);
                // Only Result "succ" counts as accepted and supplies MsgId. Otherwise the
                // gateway's Reason becomes the description.
                if ("succ".equals(parseObject.getString("Result"))) {
                    result = "0";
                    smsId = parseObject.getString("MsgId");
                } else {
                    desc = parseObject.getString("Reason");
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, true);
        } catch (Exception e) {
            // A reply that fails to parse still produces a submit record, carrying the defaults or
            // whatever was set before the exception.
            writerSubmit(sendRequest, result, desc, smsId, true);
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }
}
