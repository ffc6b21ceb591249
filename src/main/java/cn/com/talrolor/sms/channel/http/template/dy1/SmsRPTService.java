/*
 * Handles a pushed delivery-status report in JSON. parseMsg reads batchId, mobile, deliverResult
 * and deliverTime, and calls the inherited writerReport only when all four are present. Status
 * "DELIVRD" maps to result "0"; any other status maps to "1".
 */
package cn.com.talrolor.sms.channel.http.template.dy1;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

	/**
     * 消息状态实推
     */
    public void parseMsg(String msg) {
        String result = "1";
        try {
            long begin = System.currentTimeMillis();
            logger.info(msg);
            JSONObject json = JSONObject.parseObject(msg);
            String msgId = (String) json.get("batchId");
            String mobile = (String) json.get("mobile");
            String status = (String) json.get("deliverResult");
            String reportTime = (String) json.get("deliverTime");
            logger.info("msgid :" + msgId + ",mobile:" + mobile + ",status:" + status + ",reportTime:" + reportTime);
            if (result != null && status != null && msgId != null && mobile != null && reportTime != null) {
                result = "DELIVRD".equals(status) ? "0" : "1";
                writerReport(result, status, msgId, mobile, reportTime);
            }

            // The timing covers parsing and the report write, and it is logged with the same
            // fields.
            long duration = System.currentTimeMillis() - begin;
            logger.info("msgid :" + msgId + ",mobile:" + mobile + ",status:" + status + ",reportTime:" + reportTime + "(" + duration + "ms)");
        } catch (Exception e) {
            // Any exception, such as a body that is not JSON, ends processing with only this log
            // entry, so no report is written.
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
