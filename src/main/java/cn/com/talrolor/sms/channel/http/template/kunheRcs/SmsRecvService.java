/*
 * Turns an uplink-reply push into reply records: the body field is parsed as a JSON array, and
 * each entry's content, phone, receiveTime and destId go to writerReply, with the time stored as
 * yyyy-MM-dd HH:mm:ss.
 */
package cn.com.talrolor.sms.channel.http.template.kunheRcs;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


    public void parseMsg(String msg) {
        try {
            // Timing starts once per message, so each logged duration counts from the start of the
            // whole message, not from the current entry.
            long begin = System.currentTimeMillis();
            logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            JSONArray reply = JSONArray.parseArray(body.getString("body"));

            // A null or empty array writes nothing.
            if (reply != null && reply.size() > 0) {
                for (int i = 0; i < reply.size(); i++) {
                    JSONObject detail = reply.getJSONObject(i);
                    String content = detail.getString("content");
                    String mdn = detail.getString("phone");
                    String moTime = detail.getString("receiveTime");
                    String callMdn = detail.getString("destId");

                    String replytime = fdt.format(new Date());
                    // receiveTime is parsed to the minute, as yyyyMMddHHmm or yyyy-MM-dd HH:mm, so
                    // the stored seconds are always 00. When it is absent or blank, the current
                    // time is used.
                    if (moTime != null && moTime.trim().length() > 0) {
                        Date d = DateUtils.parseDate(moTime, new String[]{"yyyyMMddHHmm", "yyyy-MM-dd HH:mm"});
                        replytime = fdt.format(d);
                    }

                    logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
                    // An entry missing phone, content or destId is logged but not written.
                    if (mdn != null && content != null && callMdn != null) {
                        // A leading 86 is cut off, so "86" followed by eleven digits leaves just
                        // those eleven digits.
                        if (mdn.startsWith("86")) mdn = mdn.substring(2);
                        writerReply(mdn, content, callMdn, replytime, true);
                    }
                    long duration = System.currentTimeMillis() - begin;
                    logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
                }
            }

        } catch (Exception e) {
            // One exception ends processing of all remaining entries; the raw message is logged
            // with the error.
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
