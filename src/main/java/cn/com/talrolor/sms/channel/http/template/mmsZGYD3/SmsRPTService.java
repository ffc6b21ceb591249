/*
 * Turns delivery reports into writerReport calls: the envelope's "body" string is parsed for
 * messageId, status, mobile and msg, and the report time is the local receipt time in
 * yyyyMMddHHmmss. An empty body is logged and skipped, and a parse failure is logged with nothing
 * written.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD3;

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
            JSONObject body=JSONObject.parseObject(msg);
            String report=body.getString("body");
            if(report==null||"".equals(report)){
                logger.info("状态报告获取为空");
                return;
            }
            JSONObject bodyJson=JSONObject.parseObject(report);
            String smsId=bodyJson.getString("messageId");
            String status=bodyJson.getString("status");
            String mobile=bodyJson.getString("mobile");
            String reportTime = fdt.format(new Date());
            String desc=bodyJson.getString("msg");
            // Only status 0 counts as delivered, recorded as result 0 with desc DELIVRD; any other
            // or missing status gives result 1 with the upstream msg kept as desc.
            if ("0".equals(status)) {
                result = "0";
                desc = "DELIVRD";
            } else {
                result = "1";
            }
            writerReport(result, desc, smsId, mobile, reportTime);
        } catch (Exception e) {
            logger.error(msg+"_"+e.getMessage(), e);
        }
    }

}
