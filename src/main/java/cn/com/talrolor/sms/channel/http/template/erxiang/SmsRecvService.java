/*
 * Handles a pushed user reply in the same two-level form: the outer JSON's "body" string is parsed
 * again. Its "dest" and "result" fields go to the inherited writerReply as number and content,
 * with an empty called number and the receipt time formatted as yyyy-MM-dd HH:mm:ss. Null or empty
 * messages and a null or empty inner object are skipped, and errors are logged, not thrown.
 */
package cn.com.talrolor.sms.channel.http.template.erxiang;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * 用户上行回复 接收回复实推
     */
    public void parseMsg(String msg) {
        logger.info("erxiang replymsg: " + msg);
        try {
            if (msg != null && !"".equals(msg)) {
                JSONObject body = JSON.parseObject(msg);
                String bodyString = body.getString("body");
                JSONObject resp = JSON.parseObject(bodyString);
                if (resp != null && resp.size() > 0) {
                    String mdn = resp.getString("dest");
                    String content = resp.getString("result");
                    String reply_time = fdt.format(new Date());
                    logger.info("mdn : " + mdn + ",content: " + content + ",callMdn: " + ",reply_time: " + reply_time);
                    writerReply(mdn, content, "", reply_time,true);
                }
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
