/*
 * Handles a batch of incoming replies. The message's "body" field holds a JSON array given as a
 * string, and each entry carries content, mobile, received_ts and channel_no. Each entry is
 * written through writerReply under its own try, so a bad entry is logged with its own text and
 * the rest of the batch still goes through. The outer try covers failures that affect the whole
 * message, such as a message or body that cannot be parsed, and these are logged with the full
 * message.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglan253;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {
    private static Logger logger = LoggerFactory
			.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public SmsRecvService() {

	}

	@Override
	public void parseMsg(String msg) {
		try {
			
            // Taken once per batch, so each entry's logged duration counts from the start of the
            // batch, not from the start of that entry.
            long begin = System.currentTimeMillis();
            logger.info(msg);
			String auditurl = param.getString("auditurl");
            JSONObject msgs = JSONObject.parseObject(msg);
            String reply = msgs.getString("body"); 
            // The body field is parsed a second time, because it arrives as a string and not as a
            // nested array.
            JSONArray body = JSONArray.parseArray(reply);
            for (int i = 0; i < body.size(); i++) {
            	try {
            	JSONObject detail = body.getJSONObject(i);
            	// Null or empty entries are skipped without logging.
            	if ( detail != null && detail.size() > 0) {
                    String  content = detail.getString("content");
                    String mdn = detail.getString("mobile");
                    String moTime = detail.getString("received_ts");
                    String callMdn = detail.getString("channel_no");
                   
                    // Reply time defaults to now and is replaced by received_ts when present. Both
                    // accepted formats stop at minutes, so seconds format as 00. An unparsable
                    // value drops that entry only.
                    String replytime = fdt.format(new Date());
                    if(moTime != null){
                    	Date d = DateUtils.parseDate(moTime, new String[]{"yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
                    	 replytime = fdt.format(d);
                    }
					logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);

                    // An entry lacking any of mobile, content or channel_no is logged but not
                    // written as a reply.
                    if(mdn != null && content != null && callMdn != null){
						// A leading "86" is removed, so "8613800000000" is stored as
						// "13800000000".
						if(mdn.startsWith("86")){
							mdn = mdn.substring(2);
	            		}	
                        writerReply(mdn, content, callMdn, replytime, true);
                    }
                    long duration =  System.currentTimeMillis() - begin;
					logger.info("mobile:" + mdn  + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime
                            +  "(" + duration +"ms)");

            	}
            	} catch (Exception e) {
            		// The failing entry is logged on its own and the loop moves on to the next
            		// index.
            		logger.error(body.getString(i) + "_" + e.getMessage(), e);
            	}
            }
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}

	}
}
