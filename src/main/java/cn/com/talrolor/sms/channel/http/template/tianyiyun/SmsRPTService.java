/*
 * Turns a pushed delivery-report message into report records. The outer JSON's "body" string is
 * parsed again and its "data" array is walked. Each element goes to writerReport with a result, a
 * description, the request id as message id, the phone and a normalised report time. One try wraps
 * the whole loop, so a failure in one element logs the message and skips the elements after it.
 */
package cn.com.talrolor.sms.channel.http.template.tianyiyun;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public void parseMsg(String msg) {
		try {
			logger.info("msg:"+msg);
			JSONObject jsonObject = JSON.parseObject(msg);
			String bodyStr = jsonObject.getString("body");
			JSONObject bodyObject = JSON.parseObject(bodyStr);
			JSONArray data = JSON.parseArray(bodyObject.getString("data"));
			if (data != null) {
				
				for (int i = 0; i < data.size(); i++) {
					String result = "1";
					JSONObject json = JSON.parseObject(data.getString(i));
					String reportCode = json.getString("reportCode");
					String mdn = json.getString("phone");
					// desc is reportCode. Only "DELIVRD" gives result "0".
					String desc = reportCode;
					String smsId = json.getString("requestId");
					if ("DELIVRD".equals(reportCode)){
		                result = "0";
		                desc = "DELIVRD";
		            }
					
					String reportTime = json.getString("reportTime");
					String new_reportTime = "";
					if (reportTime != null) {
						// Either the compact or the dashed time form is accepted and rewritten to
						// the compact 14-digit form; a missing time is reported as an empty
						// string.
						Date d = DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
						new_reportTime = fdt.format(d);
					}
					logger.info("result:"+result+",desc:"+desc+",smsId:"+smsId+",mdn:"+mdn+",reportTime:"+new_reportTime);
					writerReport(result, desc, smsId, mdn, new_reportTime);
				}
			}
        } catch (Exception e) {
        	logger.error(msg+"_"+e.getMessage(), e);
        }		
	}

}
