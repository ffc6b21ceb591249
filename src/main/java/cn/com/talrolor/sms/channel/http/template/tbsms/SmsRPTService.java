/*
 * Turns a delivery report callback into report records. parseMsg takes a JSON message whose body
 * field holds XML and walks each report element under the root. Status "0" becomes result "0" with
 * desc DELIVRD, and anything else becomes result "1" with the errcode as desc. Each entry goes to
 * the inherited writerReport with its receive time normalised to yyyyMMddHHmmss. The main method
 * parses a sample in a different XML layout and only prints what it finds.
 */
package cn.com.talrolor.sms.channel.http.template.tbsms;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends LogParser {
	private static Logger logger = LoggerFactory
			.getLogger(SmsRPTService.class);
	/**
	 * This is the output format for every report time handed to writerReport.
	 */
	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyyMMddHHmmss");

	@Override
	public void parseMsg(String msg) {
		try {
			logger.info(msg);
			JSONObject reportJson = JSONObject.parseObject(msg);
			// A null or empty JSON object is skipped and nothing is written.
			if (reportJson != null && reportJson.size() > 0) {
				String body = reportJson.getString("body");
				SAXReader reader = new SAXReader();
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document document = reader.read(new StringReader(body));
				Element employees = document.getRootElement();

				List<Element> listmessage = employees.elements("report");
				// One try wraps the whole loop, so a missing child element or an unparsable time
				// stops the remaining reports of the message. Reports already written stay
				// written.
				for (int k = 0; k < listmessage.size(); k++) {
					String result = "1";
					Element record = listmessage.get(k);
					String mdn = record.element("mobile").getTextTrim();
					String smsId = record.element("taskid").getTextTrim();
					String stat = record.element("status").getTextTrim();
					String desc = record.element("errcode").getTextTrim();
					String reportTime = record.element("receivetime").getTextTrim();

						if ("0".equals(stat)) {
							result = "0";
							desc = "DELIVRD";
						}
						// This defaults to now when receivetime is blank. Otherwise the time is
						// parsed as yyyyMMddHHmm or as yyyy-MM-dd HH:mm:ss and reformatted, so a
						// twelve-digit time gains "00" seconds.
						String new_reportTime = fdt.format(new Date());
						if (StringUtils.isNotBlank(reportTime)) {
							Date d = DateUtils.parseDate(reportTime, new String[] {"yyyyMMddHHmm", "yyyy-MM-dd HH:mm:ss"});
							new_reportTime = fdt.format(d);
						}
						writerReport(result, desc, smsId, mdn, new_reportTime);
				}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the sample along the xml/body/records/record path with DocumentHelper and prints each
	 * record with its dest_id and batch_num.
	 */
	public static void main(String[] args)throws DocumentException {
		String msg = "{\"body\":\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?><xml><head><app_key>YOUR_APP_KEY</app_key><time_stamp>20190823194700</time_stamp><nonce_str>lcyk7ffj4ya1iorwg258oh2d1fwy4f07</nonce_str><sign>eabffae6f5912e30e1ec1755029392c5</sign></head><body><records><record><mission_num>190823194613200012</mission_num><dest_id>13900000000</dest_id><send_status>FAIL</send_status><receive_status>FAIL</receive_status><receive_real_status>YF:21</receive_real_status><batch_num>a554d77d2b49497ab004e65ebff322f1</batch_num><stat_time>2019-08-23 19:47:00</stat_time></record></records></body></xml>\"}";
		JSONObject reportJson = JSONObject.parseObject(msg);
		if(reportJson!= null && reportJson.size()>0) {
			String body = reportJson.getString("body");
			Document document = DocumentHelper.parseText(body);
			Element employees = document.getRootElement();
			Element xmlbody = employees.element("body");
			Element records = xmlbody.element("records");

			List<Element> listmessage = records.elements("record");
				for(int k=0;k<listmessage.size();k++){
					Element record = listmessage.get(k);
					System.out.println(record.asXML());
					String mdn = record.element("dest_id").getTextTrim();
					String smsId = record.element("batch_num").getTextTrim();
					String stat = record.element("receive_status").getTextTrim();
					String receive_real_status = record.element("receive_real_status").getTextTrim();
					record.element("stat_time").getTextTrim();
					System.out.println(mdn+"--"+smsId);
						String desc = receive_real_status;
						if(!"DELIVRD".equals(receive_real_status)) {
							desc = "DELIVRD";
						}else if("0".equals(receive_real_status)) {
							desc = "DELIVRD";
						}else {
							desc = stat;
						}
				}
		}
	}

}
