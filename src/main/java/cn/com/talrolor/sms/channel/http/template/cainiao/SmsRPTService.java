/*
 * Parses cainiao delivery reports and writes each one as a report record. The message is JSON
 * whose logistics_interface field holds a second JSON document with state, errCode, bizId and
 * receiverNumber.
 */
package cn.com.talrolor.sms.channel.http.template.cainiao;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public void parseMsg(String msg) {
        try {
            logger.info("cainiao SmsRPTService:"+msg);
            JSONObject body1 = JSONObject.parseObject(msg);
            String report = body1.getString("logistics_interface");
            // The inner document arrives as a string and is parsed separately; if it parses to
            // null, no report is written.
            JSONObject body = JSONObject.parseObject(report);
            if (body!=null) {
            	String errCode = body.getString("errCode");
            	String state = body.getString("state");
                String bizId = body.getString("bizId");
                String receiverNumber = body.getString("receiverNumber");
                String result;
                String desc;
                // Only state 1 together with errCode DELIVRD counts as delivered; anything else is
                // a failure that carries errCode as its description.
                if ("1".equals(state)&&"DELIVRD".equals(errCode)) {
                    result =  "0";
                    desc = "DELIVRD";
                }else  {
                    result = "1";
                    desc = errCode;
                }
                // The report time is the moment of parsing, not a time taken from the message.
                writerReport(result,desc,bizId,receiverNumber,fdt.format(new Date()));
            }
        } catch (Exception e) {
        	logger.error(msg+"_"+e.getMessage(), e);
        }
    }

}
