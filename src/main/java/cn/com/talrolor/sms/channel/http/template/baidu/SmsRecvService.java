/*
 * Turns a Baidu inbound-reply callback into a reply record. It parses the JSON string in the
 * message's "body" field, takes content, mobile and userExtId, and passes them to writerReply with
 * the current time. Unlike the report parser, the mobile number is passed on exactly as received.
 */
package cn.com.talrolor.sms.channel.http.template.baidu;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	
	private FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	@Override
	public void parseMsg(String  msg) {
        try {
            logger.info("baidu SmsRecvService msg:" + msg);
            if(StringUtil.isNullOrEmpty(msg)) {
                return;
            }
           
            JSONObject jsonObject = JSONObject.parseObject(msg);
            JSONObject reportJson = JSONObject.parseObject(jsonObject.getString("body"));
            String content = reportJson.getString("content");
            String mobile = reportJson.getString("mobile");
            String userExtId = reportJson.getString("userExtId");

            // The reply time is when this callback was processed, not a time taken from the
            // callback.
            writerReply(mobile, content, userExtId, fdt.format(new Date()), false);

        } catch (Exception e) {
            // Malformed messages are logged and no reply is written.
            logger.error(msg + "_" + e.getMessage(),e);
        }
	}

}
