/*
 * Receives inbound messages pushed as JSON and writes one reply record per message. The payload is
 * nested twice: the outer object's "body" is a JSON string whose own "body" is a JSON array, and
 * each element supplies mdn, content, callMdn and reply_time to writerReply.
 */
package cn.com.talrolor.sms.channel.http.template.yixintong;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接收上行短信
 */
public class SmsRecvService extends LogParser {
    private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);


    public String processResponse(String resp) {
        // This value is never changed, so callers always get "1".
        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                // 上行内容包在两层 body 中
                resp = JSONObject.parseObject(resp).getString("body");
                resp = JSONObject.parseObject(resp).getString("body");
              // An empty inner body writes nothing.
              if (resp != null && !"".equals(resp)) {
                  JSONArray resArr = JSONObject.parseArray(resp);
                  for (int i = 0; i < resArr.size(); i++) {
                      JSONObject json = resArr.getJSONObject(i);
                      writerReply(json.getString("mdn"), json.getString("content"), json.getString("callMdn"), json.getString("reply_time"), false);
                  }
              }

            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void parseMsg(String msg) {
        log.info(msg);
        
        // The return value of processResponse is not used.
        processResponse(msg);

    }

}
