/*
 * Parses a pushed delivery-report message whose "body" field holds a JSON array, and writes one
 * report for each element through writerReport. Each element's biz_id, phone_number, success and
 * err_code become the message id, mobile, result and description. Any parse failure is logged with
 * the whole message and ends the loop.
 */
package cn.com.talrolor.sms.channel.http.template.aliyunTem;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {

		try {

			logger.info(msg);

			JSONObject msgs = JSONObject.parseObject(msg);

			String report = msgs.getString("body");

			JSONArray body = JSONArray.parseArray(report);

			//数组长度 大于0
			if(body.size() > 0) {
				for(int i = 0;i<body.size();i++) {
					String result = "1";
					JSONObject detail = body.getJSONObject(i);
					String msgId = detail.getString("biz_id");
					String mobile = detail.getString("phone_number");
					String status = detail.getString("success");
					String reportTime = "";	//回执时间
					// With reportTime empty the parse branch is skipped, and the current time is
					// recorded as yyyyMMddHHmmss.
					String new_reportTime = fdt.format(new Date());
					if(reportTime!= null && !"".equals(reportTime)) {
						Date d = DateUtils.parseDate(reportTime,new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
						new_reportTime = fdt.format(d);
					} 

					String desc = detail.getString("err_code");
					
					// Only the string "true" counts as delivered, giving result "0" and desc
					// "DELIVRD"; anything else keeps "1" with err_code as desc.
					if("true".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					}

					writerReport(result, desc, msgId, mobile, new_reportTime);
				}
			}
		} catch (Exception e) { 
			logger.error(msg+"_"+e.getMessage(), e);
		}

	}

}
