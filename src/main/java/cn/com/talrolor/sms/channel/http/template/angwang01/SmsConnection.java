/*
 * Submits SMS over HTTP for one channel. sendSms throttles by the configured speed, then passes
 * the send URL, request and UTF-8 charset to the base class's sendSms. createRequestmap builds the
 * form fields from the channel account and password, the message, the recipients and an extension
 * number. processResponse reads the comma-separated reply line and writes the submit record.
 */
package cn.com.talrolor.sms.channel.http.template.angwang01;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		
		Integer speed = param.getInteger("speed");
		if(speed!=null && speed>0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		
		return super.sendSms(send_url, sendRequest,"utf-8");
	}
	
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<String, String>();
		
		try {
			// extno stays empty unless callMdn is longer than the prefix. Example: prefix "1069"
			// and callMdn "10691234" give "1234". Any exception is logged and the map is returned
			// as filled so far.
			String extno= "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			
			String prefix = param.getString("prefix");
			if(prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				extno = callMdn.substring(prefix.length());
			} 
			// Drops one trailing comma from the recipient list.
			if(mdn.endsWith(",")) mdn = mdn.substring(0, mdn.lastIndexOf(","));
			
			
			String account = param.getString("account");
			String pswd = param.getString("pswd");
			param_map.put("account", account); 
			param_map.put("pswd", pswd); 
			param_map.put("msg", content);
			param_map.put("pn", mdn); 
			param_map.put("extno", extno); 

		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		 // A three-field reply gives result from field 1 as is and smsId from field 2; field 0 is
		 // ignored. With any other field count, result and desc both take field 1 and smsId stays
		 // "0". A null reply keeps result "1" and desc "connection:fail".
		 String result = "1";
			String smsId = "0";
			String desc = "connection:fail";
			try {
				//20191219162515,0,537957971
				if (resp != null) {
					String[] respArr = resp.split(",");
					if(respArr != null && respArr.length==3) {
						result=respArr[1];
						smsId=respArr[2];
					}else {
						//对批量未提交成功的
						result=respArr[1];
						desc = respArr[1];
					}
					
					
				} 
				// writerSubmit runs exactly once on either path.
				writerSubmit(sendRequest, result, desc, smsId, true);

			} catch (Exception e) {
				e.printStackTrace();
				writerSubmit(sendRequest, result, desc, smsId, true); // 异常也写一条提交日志
				log.error(resp+"_"+e.getMessage(), e);
			}
			return result;
	}
	
	/**
	 * Prints fields 1 and 2 of a sample reply, the same fields the three-field branch of
	 * processResponse reads.
	 */
	public static void main(String[] args) {
		String resp="20191219162515,0,537957971";
		String[] respArr = resp.split(",");
		if(respArr != null && respArr.length==3) {
			System.out.println(respArr[1]);
			System.out.println(respArr[2]);
		}
	}

}
