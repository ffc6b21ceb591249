/*
 * Parses cainiao inbound replies and writes each one through writerReply, reading content, sender
 * and destCode from the JSON string in the message's logistics_interface field.
 */
package cn.com.talrolor.sms.channel.http.template.cainiao;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public void parseMsg(String msg) {
        try {
            logger.info("cainiao SmsRecvService:"+msg);
            JSONObject body1 = JSONObject.parseObject(msg);
            String report = body1.getString("logistics_interface");
            // No reply is written when the inner document parses to null; parse errors are logged
            // together with the raw message.
            JSONObject body = JSONObject.parseObject(report);
            if (body!=null) {
            	String content = body.getString("content");
            	String sender = body.getString("sender");
            	String destCode = body.getString("destCode");
                // The receive time recorded is the current time at parsing.
                writerReply(sender,content,destCode,fdt.format(new Date()),false);
            }
        } catch (Exception e) {
        	logger.error(msg+"_"+e.getMessage(), e);
        }
    }

}
