/*
 * Turns a delivery report into one report record. The message's "body" field is a JSON string
 * holding apiSerialNumber, mtStatus and msgMsg; mtStatus "true" is recorded as result "0" with
 * desc DELIVRD, and any other value as result "1". The report time is the time of processing, and
 * the mdn is left empty.
 */
package cn.com.talrolor.sms.channel.http.template.yizhifu;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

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

        String result = "1";
        try {

            logger.info("yizhifu SmsRPTService:" + msg);
            JSONObject body1 = JSONObject.parseObject(msg);
            String report = body1.getString("body");

            JSONObject body = JSONObject.parseObject(report);
            if (body != null) {

                String mdn = "";
                String msgId = body.getString("apiSerialNumber");
                // The message id is the second "_" segment, so "abc_123" gives "123"; an id
                // without "_" throws, and the report is only logged.
                msgId = msgId.split("_")[1];
                String mtStatus = body.getString("mtStatus");
                String ckTime = body.getString("receiveTime");
                String desc = "DELIVRD";
                if ("true".equals(mtStatus)) {
                    result = "0";
                    writerReport(result, desc, msgId, mdn, fdt.format(new Date()));
                } else {
                    desc = body.getString("msgMsg");
                    // A missing failure text is recorded as "failure".
                    if (StringUtil.isNullOrEmpty(desc)) {
                        desc = "failure";
                    }
                    if (!StringUtil.isNullOrEmpty(desc) && desc.contains(":")) {
                        // Only the part before the first colon is kept, so "E1:timeout" becomes
                        // "E1".
                        desc = desc.split(":")[0];
                        logger.debug("desc:" + desc);
                    }
                    writerReport(result, desc, msgId, mdn, fdt.format(new Date()));
                }
            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);

        }
    }

}
