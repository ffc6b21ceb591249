/*
 * Parses delivery reports whose "body" JSON string holds a task_id and a deliver_info_list, and
 * writes one report per list entry. Each entry uses task_id as the sms id, its mobile_number and
 * its status, and is stamped with the time the report is processed.
 */
package cn.com.talrolor.sms.channel.http.template.mmsDongXin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    /**
     * The report time is taken from the clock when the message is parsed, not from any time in the
     * report.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public void parseMsg(String msg) {
        String result = "1";
        try {
            logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            String report = body.getString("body");
            // A missing or empty body is only logged, and no report is written.
            if (report == null || "".equals(report)) {
                logger.info("状态报告获取为空");
                return;
            }
            JSONObject bodyJson = JSONObject.parseObject(report);
            String smsId = bodyJson.getString("task_id");
            JSONArray reports = bodyJson.getJSONArray("deliver_info_list");
            // A missing deliver_info_list makes reports null, so size() throws and the outer catch
            // logs the message.
            for (int i = 0; i < reports.size(); i++) {
                JSONObject json = (JSONObject) reports.get(i);
                String status = json.getString("status");
                String mobile = json.getString("mobile_number");
                String reportTime = fdt.format(new Date());
                String desc = json.getString("failed_reason");
                // Status "0" writes result "0" with desc "DELIVRD"; any other status writes "1"
                // with failed_reason as desc.
                if ("0".equals(status)) {
                    result = "0";
                    desc = "DELIVRD";
                } else {
                    result = "1";
                }
                writerReport(result, desc, smsId, mobile, reportTime);
            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
