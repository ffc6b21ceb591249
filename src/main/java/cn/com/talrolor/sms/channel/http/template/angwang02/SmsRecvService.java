/*
 * Takes an inbound reply as JSON and reads the sender, text and destination code. It passes them
 * to writerReply with the local receive time. Errors are logged inside parseMsg rather than
 * thrown.
 */
package cn.com.talrolor.sms.channel.http.template.angwang02;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public void parseMsg(String msg) {
        try {
            long begin = System.currentTimeMillis();

            logger.info(msg);
            
       
            JSONObject reply = JSONObject.parseObject(msg);
            if (reply != null&&reply.size()>0) {
                String content = reply.getString("msg");
                String mdn = reply.getString("mobile");
                // moTime from the message is only logged; the stored reply time is the local
                // clock.
                String moTime = reply.getString("moTime");
                String callMdn = reply.getString("destcode");
                
                Date d = new Date();
                String replytime = fdt.format(d);

                logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);

                // A reply missing the sender, content or destination code is logged but not
                // written.
                if (mdn != null && content != null && callMdn != null) {
                    
                    // A leading 86 country code is dropped, so "8613800000000" is stored as
                    // "13800000000".
                    if(mdn.startsWith("86")){
                        mdn = mdn.substring(2);
                    }
                    
                    writerReply(mdn, content, callMdn, replytime, true);
                }

                // The duration covers parsing and the write, and it is logged even when the reply
                // was skipped.
                long duration = System.currentTimeMillis() - begin;
                logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime +"(" +duration+ "ms)");
            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
    

}
