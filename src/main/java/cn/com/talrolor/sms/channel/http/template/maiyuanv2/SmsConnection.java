/*
 * Sends SMS through an HTTP gateway that takes form fields and answers in XML. sendSms throttles
 * by the configured speed, then calls the inherited send with the configured URL and UTF-8.
 * createRequestmap builds the signed form, and processResponse reads the XML answer and records
 * the submit result through writerSubmit. The report and reply services in this package sign their
 * queries the same way and use the shared formatter below.
 */
package cn.com.talrolor.sms.channel.http.template.maiyuanv2;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * Public and static so this package's receive services stamp their queries in the same
	 * fourteen-digit year-to-second form; FastDateFormat is thread-safe, so one instance can be
	 * shared.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	@Override
	public String sendSms(SendRequest sendRequest){
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive configured speed goes to controlSpeed; a missing, zero or negative value
		// falls through to getSpeed.
		if(speed != null && speed.intValue() > 0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
		return super.sendSms(send_url, sendRequest,"utf-8");
	}
	
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest){
		Map<String, String> param_map = new HashMap<String,String>();
		try {
			String srcId ="";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			
			String callMdn  = sendRequest.getCallMdn();
			String prefix = param.getString("prefix");
			// srcId is the caller number with the configured prefix removed, e.g. prefix "1069"
			// and callMdn "106912" give extno "12". With no prefix, or a caller number no longer
			// than the prefix, extno is sent empty.
			if(prefix != null && !"".equals(prefix) && callMdn.length()>prefix.length()){
				srcId = callMdn.substring(prefix.length()); 
			}
			// Only one trailing comma is removed, so "a,b," becomes "a,b".
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String userid = param.getString("userid");
			String password = param.getString("password");
			String username = param.getString("username");
			param_map.put("userid", userid);
			String timestamp = fast.format(new Date());
			param_map.put("timestamp", timestamp);
			// The sign is the MD5 of username, password and timestamp joined without separators;
			// the timestamp put in the form is the same one that is hashed.
			String sign = MD5Util.getMD5(username + password + timestamp);
			param_map.put("sign", sign);
			param_map.put("content", content);
			param_map.put("mobile", mdn);
			param_map.put("action", "send");
			param_map.put("sendTime", "");
			param_map.put("extno", srcId);
		} catch (Exception e) {
			
			// On a failure the map is returned holding only the entries put before the exception.
			log.error("md5 password fail_" + e.getMessage(),e);
		}
		return param_map;
	}

	private static Document parseXml(String text) throws Exception {
		SAXReader reader = new SAXReader();
		// These three features stop the parser from loading external entities or an external DTD
		// named in the answer text.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(text));
	}

	@Override
	public String processResponse(SendRequest sendRequest,String resp){
		// These failure defaults are what gets written when the body is null or "1", has no
		// returnstatus, or cannot be parsed.
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		try {
			if (resp != null && !"1".equals(resp)){
				Document document = parseXml(resp);
				Element employees = document.getRootElement();
                if(employees.element("returnstatus")!=null){
                	Element returnstatus = employees.element("returnstatus");
                	// Only the exact text "Success" counts; otherwise message becomes the
                	// description and result stays "1".
                	if("Success".equals(returnstatus.getTextTrim())){
                		result = "0";
                		smsId = employees.element("taskID").getTextTrim();
                	}else{
                		desc = employees.element("message").getTextTrim();
                	}
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
			log.error( resp + "_" + e.getMessage(),e);
		} finally{
			// Being in finally, the outcome is written whether parsing succeeds or throws.
			writerSubmit(sendRequest, result, desc, smsId, true);
		}
		return result;
	}

}
