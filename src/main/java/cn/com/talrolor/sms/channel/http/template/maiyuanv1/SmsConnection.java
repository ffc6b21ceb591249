/*
 * Sends one SMS through an XML-over-HTTP gateway. Unlike the signed variant, the request carries
 * userid, account and password as plain fields with no timestamp or sign. sendSms throttles
 * through SpeedControlUtil using the inherited param settings, then delegates to the base class
 * sendSms with UTF-8. processResponse parses the XML reply and always reports the outcome through
 * writerSubmit. This package's report and reply services build the same credential fields.
 */
package cn.com.talrolor.sms.channel.http.template.maiyuanv1;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SmsConnection extends AbstractBaseConnection{

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	/**
	 * Each connection instance keeps its own throttle helper.
	 */
	private  SpeedControlUtil SpeedUtil = new SpeedControlUtil();
	
	@Override
	public String sendSms(SendRequest sendRequest) {
		
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive speed throttles to that value; otherwise getSpeed is called with the same
		// settings.
		if(speed != null && speed > 0){
			SpeedUtil.controlSpeed(speed, param);
		}else{
			SpeedUtil.getSpeed(param);
		}
		return super.sendSms(send_url,sendRequest,"utf-8");
	}

	/**
	 * 建立map封装请求参数
	 * @param sendRequest
	 * @return
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		String srcId = "";
		Map<String,String> param_map = new HashMap<String,String>();
		//主被叫号码以及短信内容
		String mdn = sendRequest.getMdn();
		String content = sendRequest.getContent();
		String callMdn = sendRequest.getCallMdn();
		String prefix = param.getString("prefix");
		if(prefix!=null && !"".equals(prefix)){
			// Prefix 1069 with callMdn 106912 sends extno 12; a callMdn no longer than the prefix
			// sends an empty extno.
			if(callMdn.length() > prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
		}
		// Removes one trailing comma only, so a,b, becomes a,b.
		if(mdn.endsWith(",")) {
			mdn = mdn.substring(0, mdn.lastIndexOf(","));
		}
		String userid = param.getString("userid");
		String password = param.getString("password");
		String account = param.getString("account");
		param_map.put("userid", userid);	
		param_map.put("account", account);
		// The password goes out as configured, with no hashing.
		param_map.put("password", password);
		param_map.put("content", content);		
		param_map.put("mobile", mdn);
		param_map.put("action", "send");
		param_map.put("sendTime", "");
		param_map.put("extno", srcId);
		return param_map;
	}

	/**
	 * 处理响应
	 * @param sendRequest
	 * @param resp
	 * @return 1-notsuccess 0-issuccess
	 */
	@Override
	public String processResponse(SendRequest sendRequest,String resp) {
		// Stays 1 for a null body, the bare text 1, an unparsable body, or a reply without
		// returnstatus.
		String result = "1";//1-fail 0-success
		String smsId="0";
		String desc="connection:fail";
		// The finally block records through writerSubmit on every call, including after an
		// exception, using the values set so far.
		try {
			if(resp !=null && !"1".equals(resp)){
				//应答内容:
				SAXReader reader = new SAXReader();
				//不加载外部实体
				reader.setEntityResolver(new EntityResolver() {
					// Every external entity resolves to empty text, so the parser fetches nothing
					// referenced by the response.
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document document = reader.read(new StringReader(resp)); //读取服务器返回的xml
				Element employees = document.getRootElement();
				if(employees.element("returnstatus") != null){
					Element returnstatus =employees.element("returnstatus");
					// Requires the exact trimmed text Success. A missing taskID throws after
					// result became 0, so 0 is recorded with smsId 0.
					if("Success".equals(returnstatus.getTextTrim())){
						result="0";
						smsId= employees.element("taskID").getTextTrim();
					}else{
			    		 desc=employees.element("message").getTextTrim();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp+"_" + e.getMessage(), e);
		}finally {
			//写提交日志
			writerSubmit(sendRequest, result,desc,smsId, true);
		}
		return result;
	}

}
