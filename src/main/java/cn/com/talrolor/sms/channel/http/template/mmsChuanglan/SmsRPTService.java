/*
 * Parses delivery-report callbacks whose "body" is a JSON array of per-phone results and records
 * each one through writerReport. The batchId links a report to the smsId stored at submission. A
 * deliveryStatus of "1" is recorded as delivered, and any other status records the error code.
 */
package cn.com.talrolor.sms.channel.http.template.mmsChuanglan;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回执状态返回状态描述
 *
 */
public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    @Override
    public void parseMsg(String msg) {
        try {
            logger.info(msg);
            JSONObject msgs = JSONObject.parseObject(msg);

            String report = msgs.getString("body");
            // An empty array writes nothing.
            JSONArray body = JSONArray.parseArray(report);
            logger.info(body.toJSONString());
            if (body.size() > 0) {
                for (int i = 0; i < body.size(); i++) {
                    String result = "1";
                    JSONObject detail = body.getJSONObject(i);
                    String msgId = detail.getString("batchId");
                    String mobile = detail.getString("phone");
                    String status = detail.getString("deliveryStatus");
                    String clErrorCode = detail.getString("clErrorCode");
                    String reportTime = detail.getString("createTime");
                    String new_reportTime = fdt.format(new Date());
                    // createTime is epoch milliseconds. A missing or empty value falls back to the
                    // current time, in compact yyyyMMddHHmmss form.
                    if (reportTime != null && !"".equals(reportTime)) {
                        Date date = new Date(Long.parseLong(reportTime));
                        new_reportTime = fdt.format(date);
                    }
                    String desc = clErrorCode;
                    // Only status "1" counts as delivered. Any other status keeps result "1", with
                    // clErrorCode as desc, which may be null.
                    if ("1".equals(status)){
                        result = "0";
                        desc = "DELIVRD";
                    }
                    writerReport(result, desc, msgId, mobile, new_reportTime);
                }
            }
        } catch (Exception e) {
            // An exception on any item stops the loop, so the items after it are not recorded.
            logger.error(msg + "_"
                    + e.getMessage(), e);
        }
    }
}
