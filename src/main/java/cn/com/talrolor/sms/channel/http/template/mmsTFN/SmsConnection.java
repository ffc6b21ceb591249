/*
 * Sends templated messages for one channel as form fields and records the submit outcome. sendSms
 * applies the speed setting from the inherited param object and passes the configured sendurl to
 * the inherited sendSms overload. createRequestmap builds the "send" form from the request and the
 * account credentials. processResponse reads the JSON reply and writes one submit record through
 * writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.mmsTFN;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {

		String send_url = param.getString("sendurl");

		Integer speed = param.getInteger("speed");
		// A positive configured speed is passed to controlSpeed; a missing, zero or negative one
		// falls through to getSpeed with the parameters alone.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}

		// 返回值
		return sendSms(send_url, sendRequest, "UTF-8", false, false);

	}
	
	
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		
		log.info("sendRequest:"+sendRequest);
		Map<String, String> param_map = new HashMap<>();
		
		try {
			String srcId    = "";
			String mdn      = sendRequest.getMdn();  
			String content  = sendRequest.getContent(); 
			
			String callMdn    = sendRequest.getCallMdn(); 
			String UserID = param.getString("UserID");
			String Account = param.getString("Account");
			String Password = param.getString("Password");
			// Only one trailing comma is removed: "138,139," becomes "138,139", while "138,139,,"
			// still ends in a comma.
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(",")); 
			}

			String prefix = param.getString("prefix");
			// Only the lengths are compared, not the leading characters. With a four-character
			// prefix, callMdn "106912345" gives Extno "12345", and a shorter or equal callMdn
			// leaves Extno empty.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
			// 内容格式：模板ID|模板内容
			String[] contents = content.split("\\|", 2);	
			// The limit of 2 keeps later bars in the body, so "T01|Hi|x" gives MmsID "T01" and
			// body "Hi|x". With no bar, contents[1] throws, the catch logs it, and the map comes
			// back empty because every put follows this point.
			String channelTemplateId = contents[0];
			// TemplateContent joins the cleaned mobile list and the template body with a tab.
			String TemplateContent = mdn+"\t"+contents[1];
			String sendTime=fast2.format(new Date());

			param_map.put("Action", "send");
			param_map.put("UserID",UserID);
			param_map.put("Account",Account);
			param_map.put("Password", Password);
			param_map.put("TemplateContent",TemplateContent);
			param_map.put("MmsID",channelTemplateId);
			param_map.put("Mobile",mdn);
			param_map.put("Extno",srcId);
    	} catch (Exception e) {
    		log.error("md5 password fail_" + e.getMessage(),e);
    	}
		
		return param_map;
	}  
	
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// The defaults describe a failed submit: result "1", smsId "0" and desc "conn:fail". A
		// null resp is recorded with all three unchanged.
		String result="1";
		String smsId = "0";
		String desc="conn:fail";
		try {
			if (resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				if ("0".equals(res.getString("Code"))){
				result="0";
				smsId=res.getString("TaskId");
				}else{
				desc=res.getString("Message");
				}	
			} 
			// writerSubmit runs on both the normal path and the exception path, so a record is
			// written even when the reply is not valid JSON.
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(),e);	
		}
		return result;
	}
	/**
	 * Shows the split rule used above: "昵称|fjl|55|66" split with limit 2 prints "fjl|55|66".
	 */
	public static void main(String[] args) {
		String content= "昵称|fjl|55|66";
		String[] contents = content.split("\\|", 2);
		System.out.println(contents[1]);
	}
}
