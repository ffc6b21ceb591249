/*
 * Handles a delivery report whose JSON body field carries XML: it reads the recipient number,
 * message id, status and description from deliveryInfo and passes them, with a result code and the
 * current time, to the inherited writerReport.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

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

/**
 * 处理短信上报
 */
public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
    /**
     * 解析状态报告
     * @param msg
     */
	@Override
	public void parseMsg(String msg) {
		// Stays 1 unless the status is one of the two delivered states.
		String result="1";
		try {
			System.currentTimeMillis();
			logger.info(msg);
			JSONObject body = JSONObject.parseObject(msg);
			String report = body.getString("body");
			SAXReader reader = new SAXReader();
			// The DOCTYPE is disallowed, so a report that contains one fails parsing and is only
			// logged.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(report));
			Element request = document.getRootElement();
			Element deliveryInfo = request.element("deliveryInfo");
			String mobile = deliveryInfo.element("address").getTextTrim();
			// A sip: address keeps only the part before @ with sip:+86 removed; a tel: address
			// just has tel:+86 removed.
			if(mobile.contains("@")) {
				String[] mobileGroup = mobile.split("@");
				mobile = mobileGroup[0];
				mobile = mobile.replace("sip:+86", "");
			}else {
				mobile = mobile.replace("tel:+86", "");
			}
			String msgId = deliveryInfo.element("messageId").getTextTrim();
			String status = deliveryInfo.element("deliveryStatus").getTextTrim();
			String description = deliveryInfo.elementTextTrim("description");
			String new_reportTime = fdt.format(new Date());
			String desc = description;
			// Both delivered states become result 0 with DELIVRD; any other status passes the
			// report's own description, which can be null.
			if("DeliveredToTerminal".equals(status) || "DeliveredToNetwork".equals(status)) {
				result = "0";
				desc = "DELIVRD";
			}
			
			writerReport(result, desc, msgId, mobile, new_reportTime);
		} catch (Exception e) {
			logger.error(msg + "_"+e.getMessage(), e);
		}
	}
	
}
