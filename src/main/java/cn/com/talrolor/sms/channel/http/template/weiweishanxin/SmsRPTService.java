/*
 * Turns one delivery-report push into a writerReport call. The message is JSON whose body field
 * holds a second JSON document; status "0" becomes result 0 with DELIVRD, while any other status
 * keeps result 1 with the report's message text. reachTime is accepted in compact or dashed form
 * and rewritten in the dashed yyyy-MM-dd HH:mm:ss form. Null or empty input writes no report.
 */
package cn.com.talrolor.sms.channel.http.template.weiweishanxin;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	@Override
	public void parseMsg(String msg) {
		log.info("shanxin reportMsg:"+msg);
		String result="1";
		String desc="fail";
		String smsId="0";
		String mdn="";
		String reportTime="";

		try{
			if(msg==null){
                return;
            }else{
            	if("".equals(msg)){
                    return;
                }

            }
			JSONObject json1=JSONObject.parseObject(msg);
			String body = json1.getString("body");
			JSONObject json = JSONObject.parseObject(body);
			String status = json.getString("status");
			if(status!=null && status.equals("0")){
				result="0";
				desc="DELIVRD";
			}else{
				desc=json.getString("message");
			}
			smsId=json.getString("msgId");
			mdn=json.getString("targetNumber");//手机号
			String reachTime=json.getString("reachTime");
			if(reachTime!=null && reachTime.length()>0){
				Date d=DateUtils.parseDate(reachTime,new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
				reportTime=fdt.format(d);
			}
			log.info("result: " + result + ",desc: " + desc + ",smsId: " + smsId + ",mdn: " + mdn );
			writerReport(result,desc,smsId,mdn,reportTime);
		}catch(Exception e){
			log.error("lingjingshanxin: " + msg + "_" + e.getMessage(), e);
		}
	}

}
