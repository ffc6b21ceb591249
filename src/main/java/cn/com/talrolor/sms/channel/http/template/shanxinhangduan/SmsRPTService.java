/*
 * Parses a pushed delivery report whose JSON "body" field holds billingid, mobile and code, and
 * passes it to the base LogParser writers. A code with a comma goes to writerReportShanXin
 * unchanged. Any other code goes to writerReport, with "deliver" or "0" mapped to success "0" and
 * "DELIVRD".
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
 * 运营商状态报告推送接口
 */
public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String result = "1";
	    try {
	    	logger.info(msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			String report = msgs.getString("body");
			JSONObject detail =JSONObject.parseObject(report);
			if(detail!=null){
				String billingid = detail.getString("billingid");// 流水Id
				String mobile = detail.getString("mobile");// 手机号码
				String code = detail.getString("code");// 状态
				// Both timestamps come from the current clock, so the report time is when the
				// report was received.
				String rtime = fdt.format(new Date());// 回执时间
				String new_reportTime = fdt.format(new Date());
				if (code != null && !"".equals(code)) {
					Date d = DateUtils.parseDate(rtime, new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
					new_reportTime = fdt.format(d);
				}
				String desc=code;
				if(mobile==null) {
					mobile="";
				}
				// A null code throws here, and the outer catch logs the message without writing a
				// report.
				if(code.contains(",")) {//返回的是数组状态，存库处理
					writerReportShanXin(result, desc, billingid, mobile, new_reportTime,code);
				}else {
					if ("deliver".equals(code)|| "0".equals(code)) {
						result = "0";
						desc="DELIVRD";
					}
					writerReport(result, desc, billingid, mobile, new_reportTime);//调用写报告返回子类
				}                        
			}
	    }catch(Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}		
	}
}
