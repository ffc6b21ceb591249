/*
 * Turns delivery-report callbacks for the dongxin MMS channel into per-number report records. The
 * envelope's body string holds a batch_id and a deliver_info_list, and each entry in the list is
 * written with writerReport under that batch id, along with its mobile number and callback time.
 */
package cn.com.talrolor.sms.channel.http.template.dongxinMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public void parseMsg(String msg) {

        try {
            String result = "1";
            logger.info("dongxinMms SmsRPTService:" + msg);

            JSONObject body = JSONObject.parseObject(msg);
            String report = body.getString("body");
            // A missing or empty body is ignored without writing anything.
            if (report != null && !"".equals(report)) {
                JSONObject bodyJson = JSONObject.parseObject(report);
                String smsId = bodyJson.getString("batch_id");
                String remark = bodyJson.getString("remark");
                JSONArray reports=bodyJson.getJSONArray("deliver_info_list");
                for(int i=0;i<reports.size();i++){
                    JSONObject json = reports.getJSONObject(i);
                    //"status":"0表示成功
                    String status = json.getString("status");
                    String mobile = json.getString("mobile_number");
                    String callback_time = json.getString("callback_time");
                    String desc = json.getString("failed_reason");
                    //投递成功
                    if ("0".equals(status)) {
                        // Status "0" counts as delivered and is recorded as "0" with desc
                        // "DELIVRD"; any other status gives "1" with the reported failed_reason.
                        result = "0";
                        desc = "DELIVRD";
                    } else {
                        result = "1";
                    }
                    writerReport(result, desc, smsId, mobile,callback_time);
                }



            }
        } catch (Exception e) {
            // An exception stops the loop, so entries after a bad one in the same list are not
            // written.
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }

}
