/*
 * Turns pushed mobile-originated messages into reply records. The envelope's "body" string is
 * parsed as a JSON object, and its "modatas" array is walked. Each element's mobile, decoded
 * content, ext and motime go to the inherited writerReply, and exceptions are logged with the raw
 * message.
 */
package cn.com.talrolor.sms.channel.http.template.lingduMMS;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{

    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public void parseMsg(String msg) {
        try {
            logger.info("lingduMMS SmsRecvService msg:" + msg);
            JSONObject json = JSONObject.parseObject(msg);
            String report = json.getString("body");
            JSONObject reportJson = JSONObject.parseObject(report);
            JSONArray modatas = reportJson.getJSONArray("modatas");
            for (int i = 0; i < modatas.size(); i++) {
                JSONObject jsonObject = modatas.getJSONObject(i);

                String mobile = jsonObject.getString("mobile");
                String content = jsonObject.getString("content");
                // Content arrives URL-encoded and is decoded as UTF-8, so "a+b%21" becomes "a b!".
                // Null or empty content is passed on as is, and a malformed escape throws, which
                // skips the remaining items.
                if(!StringUtil.isNullOrEmpty(content)){
                    content = URLDecoder.decode(content,"UTF-8");
                }
                String ext = jsonObject.getString("ext");
                String motime = jsonObject.getString("motime");
                writerReply(mobile, content, ext, motime, true);
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
