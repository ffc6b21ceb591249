/*
 * Turns a delivery-report push into one report record. The incoming message is JSON, and its
 * "body" field holds XML whose deliveryInfo element gives the recipient address, message id,
 * status and description. The address is cut down to a bare number and the status is mapped to a
 * success flag. The record goes to writerReport from LogParser, stamped with the current time.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPstm;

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

public class SmsRPTService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public void parseMsg(String msg) {
		String result = "1";
	    try {
			long currentTimeMillis = System.currentTimeMillis();
			
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			// DOCTYPE declarations are rejected so no external entities get resolved
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(report));
			Element request = document.getRootElement();
			Element deliveryInfo = request.element("deliveryInfo");
			String mobile = deliveryInfo.element("address").getTextTrim();
			// A sip address such as sip:+86NUMBER@host keeps only the part before the first @,
			// with sip:+86 then removed. A tel address only loses tel:+86. Numbers without these
			// prefixes pass through unchanged.
			if(mobile.contains("@")){
				String[] mobileGroup = mobile.split("@");
				mobile = mobileGroup[0];
				mobile = mobile.replace("sip:+86", "");
			}else{
				mobile = mobile.replace("tel:+86", "");
			}
			
			String msgId = deliveryInfo.element("messageId").getTextTrim();
			String status = deliveryInfo.element("deliveryStatus").getTextTrim();
			String description = deliveryInfo.elementTextTrim("description");
			
			// The report time is the moment this service parsed the push, not a time carried in
			// the XML.
			String new_reportTime = fdt.format(new Date());
			
			String desc = description;
			// Only these two delivered statuses give result 0 with desc DELIVRD. Any other status
			// keeps result 1 and the XML description, which is null when that element is absent.
			if("DeliveredToTerminal".equals(status) || "DeliveredToNetwork".equals(status)){
				result = "0";
				desc = "DELIVRD";
			}
			
			writerReport(result,desc,msgId,mobile,new_reportTime);
			
		} catch (Exception e) {
			// A JSON or XML parse error, or a missing element such as deliveryInfo (which causes a
			// NullPointerException), is only logged with the raw message, so no report is written.
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
}
