/*
 * Handles a delivery report whose JSON is held as a string in the message's body field. Status "1"
 * records success as DELIVRD; any other status records failure with text, or msg when text is
 * blank. writerReport receives result, description, msgId, phone and the receipt time. Parse
 * errors are only logged.
 */
package cn.com.talrolor.sms.channel.http.template.dongxin5gSms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt=FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info("dongxin5g SmsRPTService msg:"+msg);
			JSONObject jsonObject = JSONObject.parseObject(msg);
			String body = jsonObject.getString("body");
			// An absent body yields a null report, which is logged and skipped.
			JSONObject report=JSONObject.parseObject(body); 
			logger.info("dongxin5g:" + report);
			if(report != null) {
				String status=report.getString("status");
				String rsMsg=report.getString("msg");
				String createTime=report.getString("createTime");
				String msgId=report.getString("msgId");
				String phoneMsgId=report.getString("phoneMsgId");
				String sendType=report.getString("sendType");
				String phone=report.getString("phone");
				
				// The report time is the local time of receipt, not the report's createTime.
				String reportTime=fdt.format(new Date());
				String desc = "";
				
				if("1".equals(status)) {
					result="0";
					desc="DELIVRD";
				}else {
					result="1";
					desc=report.getString("text");
					if(StringUtils.isBlank(desc)) {
						desc=rsMsg;
					}
				}
				
				this.writerReport(result, desc, msgId, phone, reportTime);
			}else {
				logger.info("dongxin5g SmsRPTService 状态报告获取为空");
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
