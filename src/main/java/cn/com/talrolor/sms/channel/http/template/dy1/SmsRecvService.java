/*
 * Handles a pushed user reply in JSON. parseMsg reads mobile, content, receiveTime and extNo, and
 * passes them to the inherited writerReply when mobile, content and extNo are present. receiveTime
 * may be null. Exceptions are logged with the raw message and are not rethrown.
 */
package cn.com.talrolor.sms.channel.http.template.dy1;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.CustomMessage;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    /**
     * Read once from CustomMessage under the "channelId" key when the class loads, and shared by
     * all instances.
     */
    public static String channelId = CustomMessage.getString("channelId");

    /**
     * 用户上行回复
     */
    public void parseMsg(String msg) {

        try {
            long begin = System.currentTimeMillis();
            logger.info(msg);
            JSONObject json = JSONObject.parseObject(msg);
            String mobile = json.getString("mobile");
            String content = json.getString("content");
            String moTime = json.getString("receiveTime");
            // extNo is passed to writerReply as the called number.
            String callmdn = json.getString("extNo");
            logger.info("callmdn:" + callmdn + ",mobile:" + mobile + ",reveMsg:" + content + ",moTime:" + moTime);

            if (mobile != null && content != null && callmdn != null) {
                writerReply(mobile, content, callmdn, moTime,true);
            }
            long duration = System.currentTimeMillis() - begin;
            logger.info("mobile:" + mobile + ",callmdn:" + callmdn + ",content:" + content + ",moTime:" + moTime + "(" + duration + "ms)");
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }

    }
}
