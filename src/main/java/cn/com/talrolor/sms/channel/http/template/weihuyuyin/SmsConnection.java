/*
 * Sends voice-notice tasks. sendSms throttles, creates the template helpers, and makes sure
 * GetToken.tokens holds a token for the channel. To do so it logs in on the spot and starts one
 * refresh thread per channel. It then posts to sendurl + "/task/create" through the overriding
 * sendSms(url,...). That method builds the JSON body with createRequestJson and records the
 * outcome through processResponse. Template ids come from an exact match in containTemplate or
 * else from a TemplateStringUtilV2 match.
 */
package cn.com.talrolor.sms.channel.http.template.weihuyuyin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);	
	// Channels whose token refresh thread has been started.
	private static final Set<String> tokenThreads = ConcurrentHashMap.newKeySet();
	public static FastDateFormat fast =  FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 =  FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd =  FastDateFormat.getInstance("yyyy-MM-dd");
	/**
	 * Created on the first sendSms(SendRequest) from that request's channel id. containTemplate
	 * dereferences it, so calling the three-argument sendSms or a create method first makes the
	 * body building fail inside its catch.
	 */
	private TemplateReadThread templateReadThread = null;
	private TemplateStringUtilV2 templateStringUtilV2 = null;
	private SpeedControlUtil speedUtil = new SpeedControlUtil();



	public String sendSms(SendRequest sendRequest) {


		Integer speed = param.getInteger("speed");
		if(speed != null && speed>0){
			speedUtil.controlSpeed(speed,param);
		} else {
			speedUtil.getSpeed(param);
		}
		// Built once per instance; later requests reuse the helpers of the first channel seen.
		if(templateReadThread == null){
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		if(templateStringUtilV2 == null){
			templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
		}
		// A null or empty token triggers a synchronous login so this send already has a token. If
		// login throws, the channel is not added to tokenThreads, and the next send tries again.
		if(null == GetToken.tokens.get(channelId) || ("").equals(GetToken.tokens.get(channelId))){
			try {
				String accessKeyId = param.getString("accessKeyId");
				String accessKeySecret = param.getString("accessKeySecret");
				// The token endpoint is the configured base plus "/api/token", e.g. base "X" gives
				// "X/api/token".
				String send_url = param.getString("sendurl") + "/api/token";
				GetToken getToken = new GetToken(accessKeyId, accessKeySecret, send_url,channelId);
				getToken.login();
				// add returns true only the first time for a channel, and the set is static, so
				// each channel gets one refresh thread per JVM.
				if (tokenThreads.add(channelId)) getToken.start();
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		String send_url = param.getString("sendurl") + "/task/create";

		// Dispatches to the overriding three-argument sendSms below, so the body sent is the JSON
		// from createRequestJson.
		return sendSms(send_url, sendRequest, "UTF-8");

	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<String ,String>();



		try{
			String channelId = sendRequest.getChannelId();
			String token = GetToken.tokens.get(channelId);
			String content = sendRequest.getContent();
			// "\r\n" is replaced first so it becomes one form feed, not two, e.g. "a\r\nb\nc"
			// gives "a\fb\fc".
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			String srcId = "";
			String contacts = sendRequest.getMdn();
			String callInNumber = sendRequest.getCallMdn();
			// 获取自定义拓展号码
			String prefix =  param.getString("prefix");
			String[] templates = containTemplate(content);
			String template_str = "";
			String newContent = content;
			Map<String,String> su ;
			// An exact template text match yields its id at index 0.
			if(templates != null) {
				newContent = templates[0];
			} else {
				// Otherwise the pattern matcher is tried. Index 2 holds the template text used to
				// pull variable values out of the content.
				templates = templateStringUtilV2.matcheTemplate(content);
				if(templates != null){
					template_str = templates[2];
					su = templateStringUtilV2.getVarAndKey(content,template_str);
					newContent = templates[0];
					JSONObject params = new JSONObject();
					if(su != null && su.size()>0){
						Iterator<String> it = su.keySet().iterator();
						while(it.hasNext()){
							String key = it.next();
							String value = su.get(key);
							params.put(key,value);
						}
					}
					param_map.put("params","params");
				} else {
					// No template matched, so the request's channel template id is used. Vars is a
					// JSON array of objects keyed v1, v2… paired with numbers by position. E.g.
					// mdn "111,222" with vars [{"v1":"a","v2":"b"},{"v1":"c"}] gives contacts
					// "111|a|b,222|c". More var objects than numbers throws, and the catch returns
					// a partial map.
					newContent = sendRequest.getChannelTemplateId();
					String[] mobiles = contacts.split(",");
					if(sendRequest.getVars() != null && !("").equals(sendRequest.getVars())){
						JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < vars.size(); i++) {
							JSONObject var = vars.getJSONObject(i);
							String phone = mobiles[i];
							if(i==0){
								sb.append(phone);
							} else {
								sb.append(",");
								sb.append(phone);
							}
							// The number of keys in each object decides how many v-keys are read,
							// so the keys must run v1..vN without gaps.
							for (int j = 0; j < var.size(); j++) {
								int varNo = j+1;
								sb.append("|");
								sb.append(var.get("v"+varNo));
							}
						}
						contacts = sb.toString();
					}
				}
			}
			log.info("mdn:"+contacts+",template_sn:"+newContent);
			if(prefix != null && !("").equals(prefix) && callInNumber.length() > prefix.length()){
				srcId = callInNumber.substring(prefix.length());
			}
			if(contacts.endsWith(",")){
				contacts = contacts.substring(0, contacts.lastIndexOf(","));
			}
			param_map.put("token",token);
			param_map.put("template_sn",newContent);
			param_map.put("contacts",contacts);
		}catch (Exception e) {
			log.error("fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	/**
	 * Builds the JSON task body: token, taskType "notice", templateSn, a fixed name, and one
	 * contactsList entry per number. Every entry shares one params object holding the normalized
	 * content.
	 */
	public JSONObject createRequestJson(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		try{
			String channelId = sendRequest.getChannelId();
			String token = GetToken.tokens.get(channelId);
			String content = sendRequest.getContent();
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String callInNumber = sendRequest.getCallMdn();
			// 获取自定义拓展号码
			String prefix =  param.getString("prefix");
			String[] templates = containTemplate(content);
			String template_str = "";
			String newContent = content;
			// The template id is resolved as in createRequestmap, and the raw content is kept when
			// nothing matches.
			if(templates != null) {
				newContent = templates[0];
			} else {
				templates = templateStringUtilV2.matcheTemplate(content);
				if(templates != null){
					template_str = templates[2];
					Map<String,String> su = templateStringUtilV2.getVarAndKey(content,template_str);
					newContent = templates[0];
				}
			}
			if(prefix != null && !("").equals(prefix) && callInNumber.length() > prefix.length()){
				srcId = callInNumber.substring(prefix.length());
			}
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			JSONObject params = new JSONObject();
			params.put("content",content);
			JSONArray contactsList = new JSONArray();
			// E.g. mdn "111,222," is trimmed above and gives two contact entries.
			String[] mdns = mdn.split(",");
			for(String phone : mdns){
				JSONObject json = new JSONObject();
				json.put("phone",phone);
				json.put("params",params);
				contactsList.add(json);
			}


			param_map.put("token",token);
			log.info("token:"+token);
			param_map.put("taskType","notice");
			param_map.put("templateSn",newContent);
			param_map.put("name","测试");
			param_map.put("contactsList",contactsList);
			log.info("yuyin param_map: "+ param_map);

		}catch (Exception e) {
			log.error("fail_"+e.getMessage(),e);
		}
		return param_map;
	}


	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset){
		// A null or empty mdn skips the post entirely: it returns "1" and writes no submit record.
		String result = "1";
		String resp = "";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		JSONObject param_map = createRequestJson(sendRequest);
		if(!"".equals(mdn) && mdn!= null && param_map !=null){
			log.info(channelId+","+Thread.currentThread().getName()+":param_map:"+param_map);
			// Preset so that a failed post still reaches processResponse. This JSON has no "code",
			// so it is recorded as a failure.
			resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try{
				resp =  HttpClientUtil.post(send_url, param_map, charset);
				log.info(channelId+","+Thread.currentThread().getName()+":resp:"+resp);
			}catch (Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+","+Thread.currentThread().getName()+",sendurl:"+send_url + ":param_map:"+param_map +",resp:"+ e.getMessage() +" ("+duration+"ms)", e);
			}
			try{
				result =	processResponse(sendRequest,resp);
			}catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+","+Thread.currentThread().getName()+",sendurl:"+send_url + ":param_map:"+param_map +",processResponse:"+ e.getMessage() +" ("+duration+"ms)", e);

			}
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId+","+send_url + ":param_map:"+param_map +",resp:"+ resp +" ("+duration+"ms)");
		}
		return result;

	}

	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String desc = "conn:fail";
		String msgId = "0";
		try{
			if(resp != null){
				JSONObject res = JSONObject.parseObject(resp);
				// Success only on code "0"; the task serial number from data becomes the message
				// id.
				if("0".equals(res.getString("code"))){
					JSONObject data = res.getJSONObject("data");
					result = "0";
					msgId = data.getString("taskSn");

				} else {
					desc = res.getString("msg");
				}
			}

			// Each call writes one submit record, either here or in the catch. A null resp records
			// "conn:fail".
			writerSubmit(sendRequest, result, desc, msgId, false);
			log.info("sendRequest:"+sendRequest+",result:"+result+",desc:"+desc+",msgId:"+msgId);
		}catch (Exception e) {
			writerSubmit(sendRequest, result, desc, msgId, false);
			e.printStackTrace();
			log.error(msgId + "_" + e.getMessage(), e);
		}
		return result;
	}

	// 判断是否包含模板
	public String[] containTemplate(String smsContent) {
		// A null or empty template list means no match.
		List<String[]> list = templateReadThread.getTemplate();
		if(list == null || list.size() <= 0){
			return null;
		}
		for (int i = 0,length = list.size();i < length;i++) {
			try {
				String[] templates = list.get(i);
				String template_str = templates[1];
				// The whole content must equal index 1 exactly, form feeds included; the first
				// matching row is returned.
				if (smsContent != null && smsContent.equals(template_str)) {
					return templates;
				}
			}catch (Exception e){
				e.printStackTrace();
				log.error("audit template:"+e);
			}
		}
		return null;
	}

}
