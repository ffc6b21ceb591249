/*
 * Turns a delivery-receipt callback into report records. The outer JSON is parsed first, then the
 * string under "body" is parsed again, and one record per phone is written through writerReport. A
 * status of "500" instead yields a single record with an empty phone, and the phone list is not
 * read. Every record is stamped with the time of parsing, not with the receipt's respTime.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回执服务
 */
public class SmsRPTService extends LogParser {

	private final Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static final String STATE_SUCCESS = "1";
	private static final String STATE_FAIL = "2";
	private static final String STATE_ALL_FAIL = "500";
	
	FastDateFormat fastDateFormat =  FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	/**
	 * <p>
	 * 解析回执
	 * </p>
	 * <pre>{
	 *     "body":{
	 *         "taskId":"...",
	 *         "status":1,
	 *         "msg":"...",
	 *         "phones":[...],
	 *         "respTime":...
	 *     }
	 * }</pre>
	 * @param message
	 */
	@Override
	public void parseMsg(String message) {
		logger.info("mmsBoRui0604:SmsRPTService => 解析的消息:{}", message);
		String result = STATE_SUCCESS;
		try {
			JSONObject msgJson = JSONObject.parseObject(message);
			String body = msgJson.getString("body");
			JSONObject bodyJson = JSONObject.parseObject(body);
			String taskId = bodyJson.getString("taskId");
			//回执状态：1成功；2状态报告失败
			String status = bodyJson.getString("status");
			//状态报告描述
			String msg = bodyJson.getString("msg");
			//状态报告时间（毫秒级时间戳）
			@SuppressWarnings("unused")
			Long respTime = bodyJson.getLong("respTime");
			
			// This branch writes with result still "1" and the receipt's own msg text.
			if(STATE_ALL_FAIL.equals(status)) {
				writerReport(result, msg, taskId, "", fastDateFormat.format(new Date()));
			} else { 
				@SuppressWarnings("unchecked")
				List<Object> phones = (List<Object>) bodyJson.getObject("phones", List.class);
				// Only status "1" becomes result "0" with desc "DELIVRD". Any other status keeps
				// result "1" and the receipt's msg for every phone.
				if(STATE_SUCCESS.equals(status)) {
					result = "0";
					msg = "DELIVRD";
				} 
				for(Object phone: phones) {
					writerReport(result, msg, taskId, phone.toString(), fastDateFormat.format(new Date()));
				}
			}
		} catch(Exception e) {
			// A receipt without "phones" fails in the loop above, so no record is written for it.
			// Records already written before a failure stay written.
			logger.error("smsBoRui0406:SmsRPTService => 解析参数错误:{}", e.getMessage(), e);
		}
	}

}
