/*
 * Turns pushed delivery reports into report records. parseMsg parses the envelope, reads its
 * "body" string as a JSON object, and walks the "reportdatas" array. It writes one report per
 * element through the inherited writerReport. Any exception is logged with the raw message, and
 * items already written stay written.
 */
package cn.com.talrolor.sms.channel.http.template.lingduMMS;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{

    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss"); //20140313182929

    public void parseMsg(String msg) {

        try {
            logger.info("lingduMMS SmsRPTService msg:"+msg);
            JSONObject json = JSONObject.parseObject(msg);
            String report = json.getString("body");
            // 报告体示例：{"type":"mtreport", "version":"2.2",
            // "reportdatas":[{"msgid":"2161265","spid":"xxx",
            // "mobile":"138xxxxxxxx", "spcode":"81001",
            // "returntime":"2009-04-16 15:20:00", "status":"1000"},
            // {"msgid":"2784383", "spid":"xxx", "mobile":"139xxxxxxxx",
            // "spcode":"8100", "returntime":"2009-04-16 16:20:00",
            // "status":"1000"}]}
            JSONObject reportJson = JSONObject.parseObject(report);
            JSONArray reportdatas = reportJson.getJSONArray("reportdatas");
            for (int i = 0; i < reportdatas.size(); i++) {
                JSONObject jsonObject = reportdatas.getJSONObject(i);

                String mobile = jsonObject.getString("mobile");
                String msgid = jsonObject.getString("msgid");
                String status = jsonObject.getString("status");
                String returntime = jsonObject.getString("returntime");
                // Status "1000" is the only delivered case and is recorded as result "0" with
                // "DELIVRD". Any other status, or none, gives result "1" with the raw status as
                // the description.
                String result = "1";
                String desc = status;
                if ("1000".equals(status)){
                    result = "0";
                    desc = "DELIVRD";
                }
                writerReport(result, desc, msgid, mobile, returntime);
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
