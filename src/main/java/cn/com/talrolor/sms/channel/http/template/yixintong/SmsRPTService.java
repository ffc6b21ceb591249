package cn.com.talrolor.sms.channel.http.template.yixintong;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态报告接收
 */
public class SmsRPTService extends LogParser {

    private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");


    public void parseMsg(String msg) {

        processResponse(msg);
    }

    /**
     * The payload is nested twice: the outer object's "body" is a JSON string whose own "body" is
     * a JSON array of reports. Status "0" gives desc DELIVRD and result "0"; any other status
     * gives result "1". The report time is the time of processing.
     */
    public String processResponse(String resp) {

        String result = "1";
        try {
            if (resp != null && !"".equals(resp)) {
                log.info("msg:" + resp);
                // 报告内容包在两层 body 中
                resp = JSONObject.parseObject(resp).getString("body");
                // An exception stops the loop at the failing element, and reports already written
                // stay written.
                resp = JSONObject.parseObject(resp).getString("body");
             if (resp != null && !"".equals(resp)) {
                JSONArray resArr = JSONObject.parseArray(resp);
                for (int i = 0; i < resArr.size(); i++) {
                    JSONObject json = resArr.getJSONObject(i);
                    String status = json.getString("result");
                    String desc = json.getString("desc");
                    String mdn = json.getString("userNumber");
                    String smsId = json.getString("serialNumber");
                    // Status "0" is mapped to DELIVRD; any other status keeps the provider's desc.
                    if ("0".equals(status)) {
                        desc = "DELIVRD";
                    }
                    result = "DELIVRD".equals(desc) ? "0" : "1";
                    writerReport(result, desc, smsId, mdn, fdt.format(new Date()));
                }
             }
            }

        } catch (Exception e) {
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }

}
