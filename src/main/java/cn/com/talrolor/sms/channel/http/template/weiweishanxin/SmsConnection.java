/*
 * Sends one SMS through an HTTP channel that takes a signed, template-coded form and records the
 * submit outcome. sendSms creates the channel's template reader on first use, applies rate control
 * and hands the send URL to the base class. createRequestmap picks the template code by exact text
 * match or by TemplateStringUtilV2 matching, which also supplies variables. processResponse maps
 * the JSON reply to a result, description and message id for writerSubmit. The template reader is
 * set only in sendSms, so the other methods depend on it having run first.
 */
package cn.com.talrolor.sms.channel.http.template.weiweishanxin;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.jiuwuyunxin.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
    public static FastDateFormat fast=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Stays null until the first sendSms call, which builds it from that request's channel id and
     * keeps it; containTemplate dereferences it, so it must exist before createRequestmap runs.
     */
    private TemplateReadThread templateReadThread = null ;

	public String sendSms(SendRequest sendRequest) {
		if (templateReadThread == null){
    		templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
    	}
		// A positive speed setting throttles through controlSpeed; a missing, zero or negative one
		// falls back to getSpeed.
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		return super.sendSms(send_url,sendRequest);
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try{
			String mdn =sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn =sendRequest.getCallMdn();
			String prefix = param.getString("prefix");
			String subcode = "";
			if ( prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length() ) {
				subcode = callMdn.substring(prefix.length());
			}
			// Only one trailing comma is removed, so "a,b," becomes "a,b".
			if (mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			//参与签名数据
			String appid = param.getString("appid");
			String key = param.getString("key");
			String timestamp = String.valueOf(System.currentTimeMillis());
			// The timestamp is the current epoch milliseconds, so each request carries a different
			// signature.
			String sign =  sign(appid,timestamp,key);

			param_map.put("sign",sign);
			param_map.put("appid",appid);
			param_map.put("timestamp",timestamp);
			//非签名数据
			param_map.put("sendNumber",callMdn);
			param_map.put("targetNumber",mdn);
			// An exact match sends the template code with empty params "{}"; otherwise a pattern
			// match sends the code plus the extracted variables, and with no match at all the raw
			// content itself goes out as templateCode.
			String[] templates = containTemplate(content);
			String newContent = content;
			if(templates!=null){
				newContent = templates[0];
				param_map.put("params","{}");
				log.info("shanxin第一个if中的newContent为："+newContent);
			} else {
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates = templateStringUtilV2.matcheTemplate(content);
				if (templates!=null){
					log.info("进入第二个if");
					String template_str = templates[2];
					Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
					newContent = templates[0];
					if (su != null && su.size() > 0) {
						JSONObject vars = new JSONObject();
						for (String s:su.keySet()) {
							String value = su.get(s);
							vars.put(s, value);
						}
						param_map.put("params", vars.toJSONString());
					}
				}
			}
			param_map.put("templateCode",newContent);
			log.info("shanxin param_map:"+param_map);
		}catch (Exception e) {
			log.error("shanxin fail:" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			// A null or empty reply skips parsing, so the submit is written as result "1",
			// "conn:fail" and message id "0".
			if(resp != null  && !"".equals(resp)){
				JSONObject json = JSONObject.parseObject(resp);
				String code = json.getString("code");
				// Only code "0000" counts as success; e.g.
				// {"code":"0000","msg":"ok","data":{"msgId":"m1"}} yields result 0, desc ok, smsId
				// m1.
				if(code != null && "0000".equals(code)){
					result = "0";
				}
				desc = json.getString("msg");
				JSONObject data = json.getJSONObject("data");
				smsId = data.getString("msgId");
			}
			writerSubmit(sendRequest, result,desc,smsId,false);
			log.info("shanxin writerSubmit：result="+ result +" desc="+ desc+" smsId="+ smsId);
		}catch (Exception e) {
			// If parsing fails, e.g. the reply has no data object, the submit is still written
			// here with the result and desc set before the failure.
			writerSubmit(sendRequest, result,desc,smsId,false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns the first template row whose text at index 1 equals the content exactly; index 0 is
	 * the code sent upstream. Rows that throw are logged and skipped, and null content never
	 * matches.
	 */
	public String[] containTemplate(String smsContent){
		List<String[]> list = templateReadThread.getTemplate();
		if(list!=null && list.size()>0){
			for(int i=0;i<list.size();i++){
				try{
					String[] templates = list.get(i);
					String template_str = templates[1];
					if(smsContent!=null){
						if(smsContent.equals(template_str)) {
							return templates;
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" +e);
				}
			}
			return null;
		}else{
			return null;
		}
	}

	/**
	 * Upper-cases the MD5 hex of appid+timestamp+key and keeps the middle 16 characters; for a
	 * 32-character digest startIndex is (32-16)/2 = 8, giving characters 8 to 23. On any exception
	 * the empty string is returned.
	 */
	public String sign(String APPID,String timestamp,String key){
		String str = APPID + timestamp + key;
		String res="";
		try {
			res = MD5Util.getMD5(str).toUpperCase();
			int startIndex = (res.length()-16)/2;
			res = res.substring(startIndex,startIndex+16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}
