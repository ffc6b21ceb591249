/*
 * Parses an inbound SMS callback, unwrapping a JSON string under "body" when present, and passes
 * sender, text, ext_no and receive_time to writerReply; any exception is logged and the message
 * dropped.
 */
package cn.com.talrolor.sms.channel.http.template.czGMPsms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 上行短信回调
 */
public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

    /**
     * 解析上行短信
     *
     * @param msg
     */
    public void parseMsg(String msg) {
        try {
            long begin = System.currentTimeMillis();
            logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            JSONObject reply = body;
            // Same nesting as delivery reports: the body string is parsed a second time.
            if(body.containsKey("body")) {
                reply = JSONObject.parseObject(body.getString("body"));
            }
            if (reply != null && reply.size() > 0) {
                String content = reply.getString("msg_content");
                String mdn = reply.getString("mobile");
                String replytime = reply.getString("receive_time");
                String callMdn = reply.getString("ext_no");
                logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + replytime);
                // A reply missing the sender, the text or ext_no is logged but not written.
                if (mdn != null && content != null && callMdn != null) {
                    // Drops a leading "86", e.g. "8613800000000" becomes "13800000000"; a number
                    // without it is kept as is.
                    if (mdn.startsWith("86")) {
                        mdn = mdn.substring(2);
                    }
                    writerReply(mdn, content, callMdn, replytime, true);
                }
                // The timing line is logged even when the reply was skipped.
                long duration = (System.currentTimeMillis() - begin);
                logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }

}
