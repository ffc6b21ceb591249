/*
 * Parses a JSON delivery report and writes it through writerReport. When code is "0", the nested
 * result (itself a JSON string) yields trans_sn, which looks up the recipient stored by
 * SmsConnection under "shanxinHeTao_"+trans_sn. The report time is the current time in
 * yyyyMMddHHmmss.
 */
package cn.com.talrolor.sms.channel.http.template.shanxinHeTao2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态报告解析
 **/
public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public void parseMsg(String msg) {
        String result = "1";
        try {
			logger.info(msg);
			JSONObject msgs= JSONObject.parseObject(msg);

			String code = msgs.getString("code");
			if("0".equals(code)){
				String res = msgs.getString("result");
				JSONObject results= JSONObject.parseObject(res);
				String msgId = results.getString("trans_sn");
				String mobile = JedisUtil.get("shanxinHeTao_" + msgId);
				String reportTime = "";
				String new_reportTime = fdt.format(new Date());
				if (reportTime != null && !"".equals(reportTime)) {
					Date d = DateUtils.parseDate(reportTime, new String[] {"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
					new_reportTime = fdt.format(d);
				}
				String desc = results.getString("status");
				String status = results.getString("status");
				// Status "1" becomes result "0" with "DELIVRD"; status "2" keeps result "1" with
				// description "2".
				if("1".equals(status)){
					result="0";
					desc = "DELIVRD";
				}
				// Only statuses "1" and "2" write a report and delete the Redis key. Other
				// statuses or codes write nothing and leave the key to expire after three days.
				if ("1".equals(status)|| "2".equals(status)) {
	        		writerReport(result, desc, msgId, mobile, new_reportTime);
	        		JedisUtil.del(new String[] {"shanxinHeTao_" + msgId});
	        	}
			}
        } catch (Exception e) {
        	logger.error(msg + "_" + e.getMessage(), e);
			
		}
    }

}
