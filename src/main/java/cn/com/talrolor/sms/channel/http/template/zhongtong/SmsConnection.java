/*
 * Adapts a second HTTP SMS gateway's submit step, which sends a JSON body instead of form fields.
 * sendSms applies the configured rate control, then calls sendSmsJson on the base class. The base
 * class uses createRequestmap for the body and processResponse for the reply. The map carries uid,
 * an MD5 of the configured password, the numbers and the message. Optional fields are the
 * extension, a custom id and a scheduled time.
 */
package cn.com.talrolor.sms.channel.http.template.zhongtong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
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
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        return super.sendSmsJson(send_url, sendRequest, "utf-8");
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            // 获取必要参数
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String callMdn = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");
            log.info("callMdn:" + callMdn + "prefix:" + prefix);
            // The extension is the part of callMdn after the prefix. With callMdn "1069123" and
            // prefix "1069" it is "123". If callMdn is not longer than the prefix, or no prefix is
            // set, srcId stays empty and no extend field is sent.
            if (prefix != null && !"".equals(prefix)) {
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }
            log.info("srcId:" + srcId);

            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            param_map.put("uid", param.getString("uid"));
            // The gateway receives the MD5 hash of the configured password, not the plain text.
            param_map.put("password", MD5Util.getMD5(param.getString("password")));
            param_map.put("mobile", mdn);
            param_map.put("msg", sendRequest.getContent());
            if (srcId != null && srcId.length() > 0) {
                param_map.put("extend", srcId);
            }

            // The send request's serial number is sent as customId only when it is non-empty.
            if (sendRequest.getSn() != null && sendRequest.getSn().length() > 0) {
                param_map.put("customId", sendRequest.getSn());
            }

            log.info("sendRequest.getSendTime():" + sendRequest.getSendTime());
            // A sendTime of 0 means immediate sending and adds no time field. Otherwise the long
            // is read as yyyyMMddHHmmss digits and reformatted as "yyyy-MM-dd HH:mm:ss". A value
            // that does not parse ends the try, so time is left out and the rest of the map is
            // kept.
            if (sendRequest.getSendTime() != 0L) {
                param_map.put("time", FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(sendRequest.getSendTime() + "")));
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            log.error("fail_" + e1.getMessage(), e1);
        }

        return param_map;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String info) {
        String submitStat = "1";
        String msgid = "0";
        String desc = "conn:" + "fail";
        log.info("info:" + info);
        // A null or empty reply returns "1" without writing a submit record. A body that is not
        // valid JSON throws out of this method, because nothing here catches it.
        if (info != null && info.length() > 0) {
            JSONObject res = JSONObject.parseObject(info);
            log.info("res:" + res);

            if ((res.getString("code") != null) && (res.getString("code").equals("0"))) {
                submitStat = "0";
                // The id is taken from "msgid" if present and non-empty, otherwise from "msgId".
                // If both are absent the recorded id is null.
                if ((res.getString("msgid") != null) && (res.getString("msgid").length() > 0)) {
                    msgid = res.getString("msgid");
                } else {
                    msgid = res.getString("msgId");
                }
            } else {
                submitStat = "1";
            }
            log.info("smsId:" + msgid);
            desc = res.getString("msg");
            // The gateway's msg becomes the description for both success and failure.
            writerSubmit(sendRequest, submitStat, desc, msgid, false);
        }

        return submitStat;
    }

}
