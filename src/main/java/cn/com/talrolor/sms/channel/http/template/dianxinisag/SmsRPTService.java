/*
 * Handles delivery receipts. parseMsg reads a JSON wrapper whose "body" field holds a SOAP
 * document, follows Body/notifySmsDeliveryReceipt/deliveryStatus, and writes one report through
 * the inherited writerReport. The correlator is the message id that the send side placed in the
 * request, and the address gives the mobile number. The report time is the moment of parsing, not
 * a time taken from the receipt.
 */
package cn.com.talrolor.sms.channel.http.template.dianxinisag;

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
 * 回执状态
 * 
 */

public class SmsRPTService extends LogParser
{
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    
	@Override
	public void parseMsg(String msg)
	{
        // Stays "1" for every status except DeliveredToTerminal.
        String result = "1";
		try
		{
			logger.info(msg);
            JSONObject body = JSONObject.parseObject(msg);
            String xml = body.getString("body");
            logger.info(xml);
            SAXReader reader = new SAXReader();
            // A body that carries a DOCTYPE throws here and is only logged.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(xml));
            Element envelope = document.getRootElement();
            Element xmlbody = envelope.element("Body");
            if (xmlbody != null)
            {
                Element notifySmsDeliveryReceipt = xmlbody.element("notifySmsDeliveryReceipt");
                if(notifySmsDeliveryReceipt != null)
                {
                    String msgId = notifySmsDeliveryReceipt.elementText("correlator");//本系统产生的MsgID
                    Element deliveryStatus = notifySmsDeliveryReceipt.element("deliveryStatus");
                    if(deliveryStatus != null)
                    {
                        String address = deliveryStatus.elementText("address");
                        String indeliveryStatus = deliveryStatus.elementText("deliveryStatus");
                        String desc = indeliveryStatus;
                        // Only this exact status counts as delivered and is renamed DELIVRD; any
                        // other status is passed on unchanged as desc, with result "1".
                        if ("DeliveredToTerminal".equals(indeliveryStatus)){
                            result = "0";
                            desc= "DELIVRD";//状态
                        }

                        // Strips the "tel:" prefix, e.g. "tel:13900000000" becomes "13900000000";
                        // a "+86" after the prefix stays.
                        if(address != null && address.startsWith("tel:")){
                            address = address.substring(4);
                        }

                        String mobile = address;
                        String new_reportTime = fdt.format(new Date());

                        writerReport(result, desc, msgId, mobile, new_reportTime);
                    }
                }
            }
		}
		catch (Exception e)
		{
			// Malformed JSON or XML is only logged, and no report is written.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Prints 13900000000, the same prefix strip that parseMsg applies to the address.
	 */
	public static void main(String [] args){
		String mdn = "tel:13900000000";
		System.out.println(mdn.substring(4));
	}
}
