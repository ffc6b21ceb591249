/*
 * Adapts one HTTP SMS gateway's submit step to the shared connection base class. sendSms reads the
 * send URL and applies rate control, then hands off to the inherited form-style sender. The base
 * class then calls createRequestmap to build the form fields and processResponse to interpret the
 * reply. All settings come from the inherited param object, which must hold sendurl, accesskey and
 * secret before a send.
 */
package cn.com.talrolor.sms.channel.http.template.zhixinyun;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    @Override
    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        // 设置通道提交最大流速
        Integer speed = param.getInteger("speed");
        // A positive configured speed is passed to controlSpeed together with param. A missing,
        // zero or negative speed calls getSpeed instead, so every send passes through the rate
        // helper first.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        return super.sendSms(send_url, sendRequest, "utf-8");
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {

        // Any exception inside the try, such as a null mdn or content, is logged and the map is
        // returned with only the fields put before the failure.
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            // 获取必要参数
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }

            // Only one trailing comma is removed, so "a,b," becomes "a,b". The other commas stay,
            // which lets several numbers go in one request.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            // 获取连接用户信息
            String accesskey = param.getString("accesskey");
            String secret = param.getString("secret");

            // 组装提交参数
            param_map.put("accesskey", accesskey);
            // 签名
            param_map.put("sign", content.substring(0, content.indexOf("】") + 1));
            // 短信内容
            param_map.put("content", URLEncoder.encode(content.substring(content.indexOf("】") + 1, content.length()), "utf-8"));
            param_map.put("mobile", mdn);
            param_map.put("secret", secret);

        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(), e);
        }

        return param_map;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // These defaults are the values written when resp is null, has no code field or fails to
        // parse.
        String connection = "1";
        String connId = "0";
        String resDes = "connection:fail";
        try {
            if (resp != null) {
                JSONObject json = JSONObject.parseObject(resp);
                if (json.containsKey("code")) {
                    // A code of "0" marks success and takes batchId as the connection id. Delivery
                    // reports later match on this id. Any other code keeps "1" and records the
                    // gateway's msg as the description.
                    if ("0".equals(json.getString("code"))) {
                        connection = "0";
                        connId = json.getString("batchId");
                    } else {
                        resDes = json.getString("msg");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        } finally {
            // Because this is in finally, exactly one submit record is written per call, even when
            // JSON parsing throws.
            writerSubmit(sendRequest, connection, resDes, connId, true);
        }
        return connection;
    }


}
