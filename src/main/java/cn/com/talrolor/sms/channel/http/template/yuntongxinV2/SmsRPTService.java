/*
 * Handles a pushed delivery-report message. Here "body" is a JSON object whose "data" field holds
 * the report array. Each report becomes one writerReport call keyed by requestId and phone, with
 * "0" for delivered and "1" otherwise. Exceptions are logged with the raw message, and reports
 * after the failure are dropped.
 */
package cn.com.talrolor.sms.channel.http.template.yuntongxinV2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String reports = body.getString("body");
			JSONObject obj = JSONObject.parseObject(reports);
			JSONArray json = JSONArray.parseArray(obj.getString("data"));
			if(reports == null || "".equals(reports)){
				logger.info("状态报告获取为空");
			}else{
				for(int i=0;i<json.size() ; i++) {
					// Each element is re-parsed from its string form into a standalone JSONObject.
					JSONObject report = JSONObject.parseObject(json.getString(i));
					String smsId = report.getString("requestId");
					String status = report.getString("reportCode");
					String mobile = report.getString("phone");
					// The report time is the local parse time, as 14 digits.
					String reportTime = fdt.format(new Date());
					String desc = "";
					// This provider signals success with "DELIVRD" itself. Any other reportCode is
					// passed through unchanged as the description.
					if("DELIVRD".equals(status)){
						result = "0";
						desc = "DELIVRD";
					}else{
						result = "1";
						desc = report.getString("reportCode");
					}
					writerReport(result, desc, smsId, mobile, reportTime);
				}
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
