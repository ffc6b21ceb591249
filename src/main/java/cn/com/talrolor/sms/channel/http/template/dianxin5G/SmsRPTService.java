/*
 * Turns a delivery report push into a report record. The JSON held as a string in body supplies
 * apiMessageId, sendPhoneNumber, msg and resultStatus, and the record is stamped with the local
 * time of handling. Failures are logged, not rethrown.
 */
package cn.com.talrolor.sms.channel.http.template.dianxin5G;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt  = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public void parseMsg(String msg){
        String result = "1";
        try{
            logger.info("dianxin5G SmsRPTService msg:"+msg);

            JSONObject  body = JSONObject.parseObject(msg);
            String report = body.getString("body");
            JSONObject jsonObject=JSONObject.parseObject(report);
            String msgId = jsonObject.getString("apiMessageId");
            String sendPhoneNumber = jsonObject.getString("sendPhoneNumber");
            String message = jsonObject.getString("msg");
            // A missing resultStatus throws on unboxing, so no report is written for that push.
            int resultStatus = jsonObject.getInteger("resultStatus");
            String  new_reportTime = fdt.format(new Date());

            String desc = message;
            // Only status 8 counts as delivered, giving "0" and "DELIVRD". Any other status keeps
            // "1" with the platform's msg as desc.
            if(resultStatus == 8){
                result = "0";
                desc = "DELIVRD";
            }

            writerReport(result,desc,msgId,sendPhoneNumber, new_reportTime);

        }catch(Exception e){
            logger.error(msg+"_"+e.getMessage(), e);
        }
    }


}
