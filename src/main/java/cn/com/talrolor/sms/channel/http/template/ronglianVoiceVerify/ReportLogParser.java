/*
 * Parses a voice-call status report whose JSON body field carries XML, reading callSid, number,
 * state and duration from the root element. It calls the inherited writerReport with a report time
 * from the local clock. State 0 maps to result 0 and status DELIVRD, and every other state maps to
 * result 1 with the state kept as status. main parses a sample payload on its own and prints the
 * number element.
 */
package cn.com.talrolor.sms.channel.http.template.ronglianVoiceVerify;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportLogParser extends LogParser {
private static Logger logger = LoggerFactory.getLogger(ReportLogParser.class);
/**
 * FastDateFormat is thread-safe, so the shared static instance can be used by concurrent calls.
 */
private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");//设置日期格式; 
	@Override
	public void parseMsg(String msg) {
		String result = "1";
		try {
			logger.info(msg);
			// A null or empty message is logged and otherwise ignored.
			if(msg!=null&&!"".equals(msg)){
				long begin = System.currentTimeMillis();
				JSONObject json = JSONObject.parseObject(msg);
				SAXReader reader = new SAXReader();
				// 禁止加载外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// Without a body field the string is null, StringReader throws, and the catch logs
				// it.
				Document document = reader.read(new StringReader(json.getString("body")));
				Element employees = document.getRootElement();// 获取根节点
				// dom4j's element returns null when a child is absent, so each of the four must be
				// present or getTextTrim throws before any report is written.
				String msgId = employees.element("callSid").getTextTrim();
				String mobile = employees.element("number").getTextTrim();
				String status = employees.element("state").getTextTrim();
				String duration_time = employees.element("duration").getTextTrim();
				logger.info(msgId+","+mobile+","+status+","+duration_time);
				String new_reportTime = fdt.format(new Date());
				// For example, state 0 gives writerReport("0", "DELIVRD", ...), and state 2 gives
				// writerReport("1", "2", ...).
				if ("0".equals(status)) {
					result = "0";
					status = "DELIVRD";
				}
				writerReport(result, status, msgId, mobile, new_reportTime);
				long duration = System.currentTimeMillis() - begin;
				logger.info("msgid :" + msgId + ",mobile:" + mobile + ",status:" + status + ",duration_time:" + duration_time + "(" + duration + "ms)");
			}
		} catch (Exception e) {
			logger.error( msg + "_" + e.getMessage(), e);
		}
	}
	
	public static void main(String[] args) throws DocumentException {
		String msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>    <action>SellingCall</action>    <number>13800000000</number>    <callSid>1307241452320369000100030000002f</callSid>    <state>0</state>    <duration>30</duration></request> ";
		
		msg = " {\"body\":\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?><request><action>SellingCall</action><appId>YOUR_APP_ID</appId><callSid>1904121023298611000105190033b8bb</callSid><number>13900000000</number><state>0</state><starttime>20190412102335</starttime><endtime>20190412102343</endtime><duration>8</duration></request>\"}";
		JSONObject json = JSONObject.parseObject(msg);
		System.out.println(json.getString("body"));
		// parseText skips the entity features that parseMsg sets, so this only checks field
		// extraction.
		Document document = DocumentHelper.parseText(json.getString("body"));
		Element employees = document.getRootElement();//获取根节点
		
		System.out.println(employees.element("number").getTextTrim());;
		
	}
	
	
}
