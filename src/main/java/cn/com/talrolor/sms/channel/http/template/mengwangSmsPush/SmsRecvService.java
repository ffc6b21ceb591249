/*
 * Handles a pushed message carrying replies from handset users. parseMsg reads the mos array from
 * the JSON and records each entry through the inherited writerReply. Blank messages are ignored,
 * and errors are logged and stop the remaining entries.
 */
package cn.com.talrolor.sms.channel.http.template.mengwangSmsPush;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    /**
     * Reply time is the local receive time in this format.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


    public void parseMsg(String msg) {
        try {
            logger.info("mengwangSmsPush SmsRecvService msg:" + msg);
            if(StringUtils.isBlank(msg)){
                return;
            }
            JSONObject json = JSONObject.parseObject(msg);
            String mosStr = json.getString("mos");
            // mos is read as text and parsed again, so it may be a JSON array or a string holding
            // one.
            JSONArray mos = JSONArray.parseArray(mosStr);

            for (int i = 0; i < mos.size(); i++) {
                JSONObject item = mos.getJSONObject(i);
                String exno = item.getString("exno");
                String mobile = item.getString("mobile");
                String content = item.getString("content");
                // Content arrives percent-encoded and is decoded as UTF-8, e.g. "hello+world"
                // becomes "hello world".
                content = URLDecoder.decode(content, StandardCharsets.UTF_8.name());

                // exno fills the third argument where the polling reader passes spno, the time is
                // the receive time, and the final flag is false.
                writerReply(mobile, content,  exno, fdt.format(new Date()), false);
            }
        }catch(Exception e){
            logger.error("mengwangSmsPush SmsRecvService error!"+e.getMessage(),e);
        }
    }


}
