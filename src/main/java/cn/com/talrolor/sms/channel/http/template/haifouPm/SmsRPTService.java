/*
 * Turns one delivery-report message into a report record. The outer JSON carries a body string
 * whose mobile, uid and status fields are read. writerReport then gets result 0 with DELIVRD, or
 * result 1 with the raw status.
 */
package cn.com.talrolor.sms.channel.http.template.haifouPm;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser
{

    private static Logger logger = LoggerFactory
            .getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat
                   .getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public void parseMsg(String msg) {

        String result = "1"; // 状态
        try {
            logger.info("haifouPm:"+msg);
            JSONObject body1 = JSONObject.parseObject(msg);
            String report = body1.getString("body");
            JSONObject body = JSONObject.parseObject(report);
            if (body != null) {
                String mdn = body.getString("mobile");
                String msgId = body.getString("uid");//消息ID
                String mtStatus = body.getString("status");
                String desc="DELIVRD";
                // Only the exact status DELIVRD counts as delivered; any other value, including
                // null, is passed on as the description.
                if("DELIVRD".equals(mtStatus)){
                    result = "0";
                    // The report time is the moment of parsing, formatted as yyyy-MM-dd HH:mm:ss,
                    // not a time taken from the message.
                    writerReport(result, desc, msgId, mdn, fdt.format(new Date()));
                }else{
                    desc = mtStatus;
                    writerReport(result, desc, msgId, mdn, fdt.format(new Date()));
                }
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
