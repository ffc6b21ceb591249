/*
 * Parses delivery reports wrapped in JSON, whose "body" field holds XML, into writerReport calls.
 * It reads the recipient, message id, status and description from deliveryInfo and maps the two
 * delivered statuses to success with "DELIVRD".
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng;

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
	@Override
	public void parseMsg(String msg)
	{
		String result = "1";
		try
		{
			System.currentTimeMillis();
			logger.info(msg);
			
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
		
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(report));
			Element request = document.getRootElement();
			Element deliveryInfo = request.element("deliveryInfo");
			String mobile = deliveryInfo.element("address").getTextTrim();
			// SIP addresses keep the part before "@" without "sip:+86"; tel addresses only lose
			// "tel:+86".
			if (mobile.contains("@")){
				String[] mobileGroup = mobile.split("@");
				mobile = mobileGroup[0];
				mobile = mobile.replace("sip:+86", "");
			
			}else{
				mobile = mobile.replace("tel:+86", "");
			}
			String msgId = deliveryInfo.element("messageId").getTextTrim();
			String status = deliveryInfo.element("deliveryStatus").getTextTrim();
			String description = deliveryInfo.elementTextTrim("description");
			String new_reportTime = fdt.format(new Date());

		    // Any non-delivered status keeps result "1" and passes the description through, which
		    // is null when the element is absent.
		    String desc = description;
			if("DeliveredToTerminal".equals(status) || "DeliveredToNetwork".equals(status))
			{					
				result = "0";
				desc = "DELIVRD";
			}
			writerReport(result, desc, msgId, mobile, new_reportTime);
			
		}
		catch (Exception e)
		{
			// A missing deliveryInfo, address, messageId or deliveryStatus element throws, so the
			// report is logged and never written.
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
}
