/*
 * Turns upstream replies into writerReply calls: the envelope's "body" string supplies content,
 * mobile and serviceCode, stamped with the local receipt time in yyyy-MM-dd HH:mm:ss. An empty
 * body returns without logging a reply, and errors are logged.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD3;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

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
            long begin = System.currentTimeMillis();
            logger.info(msg);
            JSONObject body=JSONObject.parseObject(msg);
            String reply=body.getString("body");
            if(reply==null||"".equals(reply)){
                return;
            }
            JSONObject bj=JSONObject.parseObject(reply);
            String content=bj.getString("content");
            String mdn=bj.getString("mobile");
            String callMdn=bj.getString("serviceCode");
            Date d=new Date();
            String replytime=fdt.format(d);
            // A reply is written only when all three fields are present, though the timing log
            // below runs either way. A leading 86 is cut from the mobile without a length check,
            // e.g. 8612345 becomes 12345.
            if(mdn!=null&&content!=null&&callMdn!=null){
                if (mdn.startsWith("86") ) {
                    mdn = mdn.substring(2);
                }
                writerReply(mdn, content, callMdn, replytime, false);
            }
            long duration = System.currentTimeMillis() - begin;
            logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
        } catch (Exception e) {
            logger.error(msg+"_"+e.getMessage(), e);
        }
    }
}
