/*
 * Sends templated multimedia messages as a signed JSON body and records the submit outcome.
 * sendSms applies the speed setting, posts the JSON from createRequestJson to sendurl plus
 * "/ps/api/send", logs the timing and hands the reply to processResponse. processResponse writes
 * one submit record through writerSubmit. createRequestmap returns null, and sendSms uses only the
 * JSON form.
 */
package cn.com.talrolor.sms.channel.http.template.mmsTianLi;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {

		String sendurl = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		
		// The endpoint path is appended on every call, so sendurl in the parameters must be the
		// base address without it.
		sendurl = sendurl + "/ps/api/send";
		
		JSONObject param_json = createRequestJson(sendRequest);
		String result = "1";
		String resp = "1";
		long begin = System.currentTimeMillis();
		// If post throws, resp keeps its initial "1" and processResponse still runs, so every call
		// reaches writerSubmit.
		try {
			resp = HttpClientUtil.post(sendurl, param_json, "utf-8",false);
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:" + resp + " (" + duration + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_json + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}
		result = processResponse(sendRequest, resp);
		return result;

	}
	
	
	public JSONObject createRequestJson(SendRequest sendRequest) {
		
		log.info("sendRequest:"+sendRequest);
		JSONObject json = new JSONObject();
		try {
			String mobile      = sendRequest.getMdn();
			String modeId = sendRequest.getChannelTemplateId();
			String appKey = param.getString("appKey");
			String secret = param.getString("secret");
			
			if(mobile.endsWith(",")){
				mobile = mobile.substring(0, mobile.lastIndexOf(",")); 
			}
			
			// Mobiles are matched to vars entries by position: entry i supplies the variables for
			// mobiles[i].
			String mobiles[] = mobile.split(",");
			
			
			if(sendRequest.getVars() != null && !"".equals(sendRequest.getVars())){
				
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				JSONArray mobileVars = new JSONArray();
				
				for (int i = 0; i < vars.size(); i++) { //手机号--变量内容
					JSONObject var = vars.getJSONObject(i);
					JSONObject mobileVar = new JSONObject();
					// More vars entries than mobiles throws here. The catch logs it and returns
					// json without any field, since every put follows the loop.
					String phone = mobiles[i];
					mobileVar.put("mobile", phone);
					StringBuffer sb = new StringBuffer();
					// Each entry is read as keys v1 to vN, where N is its size, and the values are
					// joined with commas. {"v1":"Tom","v2":"5"} for mobile "138" becomes
					// {"mobile":"138","vars":"Tom,5"}. A key outside that sequence yields the text
					// "null".
					for (int j = 0; j < var.size(); j++) { 
						int varNum = j+1;
						if(varNum == var.size()){
							sb.append(var.get("v" + varNum));
						}else{
							sb.append(var.get("v" + varNum));
							sb.append(",");
						}
						
					}
					mobileVar.put("vars", sb.toString());
					mobileVars.add(mobileVar);
				}
				json.put("mobiles", mobileVars);
			}else{ //不带变量参数
				// Without vars, the mobiles go as a plain string array.
				json.put("mobiles", mobiles);
			}
			
			// ts is in whole seconds. The sign is the uppercase MD5 of the URL-encoded
			// concatenation of modeId, ts, appKey and secret, in that order.
			String ts = Long.toString(System.currentTimeMillis()/1000);
			String sign = URLEncoder.encode(modeId+ts+appKey+secret,"UTF-8") ;
			
			json.put("appKey", appKey);
			json.put("modeId", modeId);
			json.put("ts", ts);
			json.put("sign", MD5Util.getMD5(sign).toUpperCase());
    	} catch (Exception e) {
    		log.error("md5 password fail_" + e.getMessage(),e);
    	}

		return json;
	}
	
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// The defaults are the failed-submit values, and a null resp is recorded with them.
		String result="1";
		String smsId = "0";
		String desc="conn:fail";
		try {
			if (resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				// rets is read before code is checked. With code "0" and no rets, result is
				// already "0" when the exception reaches the catch, so the record keeps "0" with
				// smsId "0".
				JSONObject rets = res.getJSONObject("rets");
				if ("0".equals(res.getString("code"))){
					result="0";
					smsId=rets.getString("taskId");
				}else{
					desc=res.getString("msg");
				}	
			} 
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(),e);	
		}
		return result;
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
}
