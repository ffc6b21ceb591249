/*
 * Polls a status endpoint for delivery reports and records each one. recv passes the configured
 * sendurl to the inherited recv, and createRequestmap builds the "status" form with the account
 * credentials. processResponse turns each Task row of a successful JSON reply into a writerReport
 * call.
 */
package cn.com.talrolor.sms.channel.http.template.mmsTFN;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public String recv() {

		String send_url = param.getString("sendurl");
		return super.recv(send_url);
		
	}
	
	
	public Map<String, String> createRequestmap() {
		
		Map<String, String> param_map = new HashMap<>();
		
		try {
			String UserID = param.getString("UserID");
			String Account = param.getString("Account");
			String Password = param.getString("Password");
			String StatusNum = param.getString("StatusNum");

			param_map.put("Action","status");
			param_map.put("UserID",UserID);
			param_map.put("Account",Account);
			param_map.put("Password", Password);
			// StatusNum is sent only when non-empty. A missing value throws here, and the catch
			// returns the map with the four fields already put.
			if(StatusNum.length()>0){
				param_map.put("StatusNum",StatusNum);
			}
			
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    	}
		
		return param_map;
	} 

	@Override
	public String processResponse(String msg) {
		String result="1";
		try {
			if(msg!=null && !"".equals(msg)){
			JSONObject res = JSONObject.parseObject(msg);
			if ("0".equals(res.getString("Code"))) { // 成功
				JSONArray list = res.getJSONArray("Task");
				// A reply with Code "0" but an empty Task array writes nothing and returns "1".
				for (int i = 0; i < list.size(); i++) {
					JSONObject row = list.getJSONObject(i);
					String smsId = row.getString("TaskID");
					String mdn = row.getString("Mobile");
					String revTime =row.getString("ReceiveTime");
					String desc = "";
					// reportTime falls back to the current time when ReceiveTime is empty. Parsed
					// values are normalised to yyyyMMddHHmmss, so a twelve-digit minute value
					// gains "00" seconds.
					String reportTime = fdt.format(new Date());
					if (revTime!=null &&!"".equals(revTime)){
						Date d=DateUtils.parseDate(revTime, new String[] {"yyyyMMddHHmm","yyyy-MM-dd HH:mm:ss"});
						reportTime=fdt.format(d);
					}
					// Only Status "10" counts as delivered; any other status stores the row's
					// ErrorCode as desc.
					if ("10".equals(row.getString("Status"))) {
						result = "0";
						desc = "DELIVRD";
					} else {
						result = "1";
						desc = row.getString("ErrorCode");
					}
					writerReport(result, desc, smsId, mdn, reportTime);
					 
				}
			} else {
				log.info("boruiMMS024状态报告请求或没有状态报告失败，原因：" + res.getString("Message"));
			}
			
			}else{
				log.info("no reports");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("_" + e.getMessage(), e);
		}
		// result reflects the last row processed, so an earlier failed row does not change the
		// return value. An exception stops the remaining rows.
		return result;
	}
	
}
