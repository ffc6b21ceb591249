/*
 * Turns delivery-report callbacks into report records; the outer JSON carries the report as a JSON
 * string under body, from which orderid, mobile and code are read.
 */
package cn.com.talrolor.sms.channel.http.template.junyudx;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private static FastDateFormat fdt=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public SmsRPTService() {
        super();
    }
    public void parseMsg(String msg){
        String result="1";
        try {
            logger.info("junyudx:"+msg);
            JSONObject body1=JSONObject.parseObject(msg);
            String report = body1.getString("body");
            JSONObject body=JSONObject.parseObject(report);
            String taskid=body.getString("orderid");
            String mobile=body.getString("mobile");
            String code=body.getString("code");
            String desc=body.getString("receipt");
            // The report time is when the callback is processed, not a time taken from the report.
            String new_reportTime=fdt.format(new Date());
            // Only code DELIVRD counts as delivered, with result 0. Any other code is recorded as
            // the description with result 1, and the receipt text is dropped.
            if("DELIVRD".equals(code)){
                desc="DELIVRD";
                result= "0";
                writerReport(result, desc, taskid, mobile, new_reportTime);
            }else{
                desc=code;
                writerReport(result, desc, taskid, mobile, new_reportTime);
            }
        } catch (Exception e) {
           // A parse failure is logged with the raw message, and no report is written.
           logger.error(msg+"_" + e.getMessage(), e);
        }
    }
}
