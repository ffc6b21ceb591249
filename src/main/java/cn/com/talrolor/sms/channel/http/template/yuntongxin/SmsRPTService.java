/*
 * Handles a pushed delivery-report message. The outer JSON's "body" field holds a JSON array of
 * reports, and each report becomes one writerReport call with result "0" for delivered and "1"
 * otherwise. If any step throws, the raw message and the error are logged, and reports after the
 * failing one are not written.
 */
package cn.com.talrolor.sms.channel.http.template.yuntongxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	

    @Override
    public void parseMsg(String msg) {
    String result = "1";
    try {
        logger.info(msg);
        JSONObject body = JSONObject.parseObject(msg);
        String reports = body.getString("body");
        JSONArray json = JSONArray.parseArray(reports);
        if(reports == null || "".equals(reports)){
            logger.info("状态报告获取为空");
        }else{
            for(int i=0;i<json.size() ; i++) {
                JSONObject report = json.getJSONObject(i);
                String smsId = report.getString("biz_id");
                String status = report.getString("err_code");
                String mobile = report.getString("phone_number");
                // The report time is when this message is parsed, not a time taken from the
                // report, formatted as 14 digits (yyyyMMddHHmmss).
                String reportTime = fdt.format(new Date());
                String desc = "";
                // Only the exact status "DELIVERED" counts as success, and it is written as
                // "DELIVRD". Any other err_code writes err_msg as the description. result is set
                // again on every pass, so one report's outcome never carries into the next.
                if("DELIVERED".equals(status)){
                    result = "0";
                    desc = "DELIVRD";
                }else{
                    result = "1";
                    desc = report.getString("err_msg");
                }
                writerReport(result, desc, smsId, mobile, reportTime);
            }
        }
    } catch (Exception e) {
        logger.error(msg+"_"+e.getMessage(),e);
    }
}
}
