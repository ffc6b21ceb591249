/*
 * Turns an inbound reply message, pushed as a JSON object, into a reply record. The serviceNumber,
 * phone and content fields are read, the local receipt time is stamped on it, and the result goes
 * to the inherited writerReply. Malformed input is logged and dropped.
 */
package cn.com.talrolor.sms.channel.http.template.xindazhong;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

    @Override
    public void parseMsg(String msg) {
        try {
            JSONObject reply = JSONObject.parseObject(msg);
            if (reply == null || reply.size() <= 0) {
                return;
            }
            String callMdn = reply.getString("serviceNumber");
            String mdn = reply.getString("phone");
            String content = reply.getString("content");

            Date d = new Date();
            // The reply time is when this server parsed the message, not a time taken from the
            // payload.
            String replytime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(d);

            // A reply that lacks any of the three fields is dropped without logging.
            if (mdn == null || content == null || callMdn == null) {
                return;
            }

            // A leading country code 86 is removed, so "8612345" is stored as "12345".
            if (mdn.startsWith("86")) {
                mdn = mdn.substring(2);
            }

            writerReply(mdn, content, callMdn, replytime, true);

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
