/*
 * Parses a callback whose args field packs several records separated by ";", each with
 * comma-separated fields. Records of type "0" are replies (mobile, srcId, content, time) and are
 * written with writerReply. Type "2" records are delivery reports (mobile, status, msgId, time)
 * and are written with writerReport, where status "0" becomes "DELIVRD". Other types are ignored.
 * Both record types put "00" back in front of the mobile number and reformat yyyyMMddHHmmss times
 * as yyyy-MM-dd HH:mm:ss.
 */
package cn.com.talrolor.sms.channel.http.template.guoduguoji;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static SimpleDateFormat sdf  = new SimpleDateFormat("yyyyMMddHHmmss");
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public void parseMsg(String msg){
		String result="1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String args = body.getString("args");
			String[] reports = args.split(";");
			if(reports.length>0){
				for(int i=0; i<reports.length; i++){
					String report = reports[i];
					String[] reportArg = report.split(",");
					String msgType = reportArg[0];
					if("0".equals(msgType)){
						String mobile=reportArg[1];
						String srcId=reportArg[2];
						String content=reportArg[3];
						String reportTime =reportArg[4];
						Date date = null;
						try {
							// An unparseable time falls back to the current time, so a record is
							// never dropped for a bad date.
							date = sdf.parse(reportTime);
						} catch (ParseException e) {
							date = new Date();
						}
						String replytime=fdt.format(date);
						writerReply("00"+mobile,content,srcId,replytime,true);
				}else if("2".equals(msgType)){
					String mobile = reportArg[1];
					// The raw status is both the result and, unless it is "0", the description.
					result= reportArg[2];
					String desc="";
					if("0".equals(result)){
						desc = "DELIVRD";
					}else{
						desc=result;
					}
					String msgId = reportArg[3];
					String reportTime =reportArg[4];
					Date date = null;
					try {
						date = sdf.parse(reportTime);
					} catch (ParseException e) {
						date = new Date();
					}
					String new_reportTime=fdt.format(date);
					writerReport(result, desc,msgId,"00"+mobile,new_reportTime);
				}			
				}
			}
		} catch (Exception e) {
			// A record with too few fields throws here and stops processing of all later records.
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
}
