/*
 * Handles a pushed delivery report whose JSON "body" field holds another JSON string. parseMsg
 * parses both levels and treats body.result "DELIVRD" as "0" with desc "DELIVRD"; anything else is
 * "1" with "RPT fail". It takes the message id from body.id and the number from body.dest, then
 * calls the inherited writerReport. The report time is the local time of receipt in
 * yyyyMMddHHmmss, not a time from the message. Null or empty input is ignored, and parse errors
 * are only logged.
 */
package cn.com.talrolor.sms.channel.http.template.erxiang;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * 消息状态实推
     */
    public void parseMsg(String msg) {
        log.info("erxiang reportMsg" + msg);
        // body.result 为 DELIVRD 时表示成功
        String result = "1";
        String desc = "RPT fail";
        // 解析消息ID
        String smsId = "0";
        Map<String, String> msgRpt = new HashMap<String, String>();
        String mdn = "";
        String reportTime = "";
        try {
            if (msg != null && !"".equals(msg)) {
                JSONObject body = JSON.parseObject(msg);
                String bodyStr = body.getString("body");
                JSONObject resp = JSON.parseObject(bodyStr);
                if ("DELIVRD".equals(resp.getString("result"))) {
                    result = "0";
                    desc = "DELIVRD";
                }
                smsId = resp.getString("id");
                reportTime = fdt.format(new Date());
                mdn = resp.getString("dest");
                log.info("result: " + result + ",desc: " + desc + ",smsId: " + smsId + ",mdn: " + mdn);
                writerReport(result, desc, smsId, mdn, reportTime);
            }
        } catch (Exception e) {
            log.error("erxiang rpterror: " + msg + "_" + e.getMessage(), e);
        }
    }
}
