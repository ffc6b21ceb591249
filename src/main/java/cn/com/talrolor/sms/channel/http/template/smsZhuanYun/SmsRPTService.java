/*
 * Parses a delivery report whose body field holds a nested JSON string, and writes one report
 * record from it. The message id comes from batchNum and the mobile from destId.
 */
package cn.com.talrolor.sms.channel.http.template.smsZhuanYun;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");



    @Override
    public void parseMsg(String msg) {
        String result = "1";
        try {

            logger.info(msg);

            JSONObject body = JSONObject.parseObject(msg);
            String report = body.getString("body");


            if (report != null && !"".equals(report)) {

                JSONObject bodyJson = JSONObject.parseObject(report);

                String smsId = bodyJson.getString("batchNum");
                String receiveStatus = bodyJson.getString("receiveStatus");
                String mobile = bodyJson.getString("destId");

                // The report time is the time of parsing, not a time sent by the gateway.
                String reportTime = fdt.format(new Date());

                String desc = "";
                // Only the exact value SUCCESS maps to result "0" with DELIVRD; any other status,
                // including a missing one, maps to "1" with receiveRealStatus as the description.
                if ("SUCCESS".equals(receiveStatus)) {
                    result = "0";
                    desc = "DELIVRD";
                } else {
                    result = "1";
                    desc = bodyJson.getString("receiveRealStatus");
                }

                writerReport(result, desc, smsId, mobile, reportTime);

            } else {
                logger.info("状态报告获取为空");
            }

        } catch (Exception e) {
            // Parse errors are logged with the raw message, and no report is written.
            logger.error(msg + "_" + e.getMessage(), e);
        }

    }




}
