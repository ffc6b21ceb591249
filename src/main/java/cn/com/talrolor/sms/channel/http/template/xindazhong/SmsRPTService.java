/*
 * Turns a delivery report pushed as a JSON object into a report record. parseMsg reads the serial,
 * phone, status and recTime fields, and createReport maps the status to a result code before
 * calling the inherited writerReport. Parse errors are logged and the message is dropped.
 */
package cn.com.talrolor.sms.channel.http.template.xindazhong;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);


    @Override
    public void parseMsg(String msg) {
        try {
            JSONObject report = JSONObject.parseObject(msg);
            // An empty object yields no record. A null parse result throws here, and the catch
            // below logs it.
            if (report.size() > 0) {
                String msgId = report.getString("serial");

                String mobile = report.getString("phone");

                String status = report.getString("status");

                String reportTime = report.getString("recTime");

                createReport(msgId, mobile, status, reportTime);
            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }

    private void createReport(String msgId, String mobile, String status, String reportTime) {
        try {
            String result = "1";
            // Only the exact status "received" counts as delivered (result "0"); any other value,
            // including a differently cased one, gives "1".
            if ("received".equals(status)) {
                result = "0";
            }

            // A report that lacks serial, phone or status is skipped; recTime may be null.
            if (msgId == null || mobile == null || status == null) {
                return;
            }
            writerReport(result, status, msgId, mobile, reportTime);
        } catch (Exception e) {

        }
    }
}
