/*
 * Turns a delivery-report push into report records: the message's body field holds a JSON array,
 * and each entry's msgId, phone, status and receiveTime become one writerReport call.
 */
package cn.com.talrolor.sms.channel.http.template.kunheRcs;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public void parseMsg(String msg) {
        // One try covers the whole loop, so an exception on any entry logs the raw message and
        // skips every entry after it.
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
                    String msgId = detail.getString("msgId");
                    String phone = detail.getString("phone");
                    String status = detail.getString("status");
                    String receiveTime = detail.getString("receiveTime");
                    // The report time defaults to now and, when receiveTime is present, is read in
                    // compact or dashed form and rewritten as yyyyMMddHHmmss.
                    String new_reportTime = fdt.format(new Date());
                    if (receiveTime != null && !"".equals(receiveTime)) {
                        Date d = DateUtils.parseDate(receiveTime, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
                        new_reportTime = fdt.format(d);
                    }
                    String desc = status;
                    // Only DELIVRD yields result "0"; any other status, null included, gives "1"
                    // with the raw status as desc.
                    if ("DELIVRD".equals(status)) {
                        result = "0";
                        desc = "DELIVRD";
                    }
                    writerReport(result, desc, msgId, phone, new_reportTime);
                }
            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
