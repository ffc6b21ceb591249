/*
 * Polls the gateway's reply URL for inbound messages and records each one as a reply. The "query"
 * form is signed the same way as the report service's. processResponse calls writerReply once per
 * callbox element and rebuilds the called number from the configured prefix and the extension.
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

public class SmsRecvService extends AbstractBaseReceive{
	
	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	
	@Override
	public String recv() {
		// Replies are fetched from the "replyurl" setting.
		String url = param.getString("replyurl");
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
		// Stays "1" on every path; replies are passed on only through writerReply.
		String result = "1";
		try {
			if(resp != null && !"".equals(resp)){
				Document document = parseXml(resp);
				Element employees = document.getRootElement();
                // An errorstatus element returns before any reply is written.
                if(employees.element("errorstatus")!=null){
                	return result;
                }
                if(employees.element("callbox")!=null){
                	List<Element> listmessage = employees.elements("callbox");
            		// As with reports, a callbox that lacks a read child throws and stops the
            		// loop, after the earlier callboxes have been written.
            		for(int k=0;k<listmessage.size();k++){
            			Element statusbox = listmessage.get(k);
            			String mdn = statusbox.element("mobile").getTextTrim();
            			String content =  statusbox.element("content").getTextTrim();
            			String reply_time = statusbox.element("receivetime").getTextTrim();
            			String extno =  statusbox.element("extno").getTextTrim();
            			String prefix = param.getString("prefix");
            			// Reverses the extension stripping done at send time: prefix "1069" and
            			// extno "12" give "106912". A missing prefix leaves just the extension.
            			String callMdn = (prefix == null ? "" : prefix) + extno;
            			
            			writerReply(mdn, content, callMdn, reply_time, true);
            		}
                }
			}else{
				// A null or empty body means there were no replies, and "1" is returned.
				log.info("no replys");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error( resp + "_" + e.getMessage(),e);
		}
		return result;
	}

}
