/*
 * Turns a delivery-report message, whose "body" field holds a JSON array, into one writerReport
 * call per element. Status "1" maps to result "0" with DELIVRD, and any other status to "1" with a
 * failure description. The report time is when the message is processed. An empty body is logged
 * and nothing is written.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

    @Override
    public void parseMsg(String msg) {
    	// Reset for each element inside the loop.
    	String result = "1";
        try {
        	logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            String report = body.getString("body");

			if (report == null || "".equals(report)) {
				logger.info("状态报告获取为空");
			} else {
				JSONArray jsonArray = JSONArray.parseArray(report);
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject bodyJson = jsonArray.getJSONObject(i);
					String smsId = bodyJson.getString("transID");
					String status = bodyJson.getString("status");
					String mobile = bodyJson.getString("phone");
					String reportTime = fdt.format(new Date());
					String desc = "";	
					if("1".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					}else {
						result = "1";
						desc = "到达失败";
					}
					writerReport(result, desc, smsId, mobile, reportTime);
				}
			}
        } catch (Exception e) {
            // A failure on one element stops the rest of the array; reports already written stay
            // written.
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
}
