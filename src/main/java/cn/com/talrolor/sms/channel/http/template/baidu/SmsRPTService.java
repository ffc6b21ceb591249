/*
 * Turns a Baidu delivery-report callback into a status report. The callback JSON carries a "body"
 * string that is itself JSON, holding code, messageId, mobile and carrierCode. The recipient is
 * normalised to the same "00" form used at submit time, and the result is written through
 * writerReport, stamped with the time of receipt.
 */
package cn.com.talrolor.sms.channel.http.template.baidu;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String  msg) {
        try {
            logger.info("baidu SmsRPTService msg:" + msg);
            if(StringUtil.isNullOrEmpty(msg)) {
                return;
            }
            JSONObject jsonObject = JSONObject.parseObject(msg);
            // The body arrives as a JSON string, so it is parsed a second time.
            JSONObject reportJson = JSONObject.parseObject(jsonObject.getString("body"));
            String code = reportJson.getString("code");
            String requestId = reportJson.getString("requestId");
            String messageId = reportJson.getString("messageId");

            String mobile = reportJson.getString("mobile");
            // Matches the submit-side format, e.g. "+8613800000000" becomes "008613800000000".
            if(mobile.startsWith("+")) {
            	mobile = mobile.substring(1);
            }
            if(!mobile.startsWith("00")) {
            	mobile="00"+mobile;
            }
            
            String carrierCode = reportJson.getString("carrierCode");
            // Code "0" becomes a delivered report with status "0". Any other code becomes status
            // "1", with the carrier code as the description.
            if("0".equals(code)) {
            	String desc = "DELIVRD";
	           writerReport("0", desc, messageId, mobile, fdt.format(new Date()));
            }else {
            	String desc = carrierCode;
            	writerReport("1", desc, messageId, mobile, fdt.format(new Date()));
            }
        } catch (Exception e) {
            // On any parse or write error the report is logged and dropped.
            logger.error(msg + "_" + e.getMessage(),e);
        }
	}


}
