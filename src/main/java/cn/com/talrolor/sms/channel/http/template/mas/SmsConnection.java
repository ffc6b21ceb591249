/*
 * Sends template SMS through a gateway that takes a template id plus a JSON array of variable
 * values, and answers in JSON. sendSms must run before createRequestmap, because it lazily creates
 * the template reader and the variable extractor that createRequestmap uses. The content is first
 * matched exactly against the template list, then as a regular expression whose variables are
 * extracted into params. The sent fields plus the secret key are hashed into mac. processResponse
 * reads success, msgGroup and rspcod and records the submit result.
 */
package cn.com.talrolor.sms.channel.http.template.mas;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	/**
	 * Created on the first send from that request's channel id, then reused for every later
	 * request.
	 */
	private TemplateReadThread templateReadThread = null;
	private TemplateStringUtilV2 templateStringUtilV2 = null;
	@Override
	public String sendSms(SendRequest sendRequest){
		if(templateReadThread == null){
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
			templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
		}
		Integer speed = param.getInteger("speed");
		if(speed != null && speed.intValue() > 0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		return super.sendSms(send_url, sendRequest,"utf-8",true,true);
	}
	
	public Map<String, String> createRequestmap(SendRequest sendRequest){
		Map<String, String> param_map = new HashMap<String,String>();
		try {
			String srcId ="";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			// Line breaks become form feeds. CRLF is replaced first, so "a\r\nb" gives one \f, not
			// two.
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			String callMdn  = sendRequest.getCallMdn();

			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// Same extension rule as the other connection: prefix "1069" and caller "106912" send
			// addSerial "12".
			if(prefix != null && !"".equals(prefix) && callMdn.length()>prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			String username = param.getString("ecName");
			String apId = param.getString("apId");
			String secretKey = param.getString("secretKey");
			String sign = param.getString("sign");
			JSONArray params = new JSONArray();

			// Each template row is read as follows: index 0 is the id sent in templateId, index 1
			// is the text compared with the content, and index 2 is the string handed to
			// getVarAndValMap. An exact match sends an empty params array.
			String[] templates = containTemplate(content);
			String newContent = content;
			if(templates != null){
				newContent = templates[0];
			}else{
				// With neither an exact nor a pattern match, the raw content itself is sent as
				// templateId.
				templates = matcheTemplate(content);
				log.info("template为空" + templates);
				if(templates != null){
					String template_str = templates[2];
					Map<String,String> su =templateStringUtilV2.getVarAndValMap(content,template_str);
					newContent = templates[0];
					// Values go into params in the key set's iteration order, which is also the
					// order hashed into mac.
					if(su != null && su.size() > 0){
						Iterator<String> it = su.keySet().iterator();
						while(it.hasNext()){
							String key = it.next();
							String value = su.get(key);
							log.info("key:"+value);
							params.add(value);
						}
					}
				}
			}
			// The mac covers ecName, apId, secretKey, templateId, mobiles, the params JSON, sign
			// and addSerial, in that order. secretKey appears only here and is never sent as a
			// field.
			String mac_tr = username+apId+secretKey+newContent+mdn+params.toJSONString()+sign+srcId;
			String mac = MD5Util.getMD5(mac_tr);
			param_map.put("ecName", username);
			param_map.put("apId", apId);
			param_map.put("mobiles", mdn);
			param_map.put("templateId", newContent);
			param_map.put("params", params.toJSONString());
			param_map.put("sign", sign);
			param_map.put("mac", mac);
			param_map.put("addSerial", srcId);
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(),e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest,String resp){
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(resp != null){
				JSONObject res = JSONObject.parseObject(resp);
				// getString turns both a JSON boolean and a string into "true", so either form
				// counts as success.
				if("true".equals(res.getString("success"))){
					result = "0";
					smsId = res.getString("msgGroup");
				}else{
					desc = res.getString("rspcod");
				}
			}

			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			e.printStackTrace();
			log.error( smsId + "_" + e.getMessage(),e);
			// The catch also writes, so an answer that fails to parse is still recorded with the
			// defaults.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
	/**
	 * Returns the first row whose index-1 text equals the content exactly. A row that throws, such
	 * as one with fewer than two entries, is logged and skipped.
	 */
	public String[] containTemplate(String smsContent){
		List<String[]> list = templateReadThread.getTemplate();
		if(list != null && list.size() > 0){
			for(int i=0;i < list.size();i++){
				try{
					String[] templates = list.get(i);
					String template_str = templates[1];
					if(smsContent != null && smsContent.equals(template_str)){
						log.info("<"+template_str+"><"+smsContent+">");
						return templates;
					}
				}catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e);
				}
			}
		}else{
			return null;
		}
		return null;
	}

	public String[] matcheTemplate(String smsContent){
		List<String[]> list = templateReadThread.getTemplate();
		if(list != null && list.size() > 0){
			for(int i=0;i < list.size();i++)
			{
				try{
					String[] templates = list.get(i);
					String template_str = templates[1];
					if(smsContent == null){
						continue;
					}
					// Each row's text is compiled as a regex on every call and must match the
					// whole trimmed content. An invalid pattern throws, and that row is skipped.
					Pattern pattern1 = Pattern.compile(template_str);
					Matcher matcher1 = pattern1.matcher(smsContent.trim());
					log.info("tmp:<"+template_str+">,content:<"+smsContent+">");
					boolean isMatch = matcher1.matches();
					if(isMatch){
						return templates;
					}

				}catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e.getMessage(), e);
				}
			}
			log.debug("isMatch:false");
		}else{
			log.debug("isMatch:false");
		}
		return null;
	}
}
