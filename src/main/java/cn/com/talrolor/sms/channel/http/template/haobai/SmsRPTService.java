/*
 * Turns one status report into report records. The outer JSON carries a body string, and only when
 * its code is 0 are the message ids in data.Y written as delivered and those in data.N as failed.
 */
package cn.com.talrolor.sms.channel.http.template.haobai;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public void parseMsg(String msg) {
        try {
            logger.info("haobai SmsRPTService:" + msg);
            JSONObject body1 = JSONObject.parseObject(msg);
            String report = body1.getString("body");
            JSONObject body = JSONObject.parseObject(report);
            if (body != null) {
                String code = body.getString("code");
                // Any other code writes nothing; a body with code 0 but no data throws on the next
                // line and is only logged.
                if ("0".equals(code)) {
                    JSONObject jsonObject = body.getJSONObject("data");
                    JSONArray arrayY = jsonObject.getJSONArray("Y");
                    if (arrayY != null && arrayY.size() > 0) {
                        String result = "0";
                        String desc = "DELIVRD";
                        // Example: data {Y:[a1], N:[b2]} yields a1 with result 0 and DELIVRD, and
                        // b2 with result 1 and desc N, both stamped with the parse time.
                        for (Object o : arrayY) {
                            String smsId = o.toString();
                            // The report lists ids only, so every record gets an empty mdn.
                            String mdn = "";
                            writerReport(result, desc, smsId, mdn, fdt.format(new Date()));
                        }
                    }
                    JSONArray arrayN = jsonObject.getJSONArray("N");
                    if (arrayN != null && arrayN.size() > 0) {
                        String result = "1";
                        String desc = "N";
                        for (Object o : arrayN) {
                            String smsId = o.toString();
                            String mdn = "";
                            writerReport(result, desc, smsId, mdn, fdt.format(new Date()));
                        }
                    }
                }

            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
