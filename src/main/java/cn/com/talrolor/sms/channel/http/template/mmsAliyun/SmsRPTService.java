/*
 * Turns a delivery-report message into report records. The body field is a JSON array string. For
 * each entry, biz_id is the message id and phone_number the mobile, and success "true" becomes
 * result "0" with desc "DELIVRD"; anything else gives "1" with the entry's err_code. Each entry is
 * written through writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.mmsAliyun;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * 文件名称：SmsRPTService.java
 * </p>
 * 文件描述: 阿里云彩信状态报告接收处理
 *
 */
public class SmsRPTService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject msgs = JSONObject.parseObject(msg);
			String report = msgs.getString("body");
			JSONArray body = JSONArray.parseArray(report);
			JSONObject detail;
			if (body.size() > 0) {
				for (int i = 0; i < body.size(); i++) {
					detail = body.getJSONObject(i);
					String msgId = detail.getString("biz_id");
					String mobile = detail.getString("phone_number");
					String status = detail.getString("success");
					// reportTime is fixed empty, so the parse below does not run and every report
					// carries the current time.
					String reportTime = "";
					String new_reportTime = fdt.format(new Date());
					if (reportTime != null && !"".equals(reportTime)) {
						Date d = DateUtils.parseDate(reportTime, new String[] {"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
						new_reportTime = fdt.format(d);
					}
					String desc = detail.getString("err_code");
					result = "1";
					if ("true".equals(status)) {
						result = "0";
						desc = "DELIVRD";
					}
					// One record per array entry. An exception on any entry stops the rest of the
					// array and is logged with the raw message.
					writerReport(result, desc, msgId, mobile, new_reportTime);
				}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

}
