/*
 * Parses inbound replies. The outer JSON's body is an array string, and each entry goes to
 * writerReply with srcId as the sender, sourceDestId as the extension and recTime passed on
 * unformatted.
 */
package cn.com.talrolor.sms.channel.http.template.xinyichen;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行
 * SmsRecvService
 * 
 */
public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		try {
			logger.info("xinyichenyun SmsRecvService msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String reports = body.getString("body");
			JSONArray json = JSONArray.parseArray(reports);
			// A failure on one entry ends the loop: entries before it are already written, later
			// ones are skipped, and the whole message is logged.
			for (int i = 0; i < json.size(); i++) {
				JSONObject jsonObject = json.getJSONObject(i);
				String mobile = jsonObject.getString("srcId");
				String content = jsonObject.getString("content");
				String t = jsonObject.getString("recTime");
				String ext = jsonObject.getString("sourceDestId");
				writerReply(mobile, content, ext, t, true);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
