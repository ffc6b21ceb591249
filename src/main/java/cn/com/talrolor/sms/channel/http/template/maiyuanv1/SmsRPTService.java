/*
 * Polls delivery reports from the configured reporturl using plain userid, account and password
 * fields with action query. processResponse parses every statusbox element, maps its status and
 * writes each one through writerReport. The return value reflects only the last box handled, or 1
 * when none was handled.
 */
package cn.com.talrolor.sms.channel.http.template.maiyuanv1;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SmsRPTService extends AbstractBaseReceive {
	private static Logger log = LoggerFactory.getLogger(SmsRPTService.class);

	@Override
	public String recv() {
		String url = param.getString("reporturl");
		return super.recv(url);
	}

	@Override
	public Map<String, String> createRequestmap() {
		Map<String,String> param_map = new HashMap<String,String>();
		// Any exception is printed, and the partly filled map is still returned.
		try {
			//用户帐号以及密码
			String userid = param.getString("userid");
			String password = param.getString("password");
			String account = param.getString("account");
			param_map.put("userid", userid);	
			param_map.put("account", account);
			param_map.put("password", password);
			param_map.put("action", "query");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}

	@Override
	public String processResponse(String resp) {
		// Ends as the last box's result, so one failed report after a delivered one yields 1.
		String result = "1";
		try {
			if(resp!= null && !"".equals(resp)){
				SAXReader reader = new SAXReader();
				//不加载外部实体
				reader.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document document = reader.read(new StringReader(resp)); //读取服务器返回的xml
				Element employees = document.getRootElement();
				// An errorstatus child means no reports are written and 1 is returned.
				if(employees.element("errorstatus") != null){
				} else if(employees.element("statusbox") != null){
					List<Element> listmessage = employees.elements("statusbox");
					for(int k =0;k< listmessage.size();k++){
						Element statusbox = listmessage.get(k);
						// If any of these child elements is missing, the exception ends the loop;
						// earlier boxes are already written.
						String mdn = statusbox.element("mobile").getTextTrim();
						String smsId = statusbox.element("taskid").getTextTrim();
						String stat = statusbox.element("status").getTextTrim();
						String message = statusbox.element("errorcode").getTextTrim();
						String reportTime = statusbox.element("receivetime").getTextTrim();
						String desc = stat;
						// Status 10 becomes DELIVRD, status 20 becomes the errorcode text, and
						// other codes pass through unchanged; only DELIVRD gives result 0.
						if("10".equals(stat)){
							desc="DELIVRD";   
						}else if("20".equals(stat)){
							desc=message;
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
			log.error(resp+"_" + e.getMessage(), e);
		}
		return result;
	}

}
