/*
 * Parses a delivery-report callback, which may wrap the report as a JSON string under "body", and
 * passes msg_id, mobile, the outcome and recv_time to writerReport; any exception is logged and
 * the report dropped.
 */
package cn.com.talrolor.sms.channel.http.template.czGMPsms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 状态报告回调
 */
public class SmsRPTService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

    /**
     * 解析状态报告
     *
     * @param msg 状态报告内容
     */
    public void parseMsg(String msg) {
        String result = "1";
        try {
            logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            JSONObject report = body;
            // The "body" value is a string holding JSON, so it is parsed a second time; without
            // that key the top-level object is the report.
            if (body.containsKey("body")) {
                report = JSONObject.parseObject(body.getString("body"));
            }
            logger.info(report.toJSONString());
            if (report != null && report.size() > 0) {
                String msgId = report.getString("msg_id");
                String mobile = report.getString("mobile");
                String status = report.getString("stat_int");
                String errorCode = report.getString("stat");
                String reportTime = report.getString("recv_time");
                String desc = status;
                // Only stat_int "0" gives result "0" and desc "DELIVRD"; any other value keeps "1"
                // and uses stat as desc.
                if ("0".equals(status)) {
                    result = "0";
                    desc = "DELIVRD";
                } else {
                    desc=errorCode;
                }
                writerReport(result, desc, msgId, mobile, reportTime);
            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }

}
