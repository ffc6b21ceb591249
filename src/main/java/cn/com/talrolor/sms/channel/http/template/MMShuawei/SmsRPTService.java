/*
 * Turns a delivery-report message into one writerReport call for each entry in the
 * "deliver_info_list" array held in the message's "body" JSON. Every entry shares the outer
 * task_id as its message id. An entry counts as delivered only when its status is "DELIVRD". An
 * empty list writes nothing, and exceptions are logged, not thrown.
 */
package cn.com.talrolor.sms.channel.http.template.MMShuawei;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		try {
			logger .info(msg);
			JSONObject msgs= JSONObject.parseObject(msg);
			String report = msgs.getString("body");
			JSONObject detail = JSONObject.parseObject(report);
			String deliver_info_list= detail.getString("deliver_info_list");
			JSONArray body = JSONArray.parseArray(deliver_info_list);
			logger.info(body.toJSONString());
			if(body.size()>0){
				for(int i = 0 ;i < body.size() ;i++ ){
				String result = "1";
				JSONObject rep = body.getJSONObject(i);
				// task_id is read from the outer body, so each mobile in the list is reported
				// against the same id.
				String msgId = detail.getString("task_id");
				String mobile = rep.getString("mobile_number");
				String status = rep.getString("status");
				String reportTime = "";
				// reportTime is an empty string, so the parse branch is skipped and the time
				// written is always the current time.
				String new_reportTime = fdt.format(new Date());
				if(reportTime != null && !"".equals(reportTime)){
					Date d = DateUtils.parseDate(reportTime,new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
					new_reportTime = fdt.format(d);
				}
				String desc = status;
				// Only "DELIVRD" gives result "0"; any other status, null included, keeps result
				// "1" with the raw status as its description.
				if("DELIVRD".equals(status)){
					result = "0";
					desc = "DELIVRD";
				}
				writerReport(result, desc, msgId, mobile, new_reportTime);
				}

			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	
	}

}
