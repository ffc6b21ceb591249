/*
 * Parses delivery-report callbacks whose body is a JSON array and writes one report per entry via
 * writerReport. An entry with status "0" is written as result "0" with "DELIVRD"; any other entry
 * is written as result "1" with its own desc as the reason. The report time is the local time at
 * parsing, not a time taken from the message.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3New2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{

	/**
	 * LOG
	 */
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	/**
	 * 时间转换工具
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			String report = msgs.getString("body");
			JSONArray body = JSONArray.parseArray(report);
			if(null!=body&& body.size()>0){
				for (int i = 0; i < body.size(); i++) {
					// Reset on each entry so that one success does not carry over to the entries
					// after it.
					result = "1";
					JSONObject rep = (JSONObject) body.get(i);
					//唯一标识
					String task_id = rep.getString("uid");
					//手机号
					String mobile	= rep.getString("phone");
					//状态
					String status = rep.getString("status");
					//错误码
					String errorCode= rep.getString("desc");
					//报告时间
					String new_reportTime = fdt.format(new Date());
					String desc = errorCode;
					if ("0".equals(status)) {
						result="0";
						desc = "DELIVRD";//成功
					}
					writerReport(result, desc, task_id, mobile, new_reportTime);
				}
			}else{
				logger.info(body.toString());
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
		return;
	}
}
