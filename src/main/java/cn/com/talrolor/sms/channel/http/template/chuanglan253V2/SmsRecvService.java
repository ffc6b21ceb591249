/*
 * Records one incoming reply per message, read from the mobile, msg and destcode fields, through
 * writerReply. The reply time written is always the time of receipt, formatted yyyyMMddHHmmss.
 * Messages that fail to parse are logged with their text and dropped.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglan253V2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory
            .getLogger(SmsRecvService.class);
    private static FastDateFormat fdt = FastDateFormat
            .getInstance("yyyyMMddHHmmss");

    public SmsRecvService() {

    }

    @Override
    public void parseMsg(String msg) {
        try {
            logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            long begin = System.currentTimeMillis();
            if (body != null) {
                String mobile = body.getString("mobile");
                String content = body.getString("msg");
                String moTime = body.getString("moTime");
                String callMdn = body.getString("destcode");
                Date d = new Date();
                String replytime = fdt.format(d);

                // A reply lacking any of mobile, msg or destcode is only logged.
                if (mobile != null && content != null && callMdn != null) {
                    // A leading "86" is removed, so "8613800000000" is stored as "13800000000".
                    if (mobile.startsWith("86")) {
                        mobile = mobile.substring(2);
                    }
                    writerReply(mobile, content, callMdn, replytime, true);
                }
                long duration = System.currentTimeMillis() - begin;
                logger.info("mobile:" + mobile + ",callmdn:" + callMdn
                        + ",content:" + content + ",moTime:" + replytime + "("
                        + duration + "ms)");
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);

        }

    }
}
