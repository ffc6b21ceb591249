/*
 * Turns an inbound reply notification into reply records. The message is parsed as JSON, its
 * "body" value is parsed again as JSON, and that object's "usermo" value is parsed as an array of
 * reply entries. Each usable entry goes to writerReply and is logged, and any exception is logged
 * together with the raw message.
 */
package cn.com.talrolor.sms.channel.http.template.wushangDXMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);

	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	@Override
	public void parseMsg(String msg) {
		
		try{
			long begin = System.currentTimeMillis();
			logger.info(msg);

			JSONObject body = JSONObject.parseObject(msg);
			JSONObject replyBody = new JSONObject();
			JSONArray replys = new JSONArray();
			// The empty defaults mean that a missing "body" or "usermo" key leaves the loop with
			// no entries and writes nothing.
			if (body.containsKey("body")) {
				replyBody = JSONObject.parseObject(body.getString("body"));
			}
			if (replyBody.containsKey("usermo")) {
				replys = JSONArray.parseArray(replyBody.getString("usermo"));
			}

			for (int i = 0; i < replys.size(); i++) {
				JSONObject reply = (JSONObject) replys.get(i);
				if (reply == null || reply.size() <= 0) {
					continue;
				}
				String content = reply.getString("content");
				String mdn = reply.getString("mobile");
				Long moTime = reply.getLong("receivetime");
				String replytime = "";
				// receivetime is read as epoch milliseconds and formatted as "yyyy-MM-dd
				// HH:mm:ss"; when it is missing the reply time stays an empty string.
				if (moTime != null) {
					replytime = fdt.format(new Date(moTime));
				}
				String callMdn = reply.getString("ext");
				
				// An entry is written only if mobile, content and ext are all present, but every
				// non-empty entry is still logged below.
				if (mdn != null && content != null && callMdn != null) {
					// The leading "86" is removed, so "8613x" becomes "13x".
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}

					writerReply(mdn, content, callMdn, replytime, true);
				}
				// The duration is measured from the start of parseMsg, so it adds up across the
				// entries.
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
