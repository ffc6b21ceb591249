/*
 * Turns delivery-report callbacks into report records. Each JSON message supplies msgid, phone and
 * nstat, and writerReport receives a status, a description and the local time of receipt.
 */
package cn.com.talrolor.sms.channel.http.template.yuefanpush;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {


    private static Logger logger= LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
 
    @Override
    public void parseMsg(String msg) {
    	String result = "1";
        try {
            logger.info(msg);     
            // Null or empty messages are only logged; nothing is written for them.
            if(msg != null && !"".equals(msg)){
            	JSONObject bj = JSONObject.parseObject(msg);

                String smsId = bj.getString("msgid");
                String status = bj.getString("nstat");
                String mobile = bj.getString("phone");

                String reportTime = fdt.format(new Date());
                String desc = "";

                // nstat "0" is recorded as result "0" with "DELIVRD". Any other status is recorded
                // as "1", with the channel's errcode as the description.
                if ("0".equals(status)) {
                    result = "0";
                    desc = "DELIVRD";
                } else {
                    result = "1";
                    desc = bj.getString("errcode");
                }           
                writerReport(result, desc, smsId, mobile, reportTime);
            }else{
                logger.info("状态报告获取为空");
            }

        } catch (Exception e) {
            logger.error(msg+"_"+e.getMessage(),e);
        }
    }

}
