/*
 * Submits one SMS to the provider's HTTP endpoint. sendSms(SendRequest) reads the send URL from
 * the channel config, applies the configured rate, and calls the inherited three-argument sendSms
 * with UTF-8. The overriding five-argument sendSms builds the form map from the request and
 * config, posts it as JSON and passes the reply to processResponse, which records the outcome with
 * writerSubmit. Throughout, "0" means accepted and "1" means failed. speedUtil belongs to this
 * connection instance, so rate state is not shared with other connection objects.
 */
package cn.com.talrolor.sms.channel.http.template.hongxi;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	public String sendSms(SendRequest sendRequest) {
	
		String send_url = param.getString("sendurl");
				
		Integer speed = param.getInteger("speed");
		// A positive speed throttles through controlSpeed. A missing, zero or negative speed skips
		// throttling and only calls getSpeed.
		if(speed != null && speed > 0){
			speedUtil.controlSpeed(speed, param);//控制速度
		}else{
			speedUtil.getSpeed(param);//获取速度
		}
		
		return sendSms(send_url,sendRequest,"UTF-8");
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<String, String>();

        try {
        	// extno stays empty unless a prefix is configured and callMdn is longer than it.
        	String srcId="";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			
			String prefix = param.getString("prefix");
			// Only the prefix length is used; the caller number is not checked to start with it.
			// With prefix "1069" and callMdn "10691234", extno becomes "1234".
			if (prefix!=null && !"".equals(prefix) && callMdn.length()>prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}

			// Drops one trailing comma, so "130...0,131...1," is sent as "130...0,131...1". A null
			// mdn or callMdn throws before any put, so the catch below returns an empty map.
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			String account = param.getString("account");
			String password = param.getString("password");
			String businessType = param.getString("businessType");
			
			param_map.put("account", account);
			param_map.put("password", password);
			param_map.put("businessType", businessType);

			param_map.put("msg", content);
            param_map.put("mobile", mdn);
            param_map.put("action", "send");
            // An empty sendTime is sent with every request.
            param_map.put("sendTime", "");
            param_map.put("extno", srcId);
            
        } catch (Exception e) {
            log.error("md5 password fail_" + e.getMessage(),e);
        }

        return param_map;
    }

	@Override
	public String sendSms(String send_url,SendRequest sendRequest,java.lang.String charset,boolean isJson,boolean isBase64) {
		String result = "1";

		String mdn = sendRequest.getMdn();
		JSONObject paramJson = null;

		long begin = System.currentTimeMillis(); 

		Map<String,String> param_map = createRequestmap(sendRequest);
        // A null or empty mdn skips the post and processResponse entirely. The method then returns
        // "1" and no submit record is written.
        if(!"".equals(mdn) && (mdn != null) && (param_map != null)){
        	// copy with the password masked, used only for logging
        	Map<String,String> log_map = new HashMap<String,String>(param_map);
        	log_map.put("password", "******");
      		log.info(channelId + ","+Thread.currentThread().getName()+ ":param_map:"+log_map);

			String resp = "1";

			try {
				// The string map is converted to a JSONObject by serialising and reparsing it,
				// because HttpClientUtil.post takes a JSONObject.
				paramJson = JSONObject.parseObject(JSON.toJSONString(param_map));
				
				// If the post throws, resp keeps its initial "1". processResponse is still called
				// with it, so a failure submit record is written.
				resp = HttpClientUtil.post(send_url, paramJson, charset,isBase64);
				
			} catch (Exception ex) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + ","+Thread.currentThread().getName()+ ":paramJson:"+log_map+",resp:"+ex.getMessage()+" ("+(duration)+"ms)",ex);
			}
				
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + ","+Thread.currentThread().getName()+ ":paramJson:"+log_map+",processResponse:"+e.getMessage()+" ("+(duration)+"ms)",e);
			}

			long duration = System.currentTimeMillis() - begin;
			
			log.info(channelId + ","+Thread.currentThread().getName()+ ":paramJson:"+log_map+",resp:"+resp+" ("+(duration)+"ms)");
		}
        
		return result;
	}


	/**
	 * Reports success only when the reply's "code" is the string "0"; the reply's messageId then
	 * becomes smsId. Any other code puts the reply's "message" into desc. A null reply, a reply
	 * without "code" or a parse error keeps the defaults "1", "0" and "connection:fail". The
	 * finally block calls writerSubmit exactly once on every path.
	 */
	public String processResponse(SendRequest sendRequest,String resp){
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";

		try {
			if(resp != null){
				JSONObject resJson = JSONObject.parseObject(resp);
				if(resJson.containsKey("code")){
	                if ("0".equals(resJson.getString("code"))) {
	                	result = "0";
	                    smsId = resJson.getString("messageId");
	                }else {
	                	desc = resJson.getString("message");
	                }
				}
			}
        } catch (Exception ex) {
        	ex.printStackTrace();
            log.error(resp + "_" + ex.getMessage(),ex);
        }finally{
        	writerSubmit(sendRequest, result, desc, smsId, true);
        }

		return result;
	}

	public static void main(String[] args) {
	}
}
