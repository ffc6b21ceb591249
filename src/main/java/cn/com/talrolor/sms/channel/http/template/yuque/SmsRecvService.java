/*
 * Handles uplink reply pushes: the "body" string holds JSON whose "data" array lists replies with
 * content, tel, arriveTime and srcId. Each reply's time is normalized to yyyy-MM-dd HH:mm:ss,
 * defaulting to now, and a leading "86" is removed from the number before writerReply.
 */
package cn.com.talrolor.sms.channel.http.template.yuque;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRecvService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try {
			// Set once before the loop, so each logged duration counts from the start of the whole
			// message.
			long begin = System.currentTimeMillis();
			logger.info(msg);
			String auditurl=param.getString("auditurl");
			JSONObject msgs = JSONObject.parseObject(msg);
			String reply=	msgs.getString("body");
			
			JSONArray body=JSONArray.parseArray(JSONObject.parseObject(reply).getString("data"));
			for (int i = 0; i < body.size(); i++) {
				JSONObject detail=body.getJSONObject(i);
				if (detail!=null&&detail.size()>0) {
					String content = detail.getString("content");
					String mdn = detail.getString("tel");
					String moTime = detail.getString("arriveTime");
					String callMdn = detail.getString("srcId");
					String replytime = fdt.format(new Date());
					if (moTime != null) {
						// The patterns are tried in order; a time none of them parses throws, and
						// the outer catch then skips the remaining entries.
						Date d = DateUtils.parseDate(moTime, new String[] { "yyyyMMddHHmm", "yyyy-MM-dd HH:mm", "yyMMddHHmm" });
						replytime = fdt.format(d);
					}
					logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content+",moTime:"+moTime);
					// A reply missing its number, content or srcId is only logged, not written.
					if (mdn != null && content != null && callMdn != null) {
						// Any number starting with 86 loses those two digits, so "8613900000000"
						// becomes "13900000000".
						if (mdn.startsWith("86")) {
							mdn = mdn.substring(2);
						}
						writerReply(mdn, content, callMdn, replytime,true);

					}
					
					long duration = System.currentTimeMillis() - begin;
					logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime + "(" + duration + "ms)");
					
				}
			}

			
		} catch (Exception e) {
			logger.error(msg + "_"+ e.getMessage(), e);
		}
	}
	
}
