/*
 * Turns an uplink callback, a flat JSON object, into one reply record through writerReply. The
 * channel's field names are mapped onto phone, content, extension and time.
 */
package cn.com.talrolor.sms.channel.http.template.mmsweiwangtonglian;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行
 */
public class SmsRecvService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	@Override
	public void parseMsg(String msg) {
		try {
			if (msg != null && !"".equals(msg)) {
				JSONObject json = JSON.parseObject(msg);
				// 手机号
				String mdn = json.getString("Up_UserTel");
				// 短信内容
				String content = json.getString("Up_UserMsg");
				// 通道侧附加
				String callMdn = json.getString("Extend");
				// 上行时间
				String time = json.getString("MoTime");
				// Stays null when MoTime is missing or empty. Either accepted pattern is
				// normalized to fourteen digits, and a value matching neither throws into the
				// catch, so nothing is saved.
				String reply_time = null;
				if (time != null && time.length() > 0) {
					Date d = DateUtils.parseDate(time, new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
					reply_time = fdt.format(d);
				}
				// Written without null checks on phone, content or extension, so absent fields are
				// passed on as null.
				writerReply(mdn, content, callMdn, reply_time, true);
				logger.info("wwtl writerReply: mdn: " + mdn + " content: " + content + " callMdn: " + null
						+ " reply_time: " + reply_time + " readcache: " + false);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
