/*
 * Turns a delivery report with taskid, mobile and status into one report record. Only status "1"
 * counts as delivered, giving result "0" and desc DELIVRD. Any other status, including a missing
 * one, is passed through as desc with result "1".
 */
package cn.com.talrolor.sms.channel.http.template.zhongyu;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			String task_id = msgs.getString("taskid");
			String mobile = msgs.getString("mobile");
			String status = msgs.getString("status");
			long received_ts  = System.currentTimeMillis();
			// The report time is when the message is parsed. received_ts is only logged.
			String new_reportTime= fdt.format(new Date());
            logger.info("打印的信息为:task_id:"+task_id+",mobile"+mobile+",status"+status+",received_ts"+received_ts);
			String desc = status;
			if("1".equals(status)){
				result = "0";
				desc = "DELIVRD";
			}
			
			writerReport(result, desc, task_id, mobile, new_reportTime);
		} catch (Exception e) {
			// A parse failure is logged and no report is written.
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
