/*
 * Turns an inbound reply callback into one writerReply call. It parses the JSON string in "body",
 * takes the first messageList entry and decodes its text when contentEncoding is "base64". It
 * strips a leading "tel:+86" from the sender and reduces destinationAddress to the part before "@"
 * after removing "sip:". Messages with an empty body or an empty message list are dropped without
 * output.
 */
package cn.com.talrolor.sms.channel.http.template.telecomUnicomCspSms;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public void parseMsg(String msg) {
        try {
            logger.info("telecomCspSms msg:" + msg);
            if(StringUtil.isNullOrEmpty(msg)){
                return;
            }
            JSONObject reply = JSONObject.parseObject(msg);
            String body = reply.getString("body");
            if(!StringUtil.isNullOrEmpty(body)){
                JSONObject jsonObject = JSONObject.parseObject(body);
                String senderAddress = jsonObject.getString("senderAddress");
                JSONArray messageList = jsonObject.getJSONArray("messageList");
                // Only the first entry is written; any further entries in messageList are ignored.
                if (messageList != null && messageList.size() > 0) {
                    JSONObject item = messageList.getJSONObject(0);
                    String contentText = item.getString("contentText");
                    String contentEncoding = item.getString("contentEncoding");
                    if("base64".equals(contentEncoding)){
                        contentText = base64ToStr(contentText);
                    }
                    // senderAddress comes from the outer body, not the entry; if it is absent the
                    // call throws and the reply is only logged.
                    if(senderAddress.startsWith("tel:+86")){
                        senderAddress = senderAddress.replace("tel:+86","");
                    }
                    String callMdn = "";
                    String destinationAddress = jsonObject.getString("destinationAddress");
                    if(!StringUtil.isNullOrEmpty(destinationAddress)){
                        // For "sip:12345@host" the called number becomes "12345"; without a
                        // destination it stays empty.
                        destinationAddress = destinationAddress.replace("sip:","");
                        String[] parts = destinationAddress.split("@");
                        callMdn = parts[0];
                    }
                    writerReply(senderAddress, contentText, callMdn,fdt.format(new Date()), false);
                }
            }
        } catch (Exception e){
            logger.error("telecomCspSms SmsRecvService error!"+e.getMessage(),e);
        }
    }

    /**
     * Invalid Base64 is logged and yields null, which is then passed on as the reply text.
     */
    private String base64ToStr(String str){
        try {
            // 解码Base64编码的字符串
            byte[] decodedBytes = Base64.getDecoder().decode(str);
            // Bytes are turned into text with the platform default charset.
            return new String(decodedBytes);
        } catch (IllegalArgumentException e) {
            // 如果输入的字符串不是有效的Base64编码，将抛出此异常
            logger.error(channelId+",telecomCspSms base64ToStr error!"+e.getMessage(),e);
            return null; // 返回null或处理错误
        }
    }
}
