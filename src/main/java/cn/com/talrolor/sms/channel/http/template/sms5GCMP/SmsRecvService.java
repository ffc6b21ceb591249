/*
 * Unpacks a batch of inbound replies and writes one reply record for each usable element. The
 * message body is a JSON array string, and each element supplies content, the sender's mobile, the
 * receiving channel number and an optional receive time, which is normalised to yyyy-MM-dd
 * HH:mm:ss. Each element is handled in its own try, so a bad element is logged and skipped while
 * the rest continue. Only a failure before the loop, such as a body that is not an array, drops
 * the whole message.
 */
package cn.com.talrolor.sms.channel.http.template.sms5GCMP;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

    private static Logger logger = LoggerFactory
            .getLogger(SmsRecvService.class);

    private static FastDateFormat fdt = FastDateFormat
            .getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public void parseMsg(String msg) {
        try {
            long begin = System.currentTimeMillis();
            logger.info(msg);
            String auditurl = param.getString("auditurl");
            JSONObject msgs = JSONObject.parseObject(msg);
            String reply = msgs.getString("body");
            JSONArray body = JSONArray.parseArray(reply);

            for (int i = 0; i < body.size(); i++) {
                try {
                JSONObject detail = body.getJSONObject(i);
                // Null or empty elements are skipped without logging.
                if (detail != null && detail.size() > 0) {
                    String content = detail.getString("content");
                    String mdn = detail.getString("mobile");
                    String moTime = detail.getString("received_ts");
                    String callMdn = detail.getString("channel_no");

                    // The reply time defaults to now. When received_ts is present it replaces the
                    // default and must match one of the two patterns. An unparseable value drops
                    // that element only.
                    String replytime = fdt.format(new Date());
                    if (moTime != null) {
                        Date d = DateUtils.parseDate(moTime,
                                new String[] {"yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
                        replytime = fdt.format(d);
                    }
                    logger.info("callmdn:" + callMdn + ",mobile:" + mdn
                            + ",content:" + content + ",moTime:" + moTime);

                    // Mobile, content and channel number must all be present; otherwise nothing is
                    // written, but the element is still logged.
                    if (mdn != null && content != null && callMdn != null) {
                        // A leading 86 is stripped, so 8613800000000 becomes 13800000000; numbers
                        // without it pass unchanged.
                        if (mdn.startsWith("86")) {
                            mdn = mdn.substring(2);
                        }
                        writerReply(mdn, content, callMdn, replytime, true);
                    }
                    // begin is taken once per message, so this duration grows from element to
                    // element and measures time since the batch started, not the time spent on one
                    // element.
                    long duration = System.currentTimeMillis() - begin;
                    logger.info("mobile:" + mdn + ",callmdn:" + callMdn
                            + ",content:" + content + ",moTime:" + replytime
                            + "(" + duration + "ms)");
                }
                } catch (Exception e) {
                    logger.error(body.getString(i) + "_" + e.getMessage(), e);
                }
            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
