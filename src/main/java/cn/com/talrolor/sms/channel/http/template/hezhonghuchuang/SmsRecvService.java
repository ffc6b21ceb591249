/*
 * Handles a pushed reply message whose JSON "mos" field holds semicolon-separated records, each a
 * comma-separated mobile, sub number, text and time. Each time is normalised to yyyy-MM-dd
 * HH:mm:ss before writerReply stores the reply. Only ParseException is caught here, so a missing
 * "mos" field or a short record propagates to the caller.
 */
package cn.com.talrolor.sms.channel.http.template.hezhonghuchuang;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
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
			logger.info("hezhonghuchuang SmsRecvService:"+msg);

			JSONObject body = JSONObject.parseObject(msg);
			String replys = body.getString("mos");

			String[] replyGroup = replys.split(";");

			for (String str : replyGroup) {
				String[] reply = str.split(",");

				String mdn = reply[0];
				String sub = reply[1];
				String text = reply[2];
				String t = reply[3];

				if (!StringUtil.isNullOrEmpty(t)) {
					// The patterns are tried in order. A 12-digit value matches yyyyMMddHHmm and
					// comes out with ":00" seconds. An empty time skips this step and is stored as
					// it is.
					Date d = DateUtils.parseDate(t, new String[] { "yyyyMMddHHmm", "yyyy-MM-dd HH:mm", "yyMMddHHmm" });
					t = fdt.format(d);
				}
				writerReply(mdn, text, sub, t, true);
			}

		} catch (ParseException e) {
			logger.error("hezhonghuchuang SmsRecvService error：" + e.getMessage(), e);
		}
	}

}
