/*
 * Handles a pushed upstream-reply message whose "body" field holds a JSON array of replies. Each
 * non-empty entry that has a phone number, content and destination code becomes one writerReply
 * call. The reply time comes from send_time when present, and otherwise from the current time. An
 * exception anywhere is logged with the raw message and ends processing, so later entries are
 * lost.
 */
package cn.com.talrolor.sms.channel.http.template.yuntongxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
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
    		JSONObject body = JSONObject.parseObject(msg);
    		JSONArray replys = JSONArray.parseArray(body.getString("body"));
    		for(int i=0 ;i<replys.size(); i++) {
    			JSONObject reply = replys.getJSONObject(i);
    			// Null or field-less entries are skipped, so they do not abort the whole batch.
    			if(reply == null || reply.size() <= 0) {
    				continue;
    			}
                String content = reply.getString("content");
                String mdn = reply.getString("phone_number");
                String moTime = reply.getString("send_time");
                String callMdn = reply.getString("dest_code");
                // This current-time value is the default that is kept when the reply carries no
                // send_time.
                String replytime = fdt.format(new Date());
                if(moTime != null){
                	// send_time may be 12 compact digits (yyyyMMddHHmm) or the dashed form with a
                	// space. Either is rewritten as yyyy-MM-dd HH:mm:ss with zero seconds. A value
                	// in any other format throws, and the outer catch stops the loop.
                	Date d = DateUtils.parseDate(moTime,new String[] {"yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
                	replytime = fdt.format(d);
                }
                logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
                // A reply missing any of the three fields is logged but not written.
                if(mdn != null && content != null && callMdn != null) {
                    // A leading country code "86" is dropped, so "86" followed by 11 digits leaves
                    // the 11 digits.
                    if(mdn.startsWith("86")){
                    	mdn = mdn.substring(2);
                    }
                   writerReply(mdn, content, callMdn, replytime, true);
                }
                // The duration runs from the start of the whole message, so it grows with each
                // entry in the batch.
                long duration = System.currentTimeMillis()-begin;
                logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+"("+duration+"ms)");
    		}
    	}catch (Exception e) {
    		logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
