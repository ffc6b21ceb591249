/*
 * Records inbound replies from the dongxin MMS channel. The envelope's body string carries the
 * mobile, content, replyTime and extNum, which are passed to writerReply. A missing or empty body
 * is skipped, and any parse failure is only logged with the raw message.
 */
package cn.com.talrolor.sms.channel.http.template.dongxinMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

    public void parseMsg(String msg) {

        try {
            logger.info("dongxinMms SmsRecvService:" + msg);


            JSONObject body = JSONObject.parseObject(msg);
            String report = body.getString("body");
            if (report != null && !"".equals(report)) {
                JSONObject bodyJson = JSONObject.parseObject(report);
                String mobile = bodyJson.getString("mobile");
                String content = bodyJson.getString("content");
                String replyTime = bodyJson.getString("replyTime");
                String extNum = bodyJson.getString("extNum");
                // Fields are read by name as strings, so any absent field is passed on as null.
                writerReply(mobile, content, extNum, replyTime, false);
            }



        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
