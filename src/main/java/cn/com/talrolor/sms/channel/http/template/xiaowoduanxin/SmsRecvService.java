/*
 * Records mobile-originated replies. The message's "body" field holds a JSON array. Each non-empty
 * element with mobile, content and channel_no is passed to writerReply with its receive time
 * formatted as "yyyy-MM-dd HH:mm:ss".
 */
package cn.com.talrolor.sms.channel.http.template.xiaowoduanxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{

    private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
    private static FastDateFormat fdt =FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public void parseMsg(String msg) {
        try {
            long begin = System.currentTimeMillis();
            logger.info(msg);
            String auditUrl = param.getString("auditurl");
            JSONObject msgs = JSONObject.parseObject(msg);
            String reply  = msgs.getString("body");
            JSONArray body  = JSONArray.parseArray(reply);
         
            // A null "body" or non-array text throws before the loop; null or empty elements are
            // skipped.
            for (int i = 0; i < body.size(); i++) {
            	JSONObject detail = body.getJSONObject(i);
            	if(detail!=null&&detail.size()>0) {
            		String content = detail.getString("content");
                    String mdn = detail.getString("mobile");
                    String moTime = detail.getString("received_ts");
                    String callMdn = detail.getString("channel_no");
                    String replytime = fdt.format(new Date());
                    // received_ts is read as epoch milliseconds, and without it the current time
                    // is used. A non-numeric value throws and ends the rest of the batch.
                    if(moTime!=null){
                        Long time = Long.valueOf(moTime);
                        replytime = fdt.format(time);
                    }
                    logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
                    if ((mdn != null) && (content != null) && (callMdn != null)) {
                        // A leading country code 86 is removed, e.g. "8613800000000" becomes
                        // "13800000000"; any other number is passed through unchanged.
                        if(mdn.startsWith("86")){
                            mdn = mdn.substring(2);
                            
                        }
                        writerReply(mdn,content,callMdn,replytime,true);
                    }
                    // begin is taken once before the loop, so this is the time since parsing
                    // started, not the time per reply.
                    long duration = System.currentTimeMillis()-begin;
                    logger.info("mobile:" +mdn + ",callmdn:" + callMdn + ",content:" + content  + ",moTime:" + replytime + "(" + duration + "ms)");
            	}
            	
           
            }
        } catch (Exception e) {
            logger.error(msg+"_"+e.getMessage(),e);
        }
    }
}
