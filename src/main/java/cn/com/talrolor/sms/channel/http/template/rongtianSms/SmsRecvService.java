/*
 * Parses incoming reply callbacks in the same wrapped shape as the delivery reports: a body field
 * with a JSON string, holding a data array. Each element is written as one reply through
 * writerReply.
 */
package cn.com.talrolor.sms.channel.http.template.rongtianSms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try {
			logger.info("rongtianSms SmsRecvService:" + msg);
			JSONObject body1 = JSONObject.parseObject(msg);//解析 json 字符串成JSON 对象
			String report = body1.getString("body");
			JSONObject body = JSONObject.parseObject(report);
			if (body != null) {
				JSONArray code = body.getJSONArray("data");
				if (code != null) {
					for (int i = 0; i < code.size(); i++) {
						JSONObject item = code.getJSONObject(i);
						String content = item.getString("content");
						String msgno = item.getString("msg_no");
						// ext_no is passed on as the service number of the reply.
						String serviceNumber = item.getString("ext_no");
						String mdn = item.getString("mobile");
						// The receive time is the current time, not a value from the payload. As
						// in the report parser, an exception on one element skips all later ones.
						writerReply(mdn, content, serviceNumber, fdt.format(new Date()), false);
					}
				}
			}
			
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
