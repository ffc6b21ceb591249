/*
 * Polls the gateway's report URL for delivery reports and turns each one into a report record.
 * createRequestmap builds a signed "query" form with the same MD5 scheme and timestamp format as
 * the send connection. processResponse parses the XML answer and calls writerReport once per
 * statusbox element, in document order.
 */
package cn.com.talrolor.sms.channel.http.template.maiyuanv2;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsRPTService extends AbstractBaseReceive{
	
	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);
	
	@Override
	public String recv() {
		// Reports come from the "reporturl" setting; the query form is the same as the reply
		// service's, so only the URL decides what comes back.
		String url = param.getString("reporturl");
		return super.recv(url);
	}

	@Override
	public Map<String, String> createRequestmap() {
		Map<String, String> param_map = new HashMap<String,String>();
		try {
			String userid = param.getString("userid");
			String password = param.getString("password");
			String username = param.getString("username");
			param_map.put("userid", userid);
			String timestamp = SmsConnection.fast.format(new Date());
			param_map.put("timestamp", timestamp);
			String sign = MD5Util.getMD5(username + password + timestamp);
			param_map.put("sign", sign);
			param_map.put("action", "query");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	private static Document parseXml(String text) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(text));
	}

	@Override
	public String processResponse(String resp){
		// The returned value is the outcome of the last statusbox processed, or "1" when there is
		// none, when an errorstatus element is present, or when parsing fails.
		String result = "1";
		try {
			if(resp != null && !"".equals(resp)){
				Document document = parseXml(resp);
				Element employees = document.getRootElement();
                // An errorstatus element ends processing before any report is written.
                if(employees.element("errorstatus")!=null){
                	return result;
                }
                if(employees.element("statusbox")!=null){
                	List<Element> listmessage = employees.elements("statusbox");
        			// A statusbox that lacks any of the children read below throws, which ends the
        			// loop: boxes before it are already written, later ones are not.
        			for(int k=0;k<listmessage.size();k++){
        				Element statusbox = listmessage.get(k);
        				String mdn = statusbox.element("mobile").getTextTrim();
        				String smsId = statusbox.element("taskid").getTextTrim();
        				String stat = statusbox.element("status").getTextTrim();
        				String message = statusbox.element("errorcode").getTextTrim();
        				String reportTime  = statusbox.element("receivetime").getTextTrim();
        				String extno =  statusbox.element("extno").getTextTrim();
        				String desc = stat;
          	    		// Status "10" is mapped to DELIVRD and "20" takes the errorcode text; any
          	    		// other code is kept as is. Only DELIVRD gives result "0", e.g. status
          	    		// "20" with errorcode "E1" writes desc "E1" and result "1".
          	    		if("10".equals(stat)){
          	    			desc = "DELIVRD";
          	    		}else if("20".equals(stat)){
          	    			desc = message;
          	    		}
        				result = "DELIVRD".equals(desc) ? "0" : "1";
        				writerReport(result, desc, smsId, mdn, reportTime);
        			}
                }
			}else{
				log.info("no reports");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error( resp + "_" + e.getMessage(),e);
		}
		return result;
	}

}
