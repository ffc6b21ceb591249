/*
 * Turns an inbound reply push into a reply record. It reads content, the sender number and
 * reportTime from the JSON carried as a string in body.
 */
package cn.com.talrolor.sms.channel.http.template.dianxin5G;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
    private static Logger logger= LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt  = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");


    public void parseMsg(String msg){
        try {
            logger.info("dianxin5G SmsRecvService msg:" + msg);
            JSONObject reply = JSONObject.parseObject(msg);
            String body = reply.getString("body");
            JSONObject jsonObject=JSONObject.parseObject(body);
            String content =  jsonObject.getString("content");
            String sendPhoneNumber = jsonObject.getString("sendPhoneNumber");
            // reportTime is passed on as sent, unlike the report handlers, which stamp the local
            // time.
            String reportTime = jsonObject.getString("reportTime");
            String  callMdn = "";
            // callMdn is always empty here, and the final flag is true. Any parse failure skips
            // the write and is logged in the catch.
            writerReply(sendPhoneNumber,content,callMdn,reportTime, true);
            logger.info("callmdn:"+callMdn+",mobile:"+sendPhoneNumber+",content:"+content+ ",replytime:"+reportTime);

        }catch(Exception e){
            logger.error(msg+"_"+e.getMessage(), e);
        }
    }

}
