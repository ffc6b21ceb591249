/*
 * Turns a pushed batch of mobile-originated replies into reply records. parseMsg reads the JSON
 * envelope and parses its "body" string as a JSON array. It then hands each element's mobile,
 * content, spCodeNumber and time to the inherited writerReply.
 */
package cn.com.talrolor.sms.channel.http.template.liantong5g;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{

    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    @Override
    public void parseMsg(String msg) {
        logger.info("liantong5g SmsRecvService msg:"+msg);
        JSONObject json = JSONObject.parseObject(msg);
        String report = json.getString("body");
        JSONArray reportJson = JSONArray.parseArray(report);
        // An empty array writes nothing, and a field missing from an element is passed on as null.
        // There is no catch here, so a parse failure reaches the caller, and elements already
        // written stay written.
        for (int i = 0; i < reportJson.size(); i++) {
            JSONObject jsonObject = reportJson.getJSONObject(i);
            String mobile = jsonObject.getString("mobile");
            String spCodeNumber = jsonObject.getString("spCodeNumber");
            String content = jsonObject.getString("content");
            String time = jsonObject.getString("time");
            writerReply(mobile, content, spCodeNumber, time, true);
        }
    }
}
