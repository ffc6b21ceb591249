/*
 * Sends one SMS request as a template message through the cloud SDK client. The text, with its
 * sign removed, is looked up in SpInfoHandler's template map. A match is sent under a fresh
 * 32-character message group, and a miss is written as a failure. The client is logged in lazily
 * on the send path and kept in instance fields between calls.
 */
package cn.com.talrolor.sms.channel.http.template.massdk;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.mascloud.sdkclient.Client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * Replaced with SpInfoHandler's current map on every send, so a reloaded template file takes
	 * effect on the next message.
	 */
	private static Map<String, String> template = new HashMap<String, String>(); 
	private SpeedControlUtil  speedUtil = new SpeedControlUtil ();
	/**
	 * This channel's own, separate from the receivers' clients. It is
	 * created and logged in on the first send, then reused once login has succeeded; a failed
	 * login is tried again on the next send.
	 */
	private Client client = null ;
	private boolean loggedIn = false ;

	@Override
	public String sendSms(SendRequest sendRequest) {
	    String srcId = "";
	    
	    String send_url = param.getString("sendurl");
	    Integer speed = param.getInteger("speed");
		if( speed != null && speed > 0 ){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
	    
	    String ecName = param.getString("ecName");
	    String secretKey = param.getString("secretKey");
	    String apId = param.getString("apId");
	    String sign = param.getString("sign");
	    log.info("send_url:" + send_url + ",ecName:" + ecName
	                   + ",apId:" + apId + ",sign:" + sign + ",client:" + client);
		if( client == null || !loggedIn ){
			client = Client.getInstance();
			// The send below goes ahead whatever login returns; only loggedIn records the outcome.
			boolean isLoggedin = client.login(send_url, apId, secretKey ,ecName);
			loggedIn = isLoggedin;
			log.info("isLogin:" + isLoggedin);
		}
		String mdn = sendRequest.getMdn();
	    // Only one trailing comma is stripped, e.g. "13800000000,13900000000," becomes two numbers
	    // after the split.
	    if (mdn.endsWith(",")) {
	        mdn = mdn.substring(0, mdn.lastIndexOf(","));
	    }
	    String[] phones = mdn.split(",");
	    
		String content = sendRequest.getContent();
		content = ReplaceSignUtil.getRemoveSignContent(content);
		template = SpInfoHandler.getSpInfoMap();
	    // Null when the cleaned text matches no line of the template file, which sends the request
	    // down the failure branch.
	    String templateId = template.get(content);
	    
		String callMdn = sendRequest.getCallMdn();
		String prefix = param.getString("prefix");
	    // The prefix is cut off the caller number to give the extension, e.g. prefix "106" and
	    // callMdn "10688" give srcId "88"; if the number is no longer than the prefix, srcId stays
	    // empty.
	    if ((prefix != null) && (!"".equals(prefix)) && (callMdn.length() > prefix.length())) {
	        srcId = callMdn.substring(prefix.length());
	    }
	    
	    String uuid = UUID.randomUUID().toString();
		uuid = uuid.replace("-", "");
		if ((templateId != null) && (!"".equals(templateId))){
			log.info("phones:" + mdn + ",templateId:" + templateId + ",srcId:" + srcId + ",sign:" + sign + ",uuid:" + uuid);
			Integer success = client.sendTSMS(phones, templateId, new String[]{""}, srcId, 1, sign, uuid);
			reponseSdk(sendRequest, uuid,success);			
			return "";
		}else{
			String result = "1";
			String desc = "NOTEMPLATEID";
			log.info("send_url:" + send_url + ",content" + content + ",templateId:" + templateId);
			// Uses the default failing channel's writer to record result "1" with desc
			// "NOTEMPLATEID", and "1" is returned to the caller.
			cn.com.talrolor.sms.channel.http.template.defaultfail.SmsConnection.writerFailRecord(sendRequest, result, desc);
			return result;
		}
	}
	/**
	 * A return code of 1 gives result "0", desc "DELIVRD" and the message group as smsId, which
	 * status reports carry back; any other code becomes desc with result "1". The finally block
	 * writes the record in every case, including a null code, whose unboxing throws and leaves
	 * "connection:fail".
	 */
	public String reponseSdk(SendRequest sendRequest,String msgGroup, Integer success){
		String result = "1";
		String smsId="0";
		String desc="connection:fail";
		try {
			if( msgGroup != null ){
				if( success == 1 ){
					result = "0";
					desc = "DELIVRD";
					smsId = msgGroup;
				}else{
					desc = success.toString();
				}
			}				
		} catch (Exception e) {
			e.printStackTrace();
			log.error(success+"_" + e.getMessage(), e);
		}finally{
			writerSubmit(sendRequest, result, desc, smsId, true);
		}
		return result;
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}

}
