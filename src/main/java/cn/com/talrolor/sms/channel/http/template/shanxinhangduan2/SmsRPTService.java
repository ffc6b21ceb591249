/*
 * Handles delivery reports whose "body" field holds a JSON string with a billing id and a status
 * code. The mobile number is taken from the billing id. The report is written through
 * writerReportShanXin or writerReport, depending on the code.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinhangduan2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static  FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public void parseMsg(String msg){
		String result = "1";
		try{
			logger.info("msg:"+msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			String report = msgs.getString("body");
			JSONObject detail = JSONObject.parseObject(report);
			if(detail!=null){
				String billingid = detail.getString("billingid");
				// With billingid in createRequestJson's key+taskId+number form, the last 11
				// characters are the number; a shorter id throws and is logged below.
				String mobile = billingid.substring(billingid.length()-11);
				String code = detail.getString("code");
				// The report time is the time this message is handled, in yyyyMMddHHmmss form, not
				// a time taken from the payload.
				String rtime = fdt.format(new Date());
				String new_reportTime = fdt.format(new Date());
				if(code!=null&&!"".equals(code)){
					Date d = DateUtils.parseDate(rtime, new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
					new_reportTime = fdt.format(d);
				}
				String desc = code;
				if(mobile==null){
					mobile = "";
				}
				// A code containing a comma is passed on unchanged, with result "1".
				if(code.contains(",")){
					this.writerReportShanXin(result, desc, billingid, mobile, new_reportTime, code);
				}else{
					// Codes "deliver" and "0" map to success "DELIVRD"; any other code is written
					// with result "1" and the code as its description.
					if("deliver".equals(code)||"0".equals(code)){
						result = "0";
						desc = "DELIVRD";
					}
					logger.info("result:"+result+",desc:"+desc+",billingid:"+billingid+",mobile:"+mobile+",reportTime:"+new_reportTime);
					this.writerReport(result, desc, billingid, mobile, new_reportTime);
				}
			}
			
		}catch(Exception e){
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
