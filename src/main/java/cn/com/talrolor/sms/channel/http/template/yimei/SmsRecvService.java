/*
 * Parses inbound reply callbacks. The field mos carries a JSON array encoded as a string. Each
 * element is written through writerReply with its mobile, content, extendedCode in the
 * called-number position, and moTime unchanged.
 */
package cn.com.talrolor.sms.channel.http.template.yimei;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {


	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("yimei SmsRecvService:" + msg);
			JSONObject msgObj = JSONObject.parseObject(msg);
			String bodyStr = msgObj.getString("mos");
			// Because mos arrives as text, it is parsed a second time into an array.
			JSONArray body = JSONArray.parseArray(bodyStr);
			if (body != null) {
				for (int i = 0; i < body.size(); i++) {
					String result = "1";
					JSONObject info = body.getJSONObject(i);
					String mobile = info.getString("mobile");
					String appId = info.getString("appId");
					String content = info.getString("content");
					String moTime = info.getString("moTime");
					String extendedCode = info.getString("extendedCode");
					// extendedCode fills the callMdn argument, and moTime is passed as received.
					writerReply(mobile, content, extendedCode, moTime, false);
				}
			}
		} catch (Exception e) {
			// An exception in any element stops the remaining elements.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
