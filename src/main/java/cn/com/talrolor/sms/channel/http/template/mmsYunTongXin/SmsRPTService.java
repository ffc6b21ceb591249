/*
 * Parses delivery status reports from the supersmsreport.reports array and passes each entry to
 * writerReport with a result code, description, message id, mobile and the current time. Status
 * "0" counts as delivered; every other status is a failure carrying the provider's own
 * description. Exceptions are caught and logged with the raw message.
 */
package cn.com.talrolor.sms.channel.http.template.mmsYunTongXin;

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
        String result = "1";
        try
        {
            logger.info(msg);
            JSONObject json = JSONObject.parseObject(msg);
            // A null supersmsreport or reports field raises an exception here, which the catch
            // below logs.
            JSONObject body = JSONObject.parseObject(json.getString("supersmsreport"));
            JSONArray data = JSONArray.parseArray(body.getString("reports"));
            for (int i = 0; i < data.size(); i++) {
            	JSONObject b = data.getJSONObject(i);
                // Null array elements are logged and skipped; later entries are still processed.
                if (b != null)
                {
                	String smsId = b.getString("msgId");
                    String status = b.getString("status");
                    String mobile = b.getString("mobile");
                    // The report time is the time of parsing, not a time taken from the report.
                    String reportTime = fdt.format(new Date());
                    String desc = b.getString("statusDesp");
                    // On success the provider description is replaced by "DELIVRD"; on failure
                    // statusDesp is passed through unchanged.
                    if ("0".equals(status))
                    {
                        result = "0";
                        desc = "DELIVRD";
                        
                    }else{
                        result = "1";
                    }
                    writerReport(result,desc,smsId,mobile,reportTime);                   
                }
                else
                {
                    logger.info("状态报告为空");
                }
            }
            
        }
        catch(Exception e)
        {
        	logger.error(msg + "_"+e.getMessage(), e);
        }	
	}

}
