/*
 * Turns a delivery-report callback into report records. The "body" field holds a JSON array, and
 * each element is written with writerReport: result "0" for ResMsg DELIVRD and "1" for anything
 * else.
 */
package cn.com.talrolor.sms.channel.http.template.shujuniuMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser
{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	/**[{"Uid":"...","Operators":"0","TransID":"202008170010579250628277_4223402","Phone":"...","Type":"0","ResCode":"D0012","ResMsg":"DELIVRD"}]***/
	public void parseMsg(String msg)
	{
		try
		{	
			String result = "1";
			logger.info(msg);
			String body=JSONObject.parseObject(msg).getString("body");
			JSONArray report = JSONArray.parseArray(body);
			if(report.size() > 0)
			{
				for (int i = 0; i < report.size(); i++)
				{
					JSONObject jsonObject = report.getJSONObject(i);
					String msgId = jsonObject.getString("TransID");	
					String status = jsonObject.getString("ResMsg");
					String mobile = jsonObject.getString("Phone");
					// The report time is the local processing time in yyyyMMddHHmmss, not a time
					// taken from the report.
					String new_reportTime = fdt.format(new Date());
					if("DELIVRD".equals(status))
					{
						result = "0";
					}
					else
					{
						result = "1";
					}
					this.writerReport(result, status, msgId, mobile, new_reportTime);
				}
			}
		}
		catch(Exception e)
		{
			// An exception stops the loop, so elements after a malformed one are not written.
			logger.error(msg + "_" + e.getMessage(), e);
		}	
	}
}
