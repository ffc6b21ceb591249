/*
 * Parses delivery reports. The message's body field is a JSON array string, and each element is
 * written with writerReport under its taskid and mobile. Code DELIVRD gives result "0", and any
 * other code gives "1" with the code itself as the description.
 */
package cn.com.talrolor.sms.channel.http.template.mmsCaixiu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory
            .getLogger(SmsRPTService.class);
    private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyyMMddHHmmss");

    public void parseMsg(String msg){
        String result = "1";
        try {
            logger.info(msg);
           JSONObject msgs = JSONObject.parseObject(msg);
           String report = msgs.getString("body");
            JSONArray body = JSONArray.parseArray(report);
            logger.info(body.toJSONString());
            if(body.size()>0){
                for(int i=0;i<body.size();i++){
                    // Reset on every element so that one DELIVRD result does not carry over to the
                    // next.
                    result = "1";
                    JSONObject detail = body.getJSONObject(i);
                    String reportTime = "";
                    String MsgID = detail.getString("taskid");
                    String mobile = detail.getString("mobile");
                    String status = detail.getString("code");
                    // reportTime starts empty, so the parse branch is skipped and every report is
                    // stamped with the current time in yyyyMMddHHmmss.
                    String new_reportTime=fdt.format(new Date());
                    if(reportTime!=null && !"".equals(reportTime)){
                        Date d=DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
                        new_reportTime=fdt.format(d);
                    }
                    String desc=status;
                    if("DELIVRD".equals(status)){
                        result="0";
                        desc = "DELIVRD";
                    }
                    writerReport(result,desc,MsgID,mobile,new_reportTime);
                }
            }
        } catch (Exception e) {
            logger.error(msg+"_"+e.getMessage(),e);
        }
    }

}
