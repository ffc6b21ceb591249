/*
 * Submits SMS to the configured base address plus "/api/sendvms". Each request is signed with the
 * uppercase MD5 of apikey, millisecond timestamp and uid. sendSms applies rate control before the
 * inherited send, and createRequestmap builds the fields from the request and param.
 * processResponse treats a JSON status of "SEC" as accepted and records each outcome with
 * writerSubmit. The message text is round-tripped through GBK by toGBK before sending.
 */
package cn.com.talrolor.sms.channel.http.template.migu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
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
	SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public SmsConnection() {
	}

	@Override
	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		// A positive "speed" goes to controlSpeed; otherwise getSpeed is called.
		if(speed != null && speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		// The configured "sendurl" must be the base address without this path.
		send_url  = send_url + "/api/sendvms";
		return super.sendSms(send_url, sendRequest,"UTF-8",false,false);
	}
	
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
		Map<String,String> param_map = new HashMap<String,String>();
		try{
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String uid = param.getString("uid");
			Long ts = System.currentTimeMillis();
			String apikey = param.getString("apikey");
			// For example, apikey "k", ts 1000 and uid "u" hash the text "k1000u". The same ts
			// value is sent as "ts", so both sides use one time.
			String sign = MD5Util.getMD5(apikey+ts+uid).toUpperCase();
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			
			String prefix = param.getString("prefix");
			if(prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			
			
			param_map.put("uid", uid);
			param_map.put("ts", ts.toString());
			param_map.put("sign", sign);
			// The prefix itself is sent as "pid", null when unset. "longcode" is always present
			// and is empty when no extension was cut from callMdn.
			param_map.put("pid", prefix);
			param_map.put("mobile", mdn);
			// A null content throws inside toGBK, and the catch returns the map without "msg" and
			// "longcode".
			param_map.put("msg", toGBK(content));
			param_map.put("longcode", srcId);
		}catch(Exception e){
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		
		return param_map;
	}

	public String processResponse(SendRequest sendRequest,String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try{
			if(resp != null){
				
				JSONObject res = JSONObject.parseObject(resp);
				if("SEC".equals(res.getString("status"))){
					result = "0";
					// The id is the text before the first comma of "data", e.g. "abc,def" gives
					// "abc". A missing "data" throws after result is already "0", so the catch
					// records an accepted submit with smsId "0".
					smsId = res.getString("data").split(",")[0];
				}else{
					desc = res.getString("status");
				}
			}
			writerSubmit(sendRequest,result, desc, smsId,false);
		}catch(Exception e){
			// A body that is not JSON still records a submit, using the failure defaults.
			writerSubmit(sendRequest,result, desc, smsId,false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Returns the text as GBK holds it: characters GBK lacks become "?".
	 */
	public static String toGBK(String t) throws UnsupportedEncodingException {
 // 取得默认字符集的字符串
        String utf8 = new String(t.getBytes("UTF-8"), "UTF-8");
   // 取得 UTF-8 的字符串 unicode 格式
        String unicode = new String(utf8.getBytes("UTF-8"), "UTF-8");
   // 转换为 GBK 格式
        String gbk = new String(unicode.getBytes("GBK"), "GBK");
        // The two UTF-8 round-trips leave well-formed text as it was; only the GBK round-trip can
        // change it.
        return gbk.toString();

   
 	}
	
    /**
     * Converts and prints "123", which GBK holds, so it prints unchanged.
     */
    public static void main(String[] args) throws UnsupportedEncodingException {
    	String t = "123";
    	t = toGBK(t);
		System.out.println(t);
	}
}
