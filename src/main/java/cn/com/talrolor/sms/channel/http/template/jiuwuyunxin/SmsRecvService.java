/*
 * Records replies that phones send back through the gateway, passing each one on with writerReply.
 * parseMsg reads a JSON body and parseMsg2 reads a body of the form key=value&key=value; both take
 * phone, msgContent and adtNum. A leading "86" is removed from the phone number, and the reply
 * time is the time of parsing, so uptime is only logged.
 */
package cn.com.talrolor.sms.channel.http.template.jiuwuyunxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回复类型接口
 */
public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg2(String msg) {
		long begin = System.currentTimeMillis();
		logger.info("jiuwuyunxin replymsg: " + msg);
		Map<String, String> map = new HashMap<String, String>();
		try {
			// 格式化返回的数据
			if (msg != null && !"".equals(msg)) {
				String[] resArr = msg.split("&");
				if (resArr != null && resArr.length > 0) {
					for (String arr : resArr) {
						// Values are not URL-decoded. "a=b=c" stores "b", so anything after a
						// second '=' is lost. "k=" splits to one element and is skipped.
						String[] res = arr.split("=");
						if (res.length >= 2) {
							map.put(res[0], res[1]);
						}
					}
				}
			}

			String mdn = map.get("phone");
			String content = map.get("msgContent");
			String callMdn = map.get("adtNum");
			String uptime = map.get("uptime");

			logger.info("mdn : " + mdn + ",content: " + content + ",callMdn: " + callMdn + ",uptiem: " + uptime);
			String reply_time = fdt.format(new Date());
			// A reply is written only when phone, content and caller number are all present;
			// otherwise the message is dropped silently.
			if (mdn != null && content != null && callMdn != null) {
				// Removes the country code, so "8613800000000" is stored as "13800000000".
				if (mdn.startsWith("86")) {
					mdn = mdn.substring(2);
				}
				writerReply(mdn, content, callMdn, reply_time, true);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	public void parseMsg(String msg) {
		long begin = System.currentTimeMillis();
		logger.info("jiuwuyunxin replymsg: " + msg);
		try {
			JSONObject res = JSONObject.parseObject(msg);
			if (res != null && res.size() > 0) {
				String mdn = res.getString("phone");
				String content = res.getString("msgContent");
				String callMdn = res.getString("adtNum");
				String uptime = res.getString("uptime");
				logger.info("phone : " + mdn + ",msgContent: " + content + ",adtNum: " + callMdn + ",uptime: "
						+ uptime);

				String reply_time = fdt.format(new Date());
				// The same rule as parseMsg2: all three fields are required, and a leading "86" is
				// removed before writerReply.
				if (mdn != null && content != null && callMdn != null) {
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					logger.info("mdn : " + mdn + ",content: " + content + ",callMdn: " + callMdn + ",reply_time: "
							+ reply_time);
					writerReply(mdn, content, callMdn, reply_time, true);
				}
			}
		} catch (Exception e) {
			// Malformed JSON is only logged, and no reply is recorded.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
