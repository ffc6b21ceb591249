/*
 * Records inbound replies from the dakehu channel: parseMsg parses the message's "body" as a JSON
 * array and passes each usable entry to writerReply with the sender, text, channel number and
 * reply time. Each entry is handled in its own try block, so one bad entry is logged and the rest
 * are still processed.
 */
package cn.com.talrolor.sms.channel.http.template.dakehu;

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
      String callMdn="";
      
      String url = param.getString("auditurl");
      JSONObject msgs = JSONObject.parseObject(msg);
      String reply = msgs.getString("body");
      
      JSONArray body=JSONArray.parseArray(reply);
      // Holds the channel number of the latest entry only, because it is reassigned on every pass.
      for(int i = 0 ;i<body.size();i++) {
        try {
        JSONObject detail = body.getJSONObject(i);
      
      if(detail!=null&&detail.size()>0) {
      String content = detail.getString("content");
      String mdn = detail.getString("mobile");
      String moTime = detail.getString("received_ts");
      
      callMdn = detail.getString("channel_no");
      String replytime=fdt.format(new Date());
      // received_ts may use either "yyyyMMddHHmm" or "yyyy-MM-dd HH:mm"; both are rewritten as
      // "yyyy-MM-dd HH:mm:ss", and a missing value falls back to the current time.
      if(moTime!=null) {
        Date d=DateUtils.parseDate(moTime, new String[] { "yyyyMMddHHmm","yyyy-MM-dd HH:mm"});
        replytime=fdt.format(d);
      }
      logger.info("callmdn:"+callMdn+",mobile:"+mdn+",content:"+content+",moTime:"+moTime);
      // Entries missing the sender, text or channel number are logged but not recorded.
      if (mdn != null && content != null&&callMdn != null) {
        // Drops a leading "86" country code, so "86" followed by 11 digits becomes those 11
        // digits.
        if (mdn.startsWith("86")) {
          mdn = mdn.substring(2);
        }
       
        writerReply(mdn, content, callMdn, replytime,true);
      }
      // Measured from the start of the whole message, so later entries show the cumulative time.
      long duration = System.currentTimeMillis() - begin;
      logger.info("mobile:"+mdn+",callmdn:"+callMdn+",content:"+content+",moTime:"+replytime+""+"("+duration+"ms)");
      }
        } catch (Exception e) {
          logger.error(body.getString(i) + "_" + e.getMessage(), e);
        }
      }
    } catch (Exception e) {
      logger.error(msg + "_" + e.getMessage(), e);
    }

  }

}
