/*
 * Reads an inbound message from the JSON string in the message's "body" field and writes one reply
 * record from targetNumber, smsContent, receiveNumber and receiveTime. An empty body writes
 * nothing, and a parse error is only logged.
 */
package cn.com.talrolor.sms.channel.http.template.yizhifu;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

    @Override
    public void parseMsg(String msg) {
        try {
            logger.info("yizhifu SmsRecvService:" + msg);
            JSONObject body1;
            body1 = JSONObject.parseObject(msg);
            String reply = body1.getString("body");

            if (!StringUtil.isNullOrEmpty(reply)) {
                JSONObject body = JSONObject.parseObject(reply);

                String mobile = body.getString("targetNumber");
                String content = body.getString("smsContent");
                String receiveTime = body.getString("receiveTime");
                String receiveNumber = body.getString("receiveNumber");
                // The sender is targetNumber and receiveNumber is the number the message was sent
                // to.
                writerReply(mobile, content, receiveNumber, receiveTime, true);

            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);

        }
    }

}
