/*
 * Parses a delivery report whose body field is a JSON array string and writes one report per
 * element. Dashes are removed from each sid, as on the submit side, so the ids match. A
 * report_status of exactly SUCCESS gives result "0" with DELIVRD. Any other status gives "1" with
 * the element's desc. The report time is the time of parsing.
 */
package cn.com.talrolor.sms.channel.http.template.smsdongxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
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
            JSONArray reps = JSONArray.parseArray(report);
            // The try block wraps the whole loop, so an exception stops the remaining elements,
            // while reports already written stay written.
            for(int i =0 ;i<reps.size();i++){
				JSONObject bodyJson =(JSONObject)reps.get(i);
            if (bodyJson != null) {
                String smsId = bodyJson.getString("sid");
				if(!StringUtils.isBlank(smsId)&&smsId.contains("-")){
					smsId = smsId.replace("-","");
				}
				String receiveStatus = bodyJson.getString("report_status");
                String mobile = bodyJson.getString("mobile");

                String reportTime = fdt.format(new Date());

                String desc = "";
                if ("SUCCESS".equals(receiveStatus)) {
                    result = "0";
                    desc = "DELIVRD";
                } else {
                    result = "1";
                    desc = bodyJson.getString("desc");
                }

                writerReport(result, desc, smsId, mobile, reportTime);

            } else {
                // A null element is only logged, and the loop continues with the next one.
                logger.info("状态报告获取为空");
            }
			}
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }



    }




}
