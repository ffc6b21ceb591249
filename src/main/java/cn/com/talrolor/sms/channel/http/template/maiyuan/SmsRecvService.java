/*
 * Polls the gateway for inbound replies. recv posts to the configured replyurl through the base
 * class. createRequestmap sends a query signed like the send request. processResponse records each
 * callbox element through writerReply, rebuilding the called number from the configured prefix
 * plus the box's extno. That rebuild reverses the prefix stripping done when sending.
 */
package cn.com.talrolor.sms.channel.http.template.maiyuan;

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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SmsRecvService extends AbstractBaseReceive {

	private static Logger log = LoggerFactory.getLogger(SmsRecvService.class);
	
	@Override
	public String recv() {
		String url = param.getString("replyurl");
		return super.recv(url);
	}
	@Override
	public Map<String, String> createRequestmap() {
		Map<String,String> param_map = new HashMap<String,String>();
		try {
			//用户帐号以及MD5加密
			String userid = param.getString("userid");
			String password = param.getString("password");
			param_map.put("userid", userid);	
			// Shares the send connection's formatter so the signed timestamp uses the same format.
			String timestamp = SmsConnection.fast.format(new Date());
			param_map.put("timestamp", timestamp);
			String sign = MD5Util.getMD5(userid+password+timestamp);
			param_map.put("sign", sign);
			param_map.put("action", "query");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param_map;
	}
	@Override
	public String processResponse(String resp) {
		// Never reassigned, so this method returns 1 on every path; replies are only recorded, not
		// reflected in the return value.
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
				// An errorstatus root child means no replies are recorded.
				if(employees.element("errorstatus") != null){
				} else if(employees.element("callbox") != null){
					List<Element> listmessage = employees.elements("callbox");
					for(int k =0;k< listmessage.size();k++){
						Element statusbox = listmessage.get(k);
						String mdn = statusbox.element("mobile").getTextTrim();
						String content = statusbox.element("content").getTextTrim();
						String reply_time =statusbox.element("receivetime").getTextTrim();
						// A callbox without extno, or without any field read here, throws and
						// stops the remaining boxes.
						String extno = statusbox.element("extno").getTextTrim();
						String prefix = param.getString("prefix");
						// Prefix 1069 with extno 12 gives 106912; an unset prefix gives just 12.
						String callMdn = (prefix == null ? "" : prefix) + extno;
						writerReply(mdn, content, callMdn, reply_time,true);
					}
				}
			}else{
				log.info("no replys");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp+"_" + e.getMessage(), e);
		}
		return result;
	}

}
