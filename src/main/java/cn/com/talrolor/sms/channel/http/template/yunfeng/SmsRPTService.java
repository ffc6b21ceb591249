/*
 * Reads delivery reports pushed as JSON whose "body" field holds an XML document. It walks root →
 * body → records → record and calls writerReport once per record. Each call carries the batch
 * number as message id, dest_id as the phone and the report time reformatted to yyyyMMddHHmmss.
 * The outcome depends only on receive_real_status. An exception on any record stops the rest of
 * the batch and is logged with the raw message. main parses an embedded sample the same way,
 * prints it and writes no reports.
 */
package cn.com.talrolor.sms.channel.http.template.yunfeng;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService  extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsRPTService.class);
	private static FastDateFormat fdt=FastDateFormat.getInstance("yyyyMMddHHmmss");
	@Override
	public void parseMsg(String msg) {
		String result="1";
		try {
			logger.info(msg);
			JSONObject reportJson=JSONObject.parseObject(msg);
			// Empty JSON is ignored. JSON without a body makes StringReader throw, which lands in
			// the catch.
			if(reportJson!=null&&reportJson.size()>0) {
				String body=reportJson.getString("body");
				SAXReader reader = new SAXReader();
				// With this feature set, any document carrying a DOCTYPE declaration fails to
				// parse, and the whole message is logged and dropped.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(body));
				Element employees = document.getRootElement();
				Element xmlbody = employees.element("body");
				Element records=xmlbody.element("records");
				// A missing body or records element throws a NullPointerException and is logged.
				List<Element> listmessage = records.elements("record");
				for (int k = 0; k < listmessage.size(); k++) {
					Element record=listmessage.get(k);
					// Each of these five child elements must exist. If one is missing, the loop
					// stops there, and reports already written for earlier records remain.
					String mdn=record.element("dest_id").getTextTrim();
					String smsId=record.element("batch_num").getTextTrim();
					String receive_status=record.element("receive_status").getTextTrim();//这个是状态
					String receive_real_status=record.element("receive_real_status").getTextTrim();//这个是错误码
					String reportTime=record.element("stat_time").getTextTrim();
					String desc=receive_real_status;
					// Both "DELIVRD" and "0" are normalised to DELIVRD; any other code such as
					// "E1" is kept as the description.
					if("DELIVRD".equals(receive_real_status)) {
						desc="DELIVRD";
					}else if("0".equals(receive_real_status)){
						desc="DELIVRD";
					}
					// parseDate tries the patterns in order and throws if neither matches, which
					// ends the loop. Minute-precision input gets seconds 00 in the reformatted
					// time.
					String [] parsePatterns = new String[2];
					parsePatterns[0] = "yyyyMMddHHmm";
					parsePatterns[1] = "yyyy-MM-dd HH:mm:ss";
					Date d=DateUtils.parseDate(reportTime,parsePatterns);
					String new_reportTime = fdt.format(d);
					// Only a DELIVRD description yields result "0"; everything else is "1".
					result="DELIVRD".equals(desc)?"0":"1";
					writerReport(result,desc,smsId,mdn,new_reportTime);
				}
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
	
	/**
	 * Parses the sample with DocumentHelper.parseText and prints each record's XML and its phone
	 * and batch number.
	 */
	public static void main(String[] args) throws DocumentException {
		String msg="{\"body\":\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?><xml><head><app_key>YOUR_APP_KEY</app_key><time_stamp>20190823194700</time_stamp><nonce_str>lcyk7ffj4ya1iorwg258oh2d1fwy4f07</nonce_str><sign>eabffae6f5912e30e1ec1755029392c5</sign></head><body><records><record><mission_num>190823194613200012</mission_num><dest_id>13800000000</dest_id><send_status>FAIL</send_status><receive_status>FAIL</receive_status><receive_real_status>YF:21</receive_real_status><batch_num>a554d77d2b49497ab004e65ebff322f1</batch_num><stat_time>2019-08-23 19:47:00</stat_time></record></records></body></xml>\"}";
		
		JSONObject reportJson=JSONObject.parseObject(msg);
		if(reportJson!=null&&reportJson.size()>0) {
			String body=reportJson.getString("body");
			Document document = DocumentHelper.parseText(body);
			Element employees = document.getRootElement();
			
	        Element xmlbody = employees.element("body");
	        
	        Element records=xmlbody.element("records");
	    	List<Element> listmessage = records.elements("record");
	    	for (int k = 0; k < listmessage.size(); k++) {
	    		Element record=listmessage.get(k);
	    		System.out.println(record.asXML());
	    		String mdn=record.element("dest_id").getTextTrim();
	    		String smsId=record.element("batch_num").getTextTrim();
	    		String stat=record.element("receive_status").getTextTrim();
	    		String receive_real_status=record.element("receive_real_status").getTextTrim();//这个是错误码
	    		String reportTime=record.element("stat_time").getTextTrim();
	    		System.out.println(mdn+"--"+smsId);
	    		String desc=receive_real_status;
				if(!"DELIVRD".equals(receive_real_status)) {
					desc="DELIVRD";
				}else if("0".equals(receive_real_status)){
					desc="DELIVRD";
				}else {
					desc=stat;
				}
			}
		}
	}
}
