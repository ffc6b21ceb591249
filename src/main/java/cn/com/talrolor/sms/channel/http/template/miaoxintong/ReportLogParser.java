/*
 * Records delivery reports from one JSON batch. parseMsg splits the "data" text into entries and
 * writes one report per well-formed entry through the inherited writerReport, stamped with the
 * current time as yyyyMMddHHmmss. The result is "0" only for status DELIVRD and "1" for every
 * other status.
 */
package cn.com.talrolor.sms.channel.http.template.miaoxintong;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportLogParser extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(ReportLogParser.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
      
	public ReportLogParser(){}
	
	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try{
			logger.info(msg);
			if(msg == null || "".equals(msg)){
				return;
			}
		
			// data holds reports as "msgId,mobile,status" separated by '|'
			JSONObject json = JSONObject.parseObject(msg);
			String reports = json.getString("data");
			// split takes a regex, so the pipe is escaped; a bare | would match the empty string
			// and split between every character.
			String[] reportArr = reports.split("\\|");
			for(int i=0;i<reportArr.length;i++){
				String[] report = reportArr[i].split(",");
				// Entries without exactly three fields are skipped, such as "id,mobile" or an
				// empty piece between two pipes.
				if(report.length == 3){
					String msgId = report[0];
					String mobile = report[1];
					String status = report[2];
					if("DELIVRD".equals(status)){
						result = "0";
					}else{
						result = "1";
					}
					writerReport(result, status, msgId, mobile, fdt.format(new Date()));
				}
			}
		}catch(Exception e){
			// A missing "data" key or any other failure ends the loop here, and reports already
			// written stay written.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Runs the same splitting over a fixed sample batch, reading the three fields but writing and
	 * printing nothing.
	 */
	public static void main(String[] args){
		String msg = "{\"data\":\"0171315162400005,13800000001,DELIVRD|0171314405700004,13800000001,DELIVRD|0171314350900003,13800000001,DELIVRD|0171314310100002,13800000002,DELIVRD\"}";
		JSONObject json = JSONObject.parseObject(msg);
		String reports = json.getString("data");
		String[] reportArr = reports.split("\\|");
		for(int i=0;i<reportArr.length;i++){
			String[] report = reportArr[i].split(",");
			if(report.length == 3){
				String msgId = report[0];
				String mobile = report[1];
				String status = report[2];
			}
		}
	}
	
}
