/*
 * Submits SMS over HTTP using settings from the inherited param object. sendSms applies rate
 * control and passes the configured "sendurl" to the inherited sendSms. createRequestmap builds
 * the signed form fields. processResponse maps the endpoint's plain-text reply to a result code
 * and records it with writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.miaoxintong;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public SmsConnection() {
	}

	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		// A positive "speed" goes to controlSpeed; a missing, zero or negative one goes to
		// getSpeed.
		if(speed != null && speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		return super.sendSms(send_url, sendRequest);
	}
	
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<String,String>();
		try{
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			// Only one trailing comma is dropped, e.g. "13800000001,13800000002," loses just its
			// last comma.
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			
			String prefix = param.getString("prefix");
			// The extension is callMdn with its first prefix.length() characters removed, e.g.
			// prefix "1069" and callMdn "106988" give "88". An equal or shorter callMdn gives no
			// extension.
			if(prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			
			String uid = param.getString("uid");
			String pw = param.getString("pw");
			// One timestamp is both sent as "tm" and appended to the password before hashing, so
			// the two always agree.
			String timestamp = fast.format(new Date());
			
			param_map.put("uid", uid);
			param_map.put("pw", cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5(pw + timestamp));
			param_map.put("mb", mdn);
			param_map.put("ms", content);
			param_map.put("tm", timestamp);
			if(srcId != null && !"".equals(srcId)){
				param_map.put("ex", srcId);
			}
		}catch(Exception e){
			// An exception before the puts, such as from a null mdn, returns an empty map.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// These defaults stand for a null reply: failure, smsId "0" and desc "conn:fail".
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try{
			if(resp != null){
				// either "0,<smsId>" or a numeric code, positive meaning accepted
				if(resp.startsWith("0,")){
					// Limit 2 keeps later commas inside the id, so "0,12,34" gives smsId "12,34".
					String[] data = resp.split(",",2);
					result = "0";
					smsId = data[1];
				}else{
					// Otherwise the whole body must be a number. "98765" counts as accepted with
					// that id, while "0" or "-3" is a failure whose desc is the body. A
					// non-numeric body throws and keeps the defaults.
					Long code = Long.valueOf(resp);
					if(code > 0){
						result = "0";
						smsId = resp;
					}else{
						desc = resp;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}finally{
			// Placed in finally so each call records one submit, even after an exception.
			writerSubmit(sendRequest, result,desc, smsId, false);
		}
		return result;
	}
	
}
