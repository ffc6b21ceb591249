/*
 * Turns pushed delivery reports into report records. The JSON wrapper's "body" is parsed as XML,
 * and each statusbox becomes one writerReport call. Status "10" gives result "0" with desc
 * "DELIVRD"; anything else gives "1" with the errorcode as desc. The receive time is normalised to
 * the 14-digit fdt pattern before writing. main is a standalone run that parses a sample with a
 * different record layout and only prints values.
 */
package cn.com.talrolor.sms.channel.http.template.yinglianMms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public void parseMsg(String msg) {
		try {
			logger.info("yinglianMms SmsRPTService msg:" + msg);
			JSONObject reportJson = JSONObject.parseObject(msg);
			// An empty JSON object is skipped without touching the XML.
			if (reportJson != null && reportJson.size() > 0) {
				String body = reportJson.getString("body");
				Document document = parseXml(body);
				Element employees = document.getRootElement();
				List<Element> listmessage = employees.elements("statusbox"); 
					if(listmessage!=null&&listmessage.size()>0)
						for (int k = 0; k < listmessage.size(); k++) {
							Element record=listmessage.get(k);
							// A missing child element throws here and ends the loop in the outer
							// catch; reports already written for earlier statusboxes stay written.
							String mdn = record.element("mobile").getTextTrim();
							String smsId = record.element("taskid").getTextTrim();
							String stat = record.element("status").getTextTrim();
							String errorcode = record.element("errorcode").getTextTrim();
							String reportTime = record.element("receivetime").getTextTrim();
							String result = "1";
							String desc = errorcode;

							if ("10".equals(stat)) {// 成功
								result = "0";
								desc = "DELIVRD";
							}
	
							// 时间转换
							Date d = DateUtils.parseDate(reportTime, new String[] { "yyyyMMddHHmm","yyyy-MM-dd HH:mm:ss"});
	
							// The output always has second precision; a minute-only input gets
							// "00" seconds.
							String new_reportTime = fdt.format(d);
							writerReport(result, desc, smsId, mdn, new_reportTime);
					}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}

	/**
	 * Walks the sample through xml/body/records/record and prints each record's XML and
	 * "dest_id--batch_num". It writes no reports, and the desc it computes is not printed.
	 */
	public static void main(String[] args) throws DocumentException {
		String msg="{\"body\":\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?><xml><head><app_key>YOUR_APP_KEY</app_key><time_stamp>20190823194700</time_stamp><nonce_str>lcyk7ffj4ya1iorwg258oh2d1fwy4f07</nonce_str><sign>eabffae6f5912e30e1ec1755029392c5</sign></head><body><records><record><mission_num>190823194613200012</mission_num><dest_id>13800000000</dest_id><send_status>FAIL</send_status><receive_status>FAIL</receive_status><receive_real_status>YF:21</receive_real_status><batch_num>a554d77d2b49497ab004e65ebff322f1</batch_num><stat_time>2019-08-23 19:47:00</stat_time></record></records></body></xml>\"}";
		JSONObject reportJson = JSONObject.parseObject(msg);
		if (reportJson != null && reportJson.size() > 0)
			{String body = reportJson.getString("body");
			Document document = parseXml(body);
			Element employees = document.getRootElement();
			Element xmlbody=employees.element("body");
			Element records=xmlbody.element("records");
			List<Element> listmessage =records.elements("record"); 
				for (int k = 0; k < listmessage.size(); k++) {
					Element record=listmessage.get(k);
					System.out.println(record.asXML());
					String mdn = record.element("dest_id").getTextTrim();
					String smsId = record.element("batch_num").getTextTrim();
					String stat = record.element("receive_status").getTextTrim();
					String receive_real_status = record.element("receive_real_status").getTextTrim();
					record.element("stat_time").getTextTrim();
					System.out.println(mdn+"--"+smsId);
					String desc = receive_real_status;

				if (!"DELIVRD".equals(receive_real_status)) {
					desc = "DELIVRD";
				}
				else if ("0".equals(receive_real_status)) {
					desc = "DELIVRD";
				}
				else {desc=stat;}
}
		}
	}
}
