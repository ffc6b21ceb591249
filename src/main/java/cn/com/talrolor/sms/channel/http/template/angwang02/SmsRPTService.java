/*
 * Turns a JSON delivery report into a writerReport call with a result code, description, message
 * id, normalized mobile number and local receipt time. Errors are logged inside parseMsg rather
 * than thrown.
 */
package cn.com.talrolor.sms.channel.http.template.angwang02;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

    /**
     * FastDateFormat is thread-safe, so one static instance serves all reports.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");



    public void parseMsg(String msg) {
        
        String result = "1";

        try {
            
            logger.info(msg);
           
            JSONObject report=JSONObject.parseObject(msg);
            logger.info(report.toJSONString());
            if (report.size()>0) {
                String mobile = report.getString("sa");
                String msgId = report.getString("msgid");
                String status = report.getString("rterrcode");
                
                // Numbers are brought to a leading "00" form: "0086..." is kept, "086..." gains
                // one zero to become "0086...", and "86..." gains two. A missing sa value throws
                // here, and the report is logged and dropped.
                if(mobile.startsWith("00")){
                    logger.info("00 mobile:"+mobile);
                }else if(mobile.startsWith("0")){
                    logger.info("0 mobile:"+mobile);
                    mobile = "0"+mobile;
                }else{
                    mobile = "00"+mobile;
                }               
               
                //成功代码: 0 或 DELIVRD
                String desc = status; 
                // Both "0" and "DELIVRD" count as delivered and are stored as "DELIVRD"; any other
                // code keeps result "1", with the raw code as description.
                if("0".equals(status) || "DELIVRD".equals(status)){
                    result = "0";  
                    desc = "DELIVRD";  
                }
                
                // The report time comes from the local clock, not from the message.
                String new_reportTime = fdt.format(new Date());

                writerReport(result, desc, msgId, mobile, new_reportTime);

            }           
          
            
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
    
    /**
     * Exercises the prefix branches; "07" prints 2.
     */
    public static void main(String[] args) {
        String mdn = "07";

        if (mdn.startsWith("00")) {
            System.out.println(1);
        } else if (mdn.startsWith("0")) {
            System.out.println(2);
        } else {
            System.out.println(3);
        }
    }
}
