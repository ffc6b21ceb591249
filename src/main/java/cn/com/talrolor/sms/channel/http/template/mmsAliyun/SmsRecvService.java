/*
 * Records an inbound reply from an upstream message. It reads content, mobile, deliver_time and
 * ecnum from the JSON body string. deliver_time is normalized to yyyy-MM-dd HH:mm:ss, falling back
 * to now, and writerReply is called only when number, content and caller number are all present.
 */
package cn.com.talrolor.sms.channel.http.template.mmsAliyun;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class SmsRecvService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	/**
	 * Output format for the reply time; the parsed time has minute precision, so seconds are
	 * always 00.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			String send_url = param.getString("auditurl");
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			// A body that is missing or has no fields is ignored without logging beyond the raw
			// message.
			if (reply != null && reply.size() > 0) {
				String content = reply.getString("content");
				String mdn = reply.getString("mobile");
				String moTime = reply.getString("deliver_time");
				String callMdn = reply.getString("ecnum");
				String replytime = fdt.format(new Date());
				if (moTime != null && !"".equals(moTime)) {
					// Accepts yyyyMMddHHmm or yyyy-MM-dd HH:mm. Any other form throws, and the
					// reply is not written.
					Date d = DateUtils.parseDate(moTime, new String[] {"yyyyMMddHHmm", "yyyy-MM-dd HH:mm"});
					replytime = fdt.format(d);
				}
				logger.info("callmdn:" + callMdn +",mobile:" + mdn
						+ ",content:" + content + ",moTime:" + moTime);
				if (mdn != null && content != null && callMdn != null) {
					// Drops a leading "86", so "8613800000000" becomes "13800000000".
					if (mdn.startsWith("86")) {
						mdn = mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}
				// Covers parsing and writing of this reply, and is logged whether or not a reply
				// was written.
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn 
						+ ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
