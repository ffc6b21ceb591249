/*
 * Sends SMS through form parameters and records the provider's plain-text answer. sendSms first
 * applies rate control from the "speed" parameter, then delegates to the inherited sendSms with
 * the configured URL. createRequestmap builds the account, number, message and optional extension
 * fields. processResponse turns the reply into a result code, message id and description, and
 * always records them through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.buyun;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url =  param.getString("sendurl");
		Integer speed = param.getInteger("speed");
	    // A positive speed throttles to that rate; a missing or non-positive speed goes through
	    // getSpeed instead.
	    if (speed!=null && speed > 0) {
	         speedUtil.controlSpeed(speed, param);
	    }else{
	    	speedUtil.getSpeed(param);
	    }
		return super.sendSms(send_url, sendRequest);
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String,String>();
		try{
			String srcId="";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			// Drops one trailing comma from a comma-separated number list, so "a,b," becomes
			// "a,b".
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if(prefix!=null && !"".equals(prefix)){
				// The extension is the caller number minus the prefix; for example, prefix "1069"
				// with callMdn "106912" gives extno "12". If callMdn is not longer than the
				// prefix, no extno is sent.
				if(callMdn.length()>prefix.length()){
					srcId = callMdn.substring(prefix.length());
				}
			}
			String username = param.getString("account");
			String password = param.getString("pswd");
			
			param_map.put("account", username);
			param_map.put("pswd", password);
			param_map.put("mobile", mdn);
			param_map.put("msg", content);
			param_map.put("needstatus", "true");
			if(srcId!=null && !"".equals(srcId)){
				param_map.put("extno",  srcId);
			}
		    
		}catch(Exception e){
			log.error("md5 password fail_"+ e.getMessage(),e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// first line ending in ",0" means success, the second line then holds the message id
		String result = "1";
		// Defaults are kept for a null, single-line or unrecognised reply.
		String smsId = "0";
		String desc = "conn:fail";
		try{
		if(resp!=null){
			String[] ss = resp.split("\n");
			// For example, "x,0\nMSG1" gives result "0" with id "MSG1", while "x,103" gives
			// description "BY:103" and result "1".
			if(ss!=null && ss.length>1&&ss[0].endsWith(",0")){
				result="0";
			    smsId = ss[1];
			}else if(ss!=null && ss.length>=1 && ss[0].contains(",")){
				desc = "BY:"+ss[0].split(",")[1];
			}
		}
		
		 
		}catch(Exception e){
			e.printStackTrace();
			  log.error(smsId + "_" + e.getMessage(),e);
		}finally{
			
			// Runs in finally, so a submit record is written even when parsing throws.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
}
