/*
 * Registers a message template with the remote service when a notify message arrives. parseMsg
 * unwraps the nested JSON, turns each "{$" placeholder opener into ":", posts the template with
 * cached auth headers and records the outcome with writerNotifySms. On success the returned
 * template id is also added to the Redis set bulkSms_temp. getToken uses the same "bulkSms_" +
 * username key and one-day expiry as the sending connection, so headers fetched by either are
 * reused.
 */
package cn.com.talrolor.sms.channel.http.template.bulkSms;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    
    /**
     * msg is JSON whose body field holds another JSON string. Any failure, such as bad JSON or a
     * failed post, is logged and swallowed, and writerNotifySms is not called then.
     */
    public void parseMsg(String msg) {
    	try {
	        logger.info("bulkSms SmsNotifyService:"+ msg);
	        JSONObject body = JSONObject.parseObject(msg);
	        JSONObject report = JSONObject.parseObject(body.getString("body"));
	        String  send_url =param.getString("sendurl");
	        send_url = send_url + "/api/templates/register";
	        // Headers are fetched before the content check, so even a message without content can
	        // trigger authentication.
	        Map<String,String> token = getToken();
	        // Only messages with content are registered; others are ignored without any record.
	        if(report.getString("content") != null  && report.getString("content") != null) {
	        	String content = report.getString("content");
	        	String local_template = report.getString("local_template");
	        	String name = report.getString("name");
	        	String channelid = report.getString("channelid");
	        	//{
	        	//"template": "Kode:{${nn}},Anmelden:0443XXXXXXX.Terimakasih.",
	        	//"type": "Variable"
	        	//}
	        	Map<String,String> param = new HashMap<String,String>();
	        	// Converts placeholders, e.g. "{$code}" first becomes ":code}" and then ":code"
	        	// once every "}" is removed.
	        	content = content.replace("{$", ":");
	        	content = content.replace("}", "");
	        	param.put("template", content);
	        	String resp = HttpClientUtil.post(send_url, param, "utf-8", token);
	        	logger.info("bulkSms create template sendurl:"+send_url+",param:"+param+",resp:"+resp);
	        	JSONObject jsonObject = JSONObject.parseObject(resp);
	        	// desc is the same fixed value whether registration succeeds or fails.
	        	String desc = "material";
	        	String result= "1";
	            String time = null;
	        	String code=jsonObject.getString("code");
	        	String MsgID;
	        	// Only the exact code "200" counts as success; a missing code or the text "null"
	        	// falls to the failure branch.
	        	if((!StringUtil.isNullOrEmpty(code)) && !"null".equals(code)&&code.equals("200")) {
	        		MsgID = jsonObject.getString("templateId");
	        		result="0";
	    			time = fdt.format(new Date());
	        		JedisUtil.sadd("bulkSms_temp", new String[] {MsgID});
	        		logger.info("topic:bulkSms_temp,value:"+ MsgID);
	        	}else {
	        		// On failure the service's message text goes into the id slot and time stays
	        		// null.
	        		MsgID = jsonObject.getString("message");
	        	}
	        	writerNotifySms(result, desc,  MsgID, time,local_template);
	        	
	        }
    	} catch (Exception e) {
    		logger.error("bulkSms SmsNotifyService error："+e.getMessage()+",msg:"+msg,e);
    	}
    }

    /**
     * Same cache-or-authenticate logic as SmsConnection, except the key is rebuilt from the
     * current username on every call.
     */
    private Map<String,String> getToken() throws Exception {
		Map<String,String> result = new HashMap<String,String>();
		String username = param.getString("username");
		String token_key = "bulkSms_" + username;
		if(JedisUtil.exists(token_key)) {
			String token = JedisUtil.get(token_key);
			result = JSON.parseObject(token, new TypeReference<Map<String,String>>() {});
			logger.info("get redis key:"+token_key);
			return result;
		}
        String password = param.getString("password");
        String sendUrl =param.getString("sendurl");
        sendUrl = sendUrl+"/api/v1/authenticate";
        Map<String,String> param = new HashMap<String,String>();
        param.put("username", username);
        param.put("password", password);
        String resp = HttpClientUtil.post(sendUrl, param);
        logger.info("get token ,sendurl:"+sendUrl+",username:"+username);
        JSONObject jsonObject = JSONObject.parseObject(resp);
        String code = jsonObject.getString("code");
        if("200".equals(code)) {
        	result.put("UID", jsonObject.getString("uid"));
        	result.put("Authorization", "Bearer " + jsonObject.getString("token"));
        }
        if(result.size()>0) {
        	JedisUtil.set(token_key, JSONObject.toJSONString(result), 1L, TimeUnit.DAYS);
        }
        return result;
	}
}
