/*
 * Parses an uplink reply whose body field holds a nested JSON object string and writes one reply
 * record. The extend field serves as the called number, and the reply time is the time of parsing.
 */
package cn.com.talrolor.sms.channel.http.template.smsdongxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");




    @Override
    public void parseMsg(String msg) {
        try {
            logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            String recv = body.getString("body");
            JSONObject bodyJson = JSONObject.parseObject(recv);
            // The measured duration covers the field reads and the writerReply call, up to the log
            // line.
            long begin = System.currentTimeMillis();
            if (bodyJson != null) {

                String mobile = bodyJson.getString("mobile");
                String content = bodyJson.getString("content");
                body.getString("reply_time");
                String callMdn = bodyJson.getString("extend");
                Date d = new Date();
                String replytime = fdt.format(d);

                // A reply is written only when mobile, content and extend are all present. The log
                // line below is written either way once the body parses.
                if (mobile != null && content != null && callMdn != null) {
                    // A leading 86 country code is removed, so "8612345" becomes "12345".
                    if(mobile.startsWith("86")){
                        mobile=mobile.substring(2);
                    }

                    writerReply(mobile, content, callMdn, replytime, true);


                }

                long duration = System.currentTimeMillis() - begin;


                logger.info("mobile:" + mobile + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }


}
