/*
 * Turns a delivery-report message into one report record. The JSON field "body" holds XML whose
 * deliveryInfo gives the recipient address, message id and delivery status; these are reduced to a
 * result code and written through writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSP;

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
		
		// Stays "1" unless the status is one of the two delivered values checked below.
		String result = "1";
		try {
			long startProcessTime  = System.currentTimeMillis();
			logger.info(msg);
			
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			SAXReader reader = new SAXReader();
			// Rejecting any DOCTYPE stops the parser from resolving entities declared inside the
			// payload.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(report));
            Element request = document.getRootElement(); 
            Element deliveryInfo = request.element("deliveryInfo");
	        String mobile = deliveryInfo.element("address").getTextTrim();
	        // SIP addresses lose the domain and the "sip:+86" prefix, e.g. "sip:+86123@x" gives
	        // "123"; tel addresses lose "tel:+86"; an address with neither prefix is kept as is.
	        if(mobile.contains("@")) {
		        String[] mobileGroup = mobile.split("@");
		        mobile = mobileGroup[0];
		        mobile = mobile.replace("sip:+86", "");
	        }else {
	        	mobile = mobile.replace("tel:+86", "");
	        }
	        String msgId = deliveryInfo.element("messageId").getTextTrim();
	        String status = deliveryInfo.element("deliveryStatus").getTextTrim();
	        // elementTextTrim yields null when description is absent, so an undelivered report may
	        // carry a null desc.
	        String description = deliveryInfo.elementTextTrim("description");
	        // The report time is when this report is processed, not a time taken from the message.
	        String new_reportTime = fdt.format(new Date());
	        String desc = description;
			if("DeliveredToTerminal".equals(status) || "DeliveredToNetwork".equals(status)){
				result="0";
				desc = "DELIVRD";
			}
			
			writerReport(result,desc,msgId,mobile,new_reportTime);
			
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	
	}

}
