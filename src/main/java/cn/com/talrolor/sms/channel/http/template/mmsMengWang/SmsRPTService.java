/*
 * Reads a delivery-report callback whose "body" string holds an "rpts" array. It writes one report
 * per entry with writerReport. Status "0" becomes success with "DELIVRD"; any other status is a
 * failure carrying the entry's errcode.
 */
package cn.com.talrolor.sms.channel.http.template.mmsMengWang;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态报告解析回调监听类
 */
public class SmsRPTService extends LogParser {

	/** 打印日志类 **/
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body =JSONObject.parseObject(msg);
			String report = body.getString("body");
			// A null or empty body is only logged, and no report is written.
			if(report!=null && !"".equals(report)){
				JSONObject bodyJson = JSONObject.parseObject(report);
				JSONArray rpts = bodyJson.getJSONArray("rpts");
				for(int i=0;i<rpts.size();i++){
					JSONObject json = rpts.getJSONObject(i);
					String smsId = json.getString("msgid");
					String status = json.getString("status");
					String mobile = json.getString("mobile");
					// The report time is when this message is processed, not a time taken from the
					// report.
					String reportTime = fdt.format(new Date());
					String desc = json.getString("errcode");
					if("0".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					} else {
						result = "1";
					}
					writerReport(result, desc, smsId, mobile, reportTime);
				}
			}else{
				logger.info("状态报告获取为空");
			}
		}catch(Exception e){
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
