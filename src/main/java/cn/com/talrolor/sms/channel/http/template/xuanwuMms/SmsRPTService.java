/*
 * Turns a pushed delivery-report message into one writerReport call per dataList entry. The
 * payload may come wrapped in a body key or bare. Only type REPORT with a positive total is
 * processed. Any exception, such as bad JSON or a missing total, is logged with the raw message
 * and skips the remaining entries.
 */
package cn.com.talrolor.sms.channel.http.template.xuanwuMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);

    public void parseMsg(String msg) {
        try {
            // {"body":{"total":2,"dataList":[{"state":0,"doneTime":"1709970466","originResult":"0","uuid":"1398259133428023296"},
            // {"state":0,"doneTime":"1709970454","originResult":"0","uuid":"1398259133428023296"}],"type":"REPORT"}}
            JSONObject body = JSONObject.parseObject(msg);
            JSONObject reply = body;
            // A wrapped payload is parsed again from the text of its body value, so both shapes
            // end up in reply.
            if (body.containsKey("body")) {
                reply = JSONObject.parseObject(body.getString("body"));
            }
            String type = reply.getString("type");// REPORT
            Integer total = reply.getInteger("total");
            if (type != null && "REPORT".equals(type)) {
                if (total > 0) {
                    JSONArray bodyList = reply.getJSONArray("dataList");
                    // Loops over the entries actually present in dataList, not over the total
                    // count.
                    for (int i = 0; i < bodyList.size(); i++) {
                        String result = "1";
                        JSONObject report = bodyList.getJSONObject(i);
                        String msgId = report.getString("uuid");
                        String mobile = report.getString("phone");
                        String status = report.getString("state");
                        String reportTime = report.getString("doneTime");
                        String desc = report.getString("originResult");
                        // State "0" means delivered: result "0" and desc DELIVRD. A numeric 0, as
                        // in the sample, also reads as "0". Any other state keeps result "1" with
                        // originResult as desc.
                        if ("0".equals(status)) {
                            result = "0";// 成功
                            desc = "DELIVRD";
                        }
                        writerReport(result, desc, msgId, mobile, reportTime);
                    }
                }

            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }

}
