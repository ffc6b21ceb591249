/*
 * Parses callbacks carrying replies sent upward from handsets, where "body" is a JSON array of
 * reply objects. Each object gives the sending phone, the reply text, the receiving code number
 * and an epoch-millisecond time. The phone number loses a leading "86" country prefix before the
 * reply is recorded through writerReply.
 */
package cn.com.talrolor.sms.channel.http.template.mmsChuanglan;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public void parseMsg(String msg) {
        try {
            long begin = System.currentTimeMillis();
            logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            // An absent or empty array writes nothing.
            JSONArray replys = JSONArray.parseArray(body.getString("body"));
            if (replys != null && replys.size() > 0) {
                for (int i = 0; i < replys.size(); i++) {
                    JSONObject reply = replys.getJSONObject(i);
                    String content = reply.getString("upContent");
                    String mdn = reply.getString("phone");
                    String moTime = reply.getString("createTime");
                    String callMdn = reply.getString("codeNoAddress");
                    String msgId =reply.getString("msgId");
                    String replytime = fdt.format(new Date());
                    // createTime is epoch milliseconds. When it is absent, the current time is
                    // used instead.
                    if (moTime != null) {
                        Date d = new Date(Long.parseLong(moTime));
                        replytime = fdt.format(d);
                    }
                    logger.info("callMdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
                    // A reply is recorded only when the phone, the content and the code number are
                    // all present. Otherwise it is only logged.
                    if (mdn != null && content != null && callMdn != null) {
                        // Only a leading "86" is removed, so "8613912345678" becomes
                        // "13912345678". A number without the prefix is kept as is.
                        if (mdn.startsWith("86")) {
                            mdn = mdn.substring(2);
                        }
                        writerReply(mdn, content, callMdn, replytime, true);
                    }
                    // The duration is measured from the start of the whole message, so it grows
                    // with each item in the array.
                    long duration = System.currentTimeMillis() - begin;
                    logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
                }
            }
        } catch (Exception e) {
            logger.error(msg + "_"
                    + e.getMessage(), e);
        }
    }
}
