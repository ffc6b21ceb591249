/*
 * Sends a voice notification for each SendRequest as a signed JSON POST and records the outcome.
 * sendSms(SendRequest) paces the call through SpeedControlUtil, builds an Authorization header and
 * an uppercase MD5 sig query value from the configured account id, token and a shared timestamp,
 * then hands off to the five-argument sendSms. That overload builds the body with
 * createRequestmap, wraps it under a voiceNotify key, posts it and passes the raw reply to
 * processResponse. processResponse writes a submit record and returns "0" for success or "1"
 * otherwise. Every setting is read from the inherited param configuration.
 */
package cn.com.talrolor.sms.channel.http.template.zhongyi;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.Base64Encoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	/**
	 * FastDateFormat is thread-safe, so this one static formatter can serve concurrent sends.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * An instance field, so each SmsConnection object keeps its own SpeedControlUtil.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public SmsConnection(){
		super();
	}
	
	@Override
	public String sendSms(SendRequest sendRequest)
	{		
		Integer speed = param.getInteger("speed");
		// A positive speed goes to controlSpeed; a missing, zero or negative value takes the
		// getSpeed branch instead.
		if(speed!=null&&speed>0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		String accountSid = param.getString("accountSid");//账号id
		String token = param.getString("token");//账号令牌
		// The timestamp is a 14-digit yyyyMMddHHmmss string. It is computed once and used in both
		// the header and the signature, so the two always carry the same value.
		String TimeStamp = fast.format(new Date());
		// The header value is Base64 of accountSid, a colon and the timestamp.
		String Authorization = Base64Encoder.encodeString(accountSid+":"+TimeStamp);
		String sign = "";
		try {
			// The signature is the MD5 of accountSid, token and timestamp joined with no
			// separators, then uppercased. If hashing throws, sign stays empty and the request is
			// still sent.
			sign = MD5Util.getMD5(accountSid+token+TimeStamp).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// accountSid is placed in the path and the signature in the query string. The
		// Authorization header travels separately.
		send_url = send_url+"/2017-06-30/Accounts/"+accountSid+"/Calls/voiceNotify?sig="+sign;
		// isJson true selects the JSON branch, which uses the header. The charset argument is only
		// used by the form branch.
		return sendSms(send_url, sendRequest,"utf-8",true,Authorization); 
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map =new  HashMap<String, String>(); //参数信息
		try{ 
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content= sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			
			String prefix = param.getString("prefix");
			String appId = param.getString("appId");
			String billUrl = param.getString("billUrl");
			
			if(prefix!=null&&!"".equals(prefix)&& callMdn.length()>prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			// Only one trailing comma is dropped, so "a,b," becomes "a,b" and "a,b,," becomes
			// "a,b,".
			if(mdn.endsWith(",")){
				//批量的话去掉最后一个逗号
				mdn =mdn.substring(0, mdn.lastIndexOf(","));
			}
			
			param_map.put("appId", appId);
			// callee may hold several comma-separated numbers; type is always the fixed string
			// "1".
			param_map.put("callee", mdn);
			param_map.put("type", "1");
			param_map.put("content", content);
			param_map.put("billUrl", billUrl);
			
			
		} catch (Exception e) {
			// The map is created before the try, so the caller never gets null. On failure it gets
			// whatever entries were put so far.
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		// These defaults stand when resp is null: result "1", id "0", desc "connection:fail".
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		
		try{
			if(resp!=null){
				JSONObject json = JSONObject.parseObject(resp);
				// The reply nests a resp object. Only respCode "000000" is success, and then
				// voiceNotify.callId becomes the submit id. Any other code is stored as desc.
				JSONObject respJson = JSONObject.parseObject(json.getString("resp"));
				String code = respJson.getString("respCode");
				if("000000".equals(code)){
					JSONObject voiceNotify = JSONObject.parseObject(respJson.getString("voiceNotify"));
					result = "0";
					smsId = voiceNotify.getString("callId");
				}else{
					desc = code;
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, true);
		}catch (Exception e) {
			e.printStackTrace();
			log.error(resp+"_"+e.getMessage(),e);
			// A submit record is still written after a parse error, carrying the values set before
			// the exception.
			writerSubmit(sendRequest, result, desc, smsId, true);
		}
		return result;
	}
	
	public String sendSms(String send_url, SendRequest sendRequest, String charset,boolean isJson,String Authorization)
	{
		// Stays "1" when mdn is null or empty; then nothing is posted and no submit record is
		// written.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		// The body map is built before the mdn check, so createRequestmap runs even for requests
		// that are then skipped.
		Map<String,String> param_map = createRequestmap(sendRequest);
		/**
		 * 新增请求头字段
		 * Authorization 
		 * 鉴权信息：
		 * Base64 编码（账号ID + 冒号 + 时间戳）
		 */
		Map<String, String> header = new HashMap<String, String>();
		header.put("Authorization", Authorization);
		// "".equals(mdn) is false for null, so testing it before the null check cannot throw.
		if(!"".equals(mdn)&&mdn!=null&&param_map!=null){
			log.info(channelId+","+Thread.currentThread().getName()+":param_map:" + param_map);
			// This preset reply is what processResponse sees if the post throws. It has no resp
			// key, so parsing ends in processResponse's catch, which writes the default failure
			// record.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				if(isJson){
					JSONObject paramJson = null;
					paramJson = JSONObject.parseObject(JSON.toJSONString(param_map));
					// This local param shadows the inherited configuration field inside this
					// block. The posted body is {"voiceNotify": {...map entries...}}.
					JSONObject param = new JSONObject();
					param.put("voiceNotify", paramJson);
					resp = HttpClientUtil.post(send_url, param,"utf-8", header);
				}else{
					// The form branch sends no Authorization header.
					resp =  HttpClientUtil.post(send_url, param_map, charset);
				}
				log.info(channelId+","+Thread.currentThread().getName()+":sendurl:" +send_url+ ",param_map:" 
						+ param_map +",resp:"+resp);
			} catch (Exception e) {
				long duration = (System.currentTimeMillis() - begin);
				log.error(channelId+","+Thread.currentThread().getName()+":param_map:" + param_map+ ",resp:" 
						+e.getMessage()+" ("+duration+"ms)", e);
			}
			try{
				// Runs even after a failed post, so a failed send still gets a submit record.
				result = processResponse(sendRequest, resp);
			}catch (Exception e) {
				long duration = (System.currentTimeMillis() - begin);
				log.error(channelId+","+Thread.currentThread().getName()+":param_map:" + param_map+ ",processResponse:" 
						+e.getMessage()+" ("+duration+"ms)", e);
			}
			long duration = (System.currentTimeMillis() - begin);
			log.info(channelId+","+Thread.currentThread().getName()+":param_map:" + param_map+ ",resp:" + resp+" ("+duration+"ms)");
		}
		return result;
	}
	

}
