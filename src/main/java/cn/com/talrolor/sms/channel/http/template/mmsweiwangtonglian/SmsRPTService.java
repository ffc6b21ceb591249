/*
 * Turns a delivery-receipt callback, a flat JSON object, into one report record through
 * writerReport, keyed by the channel's message id and the phone. Success is decided by
 * "ReportState" alone.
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
 * 回执服务
 */
public class SmsRPTService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyyMMddHHmmss");
	@Override
	public void parseMsg(String msg) {
		
		String result = "1";
		String desc = "fail";
		String smsId = "";
		
		try {
			if (msg != null && !"".equals(msg)) {
				JSONObject json = JSON.parseObject(msg);
				// The comparison is case-sensitive. Only exactly "True" gives "0" with "DELIVRD";
				// anything else, including a missing field, gives "1" with the ReportResultInfo
				// text.
				if ("True".equals(json.getString("ReportState"))) {// 发送成功
					result = "0";
					desc = "DELIVRD";
				}else{
					result = "1";
					desc = json.getString("ReportResultInfo");
				}
				
				String mdn = json.getString("MobilePhone");
				smsId = json.getString("MsgID");
				String time = json.getString("ReportTime");
				
				// Stays null when ReportTime is absent. Otherwise either pattern is rewritten into
				// the fourteen-digit form. An unparseable value throws, so no report is written.
				String reportTime = null;
				if(time != null && time.length() > 0){
					Date d = DateUtils.parseDate(time, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
					reportTime = fdt.format(d);
				}
				writerReport(result, desc, smsId, mdn, reportTime);
				logger.info("wwtl writerReport: result:"+result+" desc:"+desc+" smsId:"+smsId+" mdn:"+mdn+" reportTime:"+reportTime);
			}
		}catch (Exception e) {
			logger.error(msg + "_" +e.getMessage(),e);
		}
	}
}
