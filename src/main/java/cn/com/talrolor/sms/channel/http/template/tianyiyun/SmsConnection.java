/*
 * Sends template SMS to an HTTP endpoint and records each submit result. sendSms applies speed
 * control, creates the template reader on first use and hands off to sendSmsJson. sendSmsJson
 * builds the JSON body through createRequestJson, signs it with a chained HMAC-SHA256 key into
 * eop-* headers, posts it and passes the reply to processResponse. createRequestJson looks up
 * template codes through the reader, so sendSms has to run on an instance before the request is
 * built. The static SimpleDateFormat formatters are shared by every instance and are locked while
 * formatting.
 */
package cn.com.talrolor.sms.channel.http.template.tianyiyun;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	/**
	 * Shared by every instance; sendSmsJson locks each of these formatters while formatting
	 * because SimpleDateFormat keeps mutable state between calls.
	 */
	public static SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	public static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Created by sendSms with the request's channel id and kept for the life of this connection;
	 * it is null until then.
	 */
	private TemplateReadThread templateReadThread = null;
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
    	// A positive speed setting is enforced through controlSpeed; a missing, zero or negative
    	// one falls back to getSpeed.
    	Integer speed = param.getInteger("speed");
		if(speed!=null&&speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		// Only the first call creates the template reader; later calls reuse it.
		if(templateReadThread==null){
			log.info("templateReadThreadStart");
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
    	String send_url=param.getString("sendurl");
    	
		return sendSmsJson(send_url,sendRequest,"UTF-8");
        
    }
    

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public JSONObject createRequestJson(SendRequest sendRequest) {
    	
    	JSONObject param_map = new JSONObject(); 
        try {
        	String content = sendRequest.getContent();
        	String mdn = sendRequest.getMdn();
        	// Only one trailing comma is removed, so "a,b," becomes "a,b".
        	if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
        	String srcId="";
        	String prefix = param.getString("prefix");
         	String callInNumber = sendRequest.getCallMdn();
         	if(prefix!=null&&!"".equals(prefix)){
         		// The prefix is stripped by length, not by comparing text: with prefix "1069" and
         		// calling number "106912" the extendCode is "12". A calling number no longer than
         		// the prefix sends no extendCode.
         		if(callInNumber.length()>prefix.length()) {
         			srcId = callInNumber.substring(prefix.length());
         			param_map.put("extendCode", srcId);
         		}
         		
         	}
         	
         	JSONObject templateParam = new JSONObject();
            // An exact match on the template text wins and supplies its code with no variables;
            // otherwise the pattern matcher is tried, and the variables it extracts fill
            // templateParam.
            String templates[]=containTemplate(content);
            
            // If neither lookup matches, the raw content is sent as the templateCode.
            String newContent=content;
            if(templates!=null){
            	newContent=templates[0];
            }else{
            	TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates = templateStringUtilV2.matcheTemplate(content);
				if(templates!=null){
					String template_str = templates[2];
					Map<String,String> su = templateStringUtilV2.getVarAndKey(content, template_str);
					newContent=templates[0];
					if(su!=null&&su.size()>0){
						String key;
						String value;
						for (Iterator it = su.keySet().iterator(); it.hasNext();) {
							key = (String) it.next();
							value = su.get(key);
							templateParam.put(key, value);
						}
					}
					
				}
            }
            param_map.put("action", "SendSms");
            param_map.put("phoneNumber", mdn);
            param_map.put("signName", getSign(content));
            param_map.put("templateCode", newContent);
            // templateParam is sent as a JSON string, so an empty map goes out as "{}".
            param_map.put("templateParam", templateParam.toJSONString());
            
            log.info("请求参数:"+param_map);
        } catch (Exception e) {
            log.error("fail_" + e.getMessage(), e);
        }
        
        return param_map;

    }
    
	/**
	 * Scans the loaded templates in order and returns the first entry whose element [1] equals the
	 * content exactly, or null if none does; the caller uses element [0] as the template code.
	 * templateReadThread must already exist, because the list is read outside the per-entry try.
	 */
	public String[] containTemplate(String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();
		String[] templates = null;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					templates = list.get(i);
					String template_str = templates[1];

					if (smsContent != null && smsContent.equals(template_str)) {
						return templates;
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e);
				}

			}
		}
		return null;
	}

    /**
     * Returns "0" only when the reply's code is "OK". A null or empty reply keeps result "1",
     * msgId "0" and desc "conn:fail". writerSubmit records the outcome either way, and the catch
     * path writes it with whatever was parsed before the failure.
     */
    public String processResponse(SendRequest sendRequest, String resp) {
    	String result = "1";
    	String msgId="0";
    	String desc = "conn:fail";
    	try{
	        if( resp != null && !"".equals(resp)) {
	        	JSONObject res = JSONObject.parseObject(resp);
	        	msgId = res.getString("requestId");
	        	desc = res.getString("message");
	        	if ("OK".equals(res.getString("code"))) {
	        		result = "0";
	            }
	        	
	        	
	        }
	        
        	log.info("writerSubmit："+"result="+result+" desc="+desc+" smsId="+msgId);
        	writerSubmit(sendRequest, result, desc, msgId, false);
        }catch(Exception e ){
        	log.info("writerSubmit："+"result="+result+" desc="+desc+" smsId="+msgId);
        	writerSubmit(sendRequest, result, desc, msgId, false);
        	e.printStackTrace();
        	log.error(msgId+"_"+e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {

        long begin = 0;
        long time = 0;
        String result = "1";
       
        try{
        	String mdn = sendRequest.getMdn();
        	begin = System.currentTimeMillis();// 开始时间
        	
        	JSONObject param_map = createRequestJson(sendRequest);
        	// The same serialized body is hashed for the signature and posted, so it must not be
        	// rebuilt between the two steps.
        	String body = JSONObject.toJSONString(param_map);
        	String accessKey = param.getString("accessKey");
        	String securityKey = param.getString("securityKey");
        	Date nowdate = new Date();
            
            String singerDate;
            String singerDd;
            // Both stamps come from one Date, so the eop-date header and the date used in key
            // derivation agree.
            synchronized (TIME_FORMATTER) {
                singerDate=TIME_FORMATTER.format(nowdate);
            }
            synchronized (DATE_FORMATTER) {
                singerDd=DATE_FORMATTER.format(nowdate);
            }
            
            String uuId = UUID.randomUUID().toString();
            
            // The signed text has three parts: the request-id and eop-date header lines, an empty
            // query line, and the lowercase hex SHA-256 of the body.
            String CampmocalHeader = String.format("ctyun-eop-request-id:%s\neop-date:%s\n", uuId, singerDate);
            List<String> sortedKeys = new ArrayList<>(param_map.keySet());
            Collections.sort(sortedKeys);
            StringBuilder afterQuery = new StringBuilder();
            String calculateContentHash = getSHA256(body);
            String sigtureStr = CampmocalHeader + "\n" +
                    afterQuery.toString() + "\n" +
                    calculateContentHash;
            log.info("sigtureStr:" + sigtureStr);
            // signing key is derived in turn from the request time, the access key and the date
            byte[] ktime = HmacSHA256(singerDate.getBytes(), securityKey.getBytes());
            byte[] kAk = HmacSHA256(accessKey.getBytes(), ktime);
            byte[] kdate = HmacSHA256(singerDd.getBytes(), kAk);
            // The final HMAC over the signed text, keyed with the derived date key, is
            // Base64-encoded and placed in eop-Authorization with the access key and the list of
            // signed headers.
            String Signature = Base64.getEncoder().encodeToString(HmacSHA256(sigtureStr.getBytes("UTF-8"), kdate));
            String signHeader = String.format("%s Headers=ctyun-eop-request-id;eop-date Signature=%s",
                    accessKey, Signature);
            Map<String, String> header = new HashMap<>();
            header.put("eop-date", singerDate);
            header.put("ctyun-eop-request-id", uuId);
            header.put("eop-Authorization", signHeader);
        	// The post happens only with a non-empty mdn; otherwise the method returns "1" without
        	// writing a submit record.
        	if(!"".equals(mdn)&&mdn!=null&&param_map!=null){
        		// If the post throws, this default reply reaches processResponse. It has no "code"
        		// field, so the submit is recorded as result "1".
        		String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
        		try{
 
	        		 resp = HttpClientUtil.post(send_url,body, "utf-8",header);
		        	 time = System.currentTimeMillis() - begin;// 耗时
		             log.info(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",resp:"+resp+" ("+time+"ms)");
		             }catch(Exception e){
		            	 time = System.currentTimeMillis() - begin;// 耗时
		            	 log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",resp:"+e.getMessage()+" ("+time+"ms)",e);
		             }
		        	try{
		        		result = processResponse(sendRequest,resp);
		        	}catch(Exception e){
                		time = System.currentTimeMillis() - begin;// 耗时
               		 	log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",processResponse:"+e.getMessage()+" ("+time+"ms)",e); 
                	}
        		
        	}
        }catch(Exception e){
        	log.info("error:"+e.getMessage());
        	e.printStackTrace();
        }
        return result;
        
        
    }
    
    /**
     * Returns the text inside the first 【】 pair, so "【Sign】hello" gives "Sign", or an empty string
     * when there is no pair.
     */
    public String getSign(String content) {
		String sign = "";

		Pattern pattern = Pattern.compile("【(.*?)】");
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			sign = matcher.group(1);
		}
		return sign;
	}
    
    
    private static String getSHA256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes(StandardCharsets.UTF_8));
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
    
    /**
     * Integer.toHexString sign-extends negative bytes, so -1 becomes "ffffffff" and is cut to its
     * last two digits "ff". A byte of 5 becomes "5" and is padded to "05", which gives each byte
     * exactly two digits.
     */
    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            String hex = Integer.toHexString(b);
            if (hex.length() == 1) {
                sb.append("0");
            } else if (hex.length() == 8) {
                hex = hex.substring(6);
            }
            sb.append(hex);
        }
        return sb.toString().toLowerCase(Locale.getDefault());
    }
    
    /**
     * A failure to get or initialise the MAC returns null. That null carries through the key chain
     * until the Base64 encoding throws, and sendSmsJson's outer catch then returns "1".
     */
    private static byte[] HmacSHA256(byte[] data, byte[] key) throws Exception {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
