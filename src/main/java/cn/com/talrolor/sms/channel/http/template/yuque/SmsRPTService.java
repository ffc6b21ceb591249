/*
 * Handles delivery-report pushes: the message's "body" string holds JSON whose "data" array lists
 * one report per element. Each report's msgId, tel and arriveResult go to writerReport, with
 * result "0" and desc "DELIVRD" only for status DELIVRD, and otherwise "1" with the raw status as
 * desc. The report time is when the message is processed.
 */
package cn.com.talrolor.sms.channel.http.template.yuque;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			JSONObject reprot = JSONObject.parseObject(msgs.getString("body"));
			JSONArray datas = JSONArray.parseArray(reprot.getString("data"));
			// An exception on any element is caught outside the loop, so the reports after it are
			// not written.
			for (int i = 0; i < datas.size(); i++) {
				result = "1";
				JSONObject data = datas.getJSONObject(i);
				String task_id = data.getString("msgId");
				String mobile = data.getString("tel");
				String status = data.getString("arriveResult");
				String desc = data.getString("arriveResult");
				String new_reportTime = fdt.format(new Date());
				logger.info("打印的信息为:task_id:" + task_id + ",mobile" + mobile + ",status" + status);
				if ("DELIVRD".equals(status)) {
					result = "0";
					desc = "DELIVRD";
				}
				writerReport(result, desc, task_id, mobile, new_reportTime);
			}
		} catch (Exception e) {
			logger.error(msg + "_"+ e.getMessage(), e);
		}
	}
	
}
