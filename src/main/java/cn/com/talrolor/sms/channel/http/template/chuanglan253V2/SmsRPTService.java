/*
 * Turns one JSON delivery report into a writerReport call keyed by msgid. Only status "DELIVRD"
 * counts as success. Any other status, including a missing one, gives result "1" with statusDesc
 * as desc. The report time is when the report arrives, formatted yyyyMMddHHmmss. A null parse
 * result is logged, and any exception is logged with the raw message; in both cases nothing is
 * written.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglan253V2;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory
			.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyyMMddHHmmss");
	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			if(body != null){
				String smsId = body.getString("msgid");
				String receiveStatus = body.getString("status");
				String mobile = body.getString("mobile");
				String reportTime = fdt.format(new Date());
				String desc = "";
				if ("DELIVRD".equals(receiveStatus)) {
					result = "0";
					desc = "DELIVRD";
				} else {
					result = "1";
					desc = body.getString("statusDesc");
				}
				writerReport(result, desc, smsId, mobile, reportTime);
			}else{
				logger.info("状态报告获取为空");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);

		}

	}
}
