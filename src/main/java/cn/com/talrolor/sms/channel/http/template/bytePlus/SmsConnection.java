/*
 * Sends SMS as a JSON POST with HTTP basic authentication. sendSms applies rate control, and
 * sendSmsJson then builds the body with createRequestJson, posts it, and passes the reply to the
 * three-argument processResponse. That method writes one submit record per returned message id, or
 * one failure record. The overridden createRequestmap and two-argument processResponse return null
 * because this class sends through the JSON path. The class also carries a Redis-backed token
 * helper, a UTF-8 Base64 helper and an SMS segment counter.
 */
package cn.com.talrolor.sms.channel.http.template.bytePlus;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	private String token_key = "";
	
	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url =  param.getString("sendurl");
		Integer speed = param.getInteger("speed");
	    if (speed!=null && speed > 0) {
	         speedUtil.controlSpeed(speed, param);
	    }else{
	    	speedUtil.getSpeed(param);
	    }
		// Sent as UTF-8, so the body matches the charset declared in the Content-Type header.
		return sendSmsJson(send_url, sendRequest,"UTF-8");
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
	
	/**
	 * Builds the JSON body with PhoneNumbers as the comma-separated number list, Content, From,
	 * and CallbackURL, the last two taken from channel parameters.
	 */
	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
		JSONObject param_json = new JSONObject();
		try{
			String srcId="";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if(prefix!=null && !"".equals(prefix)){
				if(callMdn.length()>prefix.length()){
					srcId = callMdn.substring(prefix.length());
				}
			}
			
			String from = param.getString("from");
			String CallbackURL = param.getString("CallbackURL");
			param_json.put("PhoneNumbers", mdn);
			param_json.put("Content", content);
			param_json.put("From", from);
			param_json.put("CallbackURL", CallbackURL);
		}catch(Exception e){
			log.error("md5 password fail_"+ e.getMessage(),e);
		}
		return param_json;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,String charset) {
	    // Returned unchanged, with no submit record, when mdn is null or empty.
	    String result = "1";
		String mdn = sendRequest.getMdn();
	    long begin = System.currentTimeMillis();
	    JSONObject param_json = createRequestJson(sendRequest);
	    Map<String, String> header = new HashMap<String,String>();
	    if(!"".equals(mdn) && mdn!=null && param_json!=null){
	    // The placeholder lets processResponse still run after a failed post, so that path can
	    // record a failure.
	    String resp = "1";
		try {
			String username = param.getString("username");
			String password = param.getString("password");
			header.put("Content-Type", "application/json;charset=utf-8");
		       // HTTP basic authentication with the account credentials
		       String str = username+":"+password;
		       // The username:password bytes use the platform default charset before Base64
		       // encoding.
		       header.put("Authorization", "Basic "+Base64.getEncoder().encodeToString(str.getBytes()));
			
			    resp = HttpClientUtil.post(send_url, param_json,charset, header);
				 long duration = System.currentTimeMillis() - begin;
			      // Only header names are logged, which keeps the Authorization value out of the
			      // log.
			      log.info(channelId+","+Thread.currentThread().getName()+",sendUrl:" + send_url + ",param:" + param_json + ",header:" + header.keySet() + ",resp:" + resp + " (" + duration + "ms)");
		} catch (Exception e) {
			 long duration = System.currentTimeMillis() - begin;
			 log.error(channelId+","+Thread.currentThread().getName()+",sendUrl:" + send_url + ",param:" + param_json + ",header:" + header.keySet() + ",resp:" + e.getMessage() + " (" +duration +"ms)",e);
		}
		try{
			result =  processResponse(sendRequest, resp,mdn);
        }catch(Exception e){
		         long duration = System.currentTimeMillis() - begin;
			     log.error(channelId+","+Thread.currentThread().getName() + ":param:" + param_json + ",header:"+header.keySet()+ ",processResponse:" + e.getMessage() + " (" +duration +"ms)", e);
		}
	    }
		return result;
	}
	
	public String processResponse(SendRequest sendRequest, String resp,String mdns) {
		// an "Error" object at top level or inside "ResponseMetadata" means failure;
		// otherwise "Result.MessageID" holds one id per number, in request order
		String result = "1";
		String msgId = "0";
		String desc = "conn:fail";
		try{
		if(resp==null){
			return result;
		}
		JSONObject resp_json = JSONObject.parseObject(resp);
		JSONObject ResponseMetadata = resp_json.getJSONObject("ResponseMetadata");
		JSONObject error = resp_json.getJSONObject("Error");
		if(error==null){
			// If there is no top-level Error and no ResponseMetadata, this throws and the catch
			// writes the failure record.
			error = ResponseMetadata.getJSONObject("Error");
		}
		if(error==null){
			JSONObject resp_result = resp_json.getJSONObject("Result");
			if(resp_result!=null){
				JSONArray MessageID = resp_result.getJSONArray("MessageID");
				// Ids are paired with numbers by position; for example, mdns "a,b" with MessageID
				// [m1,m2] writes (m1,a) and (m2,b).
				String[] group = mdns.split(",");
				for(int i=0;i<MessageID.size();i++){
					String msg = MessageID.getString(i);
					String mdn =group[i];
					// Success is only reported when at least one id comes back; an empty array
					// leaves "1" and writes nothing.
					result = "0";
					writerSubmit(sendRequest, result, desc, msg, false, mdn);
				}
			}
			return result;
		}
	    
		String code = error.getString("Code");
		String message = error.getString("Message");
		result = "1";
		// The provider's error Code goes in the result slot and Message in the description, with
		// id "0"; for example, Code "X" and Message "Y" give writerSubmit(req,"X","Y","0",false).
		// The method still returns "1".
		writerSubmit(sendRequest, code, message, msgId, false);
		 
		}catch(Exception e){
			// A failure record is written with the default "1" and "conn:fail" for any parse or
			// lookup failure.
			writerSubmit(sendRequest, result, desc, msgId, false);
			log.error(msgId + "_" + e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * Encodes the UTF-8 bytes of input as standard Base64, so "ab" becomes "YWI="; it returns ""
	 * if encoding throws.
	 */
	public String Base64(String input){
		String base="";
		try {
			base = Base64.getEncoder().encodeToString(input.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;
	}
	
	/**
	 * Returns UID and Bearer Authorization headers, reading them from Redis under token_key when
	 * present. Otherwise it posts username and password to /api/v1/authenticate, and only a
	 * non-empty result from code "200" is cached, for one day.
	 */
	private Map<String,String> getToken() throws Exception{
        Map<String,String> result = new HashMap<String,String>();
        if(JedisUtil.exists(token_key)){
            String token = JedisUtil.get(token_key);
            result = JSON.parseObject(token,new TypeReference<Map<String, String>>(){});
            log.info("get redis key:" + token_key);
            return result;
        }
        String username = this.param.getString("username");
        String password = this.param.getString("password");
        String sendUrl = this.param.getString("sendurl");
        sendUrl = sendUrl + "/api/v1/authenticate";
        Map<String,String> param = new HashMap<String,String>();
        param.put("username", username);
        param.put("password", password);
        String resp = HttpClientUtil.post(sendUrl, param);
        log.info("get token ,sendurl:"+ sendUrl + ",username:" + username);
        JSONObject jsonObject = JSONObject.parseObject(resp);
        String code = jsonObject.getString("code");
        if("200".equals(code)) {
            result.put("UID", jsonObject.getString("uid"));
            result.put("Authorization", "Bearer " + jsonObject.getString("token"));
        }
        
        if(result.size() > 0){
            JedisUtil.set(token_key,JSONObject.toJSONString(result),1L, TimeUnit.DAYS);
        }
        return result;
    }
	
	// number of SMS segments: 160/154 chars for single-byte text, 70/67 otherwise
	public  int getNewLen(String smsContent) {
		int b_length = smsContent.getBytes().length;
		int s_length = smsContent.length();
		int length = 1;
		try {
			// Text counts as single-byte when its default-charset byte count equals its char
			// count.
			if (s_length == b_length) {
				if (s_length <= 160) {
					length = 1;
				} else {
					// For example, 161 chars gives 160/154+1 = 2 segments, and 309 chars gives
					// 308/154+1 = 3.
					length = (s_length - 1) / 154 + 1;
				}
			} else {
				if (s_length <= 70) {
					length = 1;
				} else {
					// For example, 71 chars gives 70/67+1 = 2 segments, and 135 chars gives
					// 134/67+1 = 3.
					length = (s_length - 1) / 67 + 1;
				}
			}

		} catch (Exception e) {
			log.error("getNewLen error:" + e.getMessage(), e);
		}
		return length;
	}

}
