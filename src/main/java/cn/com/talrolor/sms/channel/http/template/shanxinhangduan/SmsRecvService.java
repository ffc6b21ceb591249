/*
 * Parses a pushed upstream reply whose JSON "body" field holds content, phone, receiveTime and
 * ecnum. It normalises the time and number, then passes the reply to LogParser.writerReply.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinhangduan;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运营商共接收上行推送接口 httpClient实现
 */
public class SmsRecvService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRecvService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			logger.info(msg);
			param.getString("auditurl");
			JSONObject body = JSONObject.parseObject(msg);
			// 获取短信内容
			JSONObject reply = JSONObject.parseObject(body.getString("body"));
			if (reply != null && reply.size() > 0) {
				String content = reply.getString("content");
				String mdn = reply.getString("phone");
				String moTime = reply.getString("receiveTime");
				String callMdn = reply.getString("ecnum");// 主叫号码
				// Defaults to the current time, which is replaced when receiveTime is present in
				// yyyyMMddHHmm or yyyy-MM-dd HH:mm form.
				String replytime = fdt.format(new Date());
				if (moTime != null) {
					Date d = DateUtils.parseDate(moTime, new String[] { "yyyyMMddHHmm", "yyyy-MM-dd HH:mm" });
					replytime = fdt.format(d);
				}
				logger.info("callmdn:" + callMdn + ",mobile:" + mdn + ",content:" + content + ",moTime:" + moTime);
				// The reply is written only if the number, content and caller number are all
				// present; otherwise it is only logged.
				if (mdn != null && content != null && callMdn != null) {
					// A leading country code is stripped, so "86" followed by 11 digits becomes
					// the bare 11 digits.
					if(mdn.startsWith("86")) {
						mdn=mdn.substring(2);
					}
					writerReply(mdn, content, callMdn, replytime, true);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info("mobile:" + mdn + ",callmdn:" + callMdn + ",content:" + content + ",moTime:" + replytime
						+ "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}

	}
}
