/*
 * Converts a delivery-report notification into a report record. If the message has a "body" key,
 * its value is parsed as the report; otherwise the whole message is the report. The taskId,
 * mobiles, status and receivetime fields are read, status is mapped to a result and a description,
 * and writerReport records them. Exceptions are logged together with the raw message.
 */
package cn.com.talrolor.sms.channel.http.template.wushangMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	
	public void parseMsg(String msg) {
		String result = "1";

		try {
			logger.info(msg);
			
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = body;
			if(body.containsKey("body")){
				report = JSONObject.parseObject(body.getString("body"));
			}
			// A null or empty report is ignored without writing anything.
			if(report == null || report.size()<=0){
				return;
			}
			//主要的回执状态信息
			String msgId = report.getString("taskId");
			String mobile = report.getString("mobiles");
			String status = report.getString("status");
			Long moTime = report.getLong("receivetime");
			String reportTime = "";
			if (moTime != null) {
				reportTime = fdt.format(new Date(moTime));
			}
			String desc = status;
			// Only status "1" counts as delivered, giving result "0" and desc "DELIVRD"; every
			// other status keeps result "1".
			if("1".equals(status)){
				result = "0";
				desc = "DELIVRD";
			}else{
				try {
					// A null or non-numeric status makes valueOf throw, and codes not listed in
					// the switch fall to default; both end as "发送失败".
					Integer codes = Integer.valueOf(status);
					switch (codes) {
					case 0:
						desc = "发送失败";
						break;
					case 2:
						desc = "已提交";
						break;
					case 3:
						desc = "发送中";
						break;
					case 4:
						desc = "已发送";
						break;
					case 5:
						desc = "点击连接";
						break;
					case 6:
						desc = "提交失败";
						break;
					case 7:
						desc = "黑名单";
						break;
					case 8:
						desc = "网关黑名单";
						break;
					case 9:
						desc = "通道黑名单";
						break;
					case 10:
						desc = "错误码未知";
						break;
					case 11:
						desc = "号段未知";
						break;
					case 12:
						desc = "地域屏蔽";
						break;
					case 13:
						desc = "未配置对应运营商通道";
						break;
					case 14:
						desc = "无可用通道";
						break;
					default:
						desc = "发送失败";
						break;
					}
				} catch (Exception ex) {
					desc = "发送失败";
				}				
			}
			// reportTime is "" when receivetime is absent.
			writerReport(result, desc, msgId, mobile, reportTime);
		} catch(Exception e){
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
}
