/*
 * Turns a delivery-report callback into writerReport calls. The body field is a JSON array string,
 * and each element yields one report for its taskId and mobile. Only status DELIVRD counts as
 * delivered, with result "0". Any other status is passed on as the description with result "1".
 */
package cn.com.talrolor.sms.channel.http.template.shipinduanxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频短信模板
 */
public class SmsRPTService extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public void parseMsg(String msg) {
        try {
            logger.info(msg);
            JSONObject msgs = JSONObject.parseObject(msg);
            String report = msgs.getString("body");
            JSONArray body = JSONArray.parseArray(report);
            logger.info(body.toJSONString());
            if (body.size() > 0) {
                for (int i = 0; i < body.size(); i++) {
                    String result = "1";
                    JSONObject detail = body.getJSONObject(i);
                    String msgId = detail.getString("taskId");
                    String phone = detail.getString("mobile");
                    String status = detail.getString("status");
                    // timestamp is read as epoch milliseconds. A missing value fails when unboxed
                    // into new Date, and the catch then ends the loop, so later elements are not
                    // reported.
                    Long receiveTime = detail.getLong("timestamp");
                    String new_reportTime = fdt.format(new Date(receiveTime));
                    String desc = status;
                    if ("DELIVRD".equals(status)) {
                        result = "0";
                        desc = "DELIVRD";
                    }
                    writerReport(result,desc,msgId, phone, new_reportTime);
                }
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
