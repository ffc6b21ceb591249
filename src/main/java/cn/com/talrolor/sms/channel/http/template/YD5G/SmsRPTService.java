/*
 * Parses a delivery report whose JSON body field carries XML. It reads the address, messageId and
 * deliveryStatus from deliveryInfo and records the outcome through writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.YD5G;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser
{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void parseMsg(String msg)
	{
		String result = "1";
		try
		{
			System.currentTimeMillis();
			logger.info(msg);
			JSONObject body=JSONObject.parseObject(msg);
			
			//3GPP定义的status，如下：
//			DeliveredToTerminal ：成功
//			DeliveryUncertain ：未知
//			DeliveryImpossible ：无效的
//			MessageWaiting ：等待
			
			String report=body.getString("body");
			SAXReader reader = new SAXReader();
			// DOCTYPE declarations are refused, so such a report fails to parse and is only
			// logged.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(report));
			Element request = document.getRootElement();
			
			Element deliveryInfo = request.element("deliveryInfo");
			String mobile = deliveryInfo.element("address").getTextTrim();//号码
			// Strips the tel:+86 prefix so the number matches the form SmsConnection sends before
			// adding that prefix.
			mobile = mobile.replace("tel:+86", "");
			String msgId = deliveryInfo.element("messageId").getTextTrim();//平台SMSID
			String status = deliveryInfo.element("deliveryStatus").getTextTrim();//状态
			
			// The report time is when this callback is handled, not a time taken from the report.
			String new_reportTime = fdt.format(new Date());
			
			String desc = status;
			// Only DeliveredToTerminal counts as success and becomes DELIVRD; every other status
			// is recorded with result 1 and the raw status as its description.
			if("DeliveredToTerminal".equals(status)){//成功
				result = "0";
				desc = "DELIVRD";
			}
			
			writerReport(result, desc, msgId, mobile,new_reportTime);
		} catch (Exception e)
		{
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
}
