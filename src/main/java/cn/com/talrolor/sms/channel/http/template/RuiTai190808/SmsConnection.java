/*
 * Sends SMS batches over HTTP for one channel and records each outcome. sendSms applies the
 * configured speed setting through a per-instance SpeedControlUtil, then passes the sendurl and
 * the request to the inherited three-argument sender with GBK encoding. createRequestmap builds
 * the form fields: userId, a reqTime stamp, a sign taken from reqTime plus password, and one
 * mobile_msg string that pairs every number with the same content. processResponse reads the XML
 * reply, treats code 0 as success with sendId as the message id, and passes the result to
 * writerSubmit on both the normal and the exception path.
 */
package cn.com.talrolor.sms.channel.http.template.RuiTai190808;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	/**
	 * FastDateFormat is thread-safe, so one static instance serves every connection; the pattern
	 * gives stamps such as 20240101120000.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive speed goes to controlSpeed; a null, zero or negative value falls back to
		// getSpeed with the same param object.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		return super.sendSms(send_url, sendRequest, "GBK");
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String prefix = param.getString("prefix");
			// The sender id is the caller number minus the prefix, e.g. prefix "106" and callMdn
			// "10612345" give "12345"; a null callMdn throws here and the catch returns whatever
			// map has been filled so far.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			// Only one trailing comma is removed, so "138,139," becomes "138,139" before
			// splitting.
			if (mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			StringBuilder mobile_msg = new StringBuilder();
			String[] mdns = mdn.split(",");
			if (mdns != null && mdns.length > 0) {
				for (int j = 0; j < mdns.length; j++) {
					String sinmdn = mdns[j];
					// Each number becomes "number,content|", so "138,139" with content "hi" yields
					// "138,hi|139,hi|"; content is inserted as is.
					mobile_msg.append(sinmdn).append(",").append(content).append("|");
				}
			}
			String userid = param.getString("userid");
			String password = param.getString("password");

			param_map.put("userId", userid);
			String reqTime = fast.format(new Date());
			param_map.put("reqTime", reqTime);
			
			// The sign is the lowercased getMD5 value of reqTime concatenated with the password,
			// so it changes with every request second.
			String sign = cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5(reqTime + password).toLowerCase();

			param_map.put("sign", sign);
			
			param_map.put("mobile_msg", mobile_msg.toString());

		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(),e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest,String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		/*
		<?xml version="1.0" encoding="UTF-8"?> 
		<response>
		  <code>0</code> 
		<desc>成功</desc>  
		<sendId>23345</sendId> 
		</response>
		 */
		long begin = System.currentTimeMillis();
		try {
			// A null reply or one equal to "1" skips parsing and leaves the failure defaults of
			// result "1" and desc "connection:fail".
			if (resp != null && !"1".equals(resp)) {
				Document document = DocumentHelper.parseText(resp);
				Element employees = document.getRootElement();
				if(employees.element("code")!=null){
					Element code = employees.element("code");	
					if ("0".equals(code.getTextTrim())) {
						result = "0";
						// result is set before sendId is read, so a reply with code 0 but no
						// sendId reaches the catch and is recorded as "0" with smsId "0".
						smsId = employees.element("sendId").getTextTrim();
					}else{
						// On a non-zero code the code text itself, not the desc element, becomes
						// the description.
						desc = employees.element("code").getTextTrim();
					}
				}
			}
			// The timing covers only parsing, since begin is taken inside this method.
			long duration = System.currentTimeMillis() - begin;
			log.info("processResponse: ("+duration+"ms)");
			writerSubmit(sendRequest,result, desc, smsId,true);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(resp + "_" + e.getMessage(),e);
			writerSubmit(sendRequest,result, desc, smsId,true);
		} 
		return result;
	}
	
	/**
	 * Standalone check that parses a sample reply and prints the root and its code element.
	 */
	public static void main(String[] args) {

		String resp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <response><code>0</code><desc>成功</desc>  <sendId>23345</sendId> </response>";
		 //进行xml文档解析
	       
		try {
			Document document= DocumentHelper.parseText(resp);
		       Element employees=document.getRootElement();
		        System.out.println(employees.asXML());
		        System.out.println(employees.element("code").asXML());
		} catch (DocumentException e) {
			e.printStackTrace();
		}


	}
}
