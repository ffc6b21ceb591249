/*
 * Parses delivery-report callbacks. The field reports carries a JSON array encoded as a string.
 * Each element's mobile, smsId, state and receiveTime are passed to writerReport, and result is
 * "0" only when state is DELIVRD.
 */
package cn.com.talrolor.sms.channel.http.template.yimei;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{


	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static FastDateFormat fdt2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("yimei SmsRPTService:" + msg);
			JSONObject msgObj = JSONObject.parseObject(msg);
			String bodyStr = msgObj.getString("reports");
			// Because reports arrives as text, it needs this second parse into an array.
			JSONArray body = JSONArray.parseArray(bodyStr);
			if (body != null) {
				for (int i = 0; i < body.size(); i++) {
					// result is reset for every element, so one delivered entry cannot mark the
					// next one as delivered.
					String result = "1";
					JSONObject info = body.getJSONObject(i);
					String mobile = info.getString("mobile");
					String smsId = info.getString("smsId");
					String state = info.getString("state");
					String desc = info.getString("desc");
					String receiveTime = info.getString("receiveTime");
					String submitTime = info.getString("submitTime");
					String extendedCode = info.getString("extendedCode");
					if ("DELIVRD".equals(state)) {
						result = "0";
					}
					// state serves as both the status and desc. receiveTime is forwarded exactly
					// as received, with no reformatting.
					writerReport(result, state, smsId, mobile, receiveTime);
				}
			}
		} catch (Exception e) {
			// An exception in any element stops the remaining elements.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
