/*
 * Turns a batch of delivery reports into one report record per entry. The message's body field
 * holds a JSON array, and each entry's msgId, mobile and code are read. DELIVRD maps to result 0;
 * anything else maps to result 1 with codeMsg as the description. The time stamped is when the
 * report is processed, not a time taken from the report.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZhuTong;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    @Override
    public void parseMsg(String msg) {
        String result = "1";
        try {
            logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            String report = body.getString("body");
            // A missing or empty body is only logged, and nothing is written.
            if(report !=null && !"".equals(report)) {
                JSONArray bodyJson = JSONArray.parseArray(report);
                for (int i = 0; i < bodyJson.size(); i++) {
                    JSONObject data = (JSONObject) bodyJson.get(i);
                    String smsId = data.getString("msgId");
                    String status = data.getString("code");
                    String mobile = data.getString("mobile");
                    String reportTime = fdt.format(new Date());
                    String desc = "";

                    if ("DELIVRD".equals(status)) {
                        result = "0";
                        desc = "DELIVRD";
                    } else {
                        result = "1";
                        desc = data.getString("codeMsg");
                    }

                    writerReport(result, desc, smsId, mobile, reportTime);
                }
            }else{
                logger.info("状态报告获取为空");
            }
        } catch (Exception e) {
            // A bad entry stops the loop; entries before it were already passed to writerReport
            // and stay written.
            logger.error(msg + "_" + e.getMessage(),e);
        }
    }


}
