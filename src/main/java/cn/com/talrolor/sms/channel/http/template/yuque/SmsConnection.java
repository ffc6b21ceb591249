/*
 * Sends one SMS through a template-based HTTP API and records the submit result. sendSms creates
 * the channel's TemplateReadThread on first use and applies rate limiting. sendSmsJson then builds
 * the request map with createRequestmap, which tries an exact template match through
 * containTemplate and otherwise a variable match. It signs the parameters and x- headers with
 * HMAC-MD5, POSTs them as JSON, and hands the reply to processResponse, which calls writerSubmit.
 * containTemplate and createRequestmap read templateReadThread, so sendSms must have run on this
 * instance before either is called.
 */
package cn.com.talrolor.sms.channel.http.template.yuque;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.RandomNum;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
	
	/**
	 * Created once per instance, with the channel id of the first request sent; later requests
	 * reuse it.
	 */
	private TemplateReadThread templateReadThread =null;
	/**
	 * Static, so one rate limiter is shared by every instance of this class.
	 */
	private static SpeedControlUtil speedUtil= new SpeedControlUtil();

	public  String sendSms(SendRequest sendRequest) {
		if (templateReadThread==null) {
			templateReadThread=new TemplateReadThread(sendRequest.getChannelId());
		}
		
		// A positive "speed" value throttles through controlSpeed; a missing, zero or negative
		// value falls back to getSpeed(param).
		Integer speed = param.getInteger("speed");
		if (speed != null && speed.intValue() > 0) {
			speedUtil.controlSpeed(speed, param);
		}else {
			speedUtil.getSpeed(param);
		}
		
		String send_url=param.getString("sendurl");
		
		return sendSmsJson(send_url, sendRequest,"UTF-8");
	}

	/**
	 * Fills phones, templateCode and upExtendCode, and templateParam when variables were
	 * extracted; any exception is logged and the map is returned as far as it got, possibly empty.
	 */
	public  Map<String, String> createRequestmap( SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		
		try {
			String content = sendRequest.getContent();
			String time = fastd.format(new Date());
			String srcId = "";

				String callBackUrl = param.getString("callBackUrl");
				String callMdn = sendRequest.getCallMdn();
				String userid = sendRequest.getCallMdn();
			String mobile = sendRequest.getMdn();
			userid=	sendRequest.getCallMdn();
			String prefix = param.getString("prefix");
			// Strips as many leading characters as the prefix has, without checking they match:
			// prefix "1069" and callMdn "106912" give "12". With no prefix, or a callMdn no longer
			// than the prefix, srcId stays empty.
			if (prefix != null && !"".equals(prefix)) {// 号码有前缀
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			} 
				// CRLF is replaced first so it becomes one \f rather than two; templates are
				// compared against this normalized text.
				content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			String[] templates = containTemplate(content);
			String newContent=content;
			// An exact match sends templates[0] as the code and sends no templateParam.
			if (templates!=null) {
				newContent=templates[0];
				log.info("第一个if中的newContent为：" +newContent);
			}else {
				// If nothing matches exactly, templates[2] is the template text that getVarAndKey
				// uses to pull variable values out of the content.
				TemplateStringUtilV2 templateStringUtilV2=new TemplateStringUtilV2(templateReadThread);
				templates =templateStringUtilV2.matcheTemplate(content);
				log.info("template为空"+templates);
				if (templates!=null) {
					log.info("进入第二个if");
					String template_str=templates[2];
					Map<String, String> su=   templateStringUtilV2.getVarAndKey(content,template_str);
					newContent=templates[0];
					JSONArray templateParam=new JSONArray();
					if (su!=null&&su.size()>0) {
						// Values go into templateParam in the map's iteration order.
						for (Map.Entry<String, String> entry : su.entrySet()) {
							String v=entry.getValue();
					/*	[接口运维] 【测试】13 需要处理成: 13*/
							if(v.contains("】")){
								v=v.substring(v.indexOf('】')+1);
							}

							templateParam.add(v);
						}
						param_map.put("templateParam", templateParam.toJSONString());
					}
				}

			}

			param_map.put("phones", mobile);
			// When no template matches at all, the normalized content itself is sent as
			// templateCode.
			param_map.put("templateCode", newContent);
			param_map.put("upExtendCode", srcId);

		} catch (Exception e) {
			log.error("fail_" + e.getMessage(), e);
		}

        return param_map;
	}

	/**
	 * Scans the loaded templates in order and returns the first whose element [1] equals the
	 * content exactly. Returns null for a null or empty list, null content, or no match. An entry
	 * that throws, such as one with fewer than two elements, is logged and skipped.
	 */
	public String[] containTemplate( String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();

		if (list == null || list.size()<=0) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			try {
				String[] templates = list.get(i);
				String template_str=templates[1];
				if (smsContent == null || !smsContent.equals(template_str)) {
					continue;
				} else {
					return templates;
				}

			} catch (Exception e) {
				e.printStackTrace();
				log.error(("audit template:"+e));
			}

		}
		return null;
	}
	/**
	 * Returns "0" only when "code" reads as "200", taking msgId from the nested data JSON. Any
	 * other code gives "1" with the reply's message as desc, and a null reply keeps "conn:fail".
	 * writerSubmit runs once either way, and in the catch path it receives whatever values were
	 * set before the failure.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1", msgId = "0", desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				if ("200".equals(res.getString("code"))) {
					String data = res.getString("data");
					JSONObject dataJson = JSONObject.parseObject(data);
					result = "0";
					msgId = dataJson.getString("msgId");
				} else {
					desc = res.getString("message");
				}
			}
			writerSubmit(sendRequest, result, desc, msgId, false);// 存入submit
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, msgId, false);
			e.printStackTrace();
			log.error(msgId + "_" + e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,String charset) {
		
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		
		Map<String, String> headers = new HashMap<String, String>();
		
		// The API key travels as a header, while AccessKey serves only as the HMAC secret and is
		// never sent.
		String apiKey = param.getString("apiKey");
		String secret = param.getString("AccessKey");
		headers.put( "x-api-key", apiKey ) ;
		headers.put( "x-sign-method", "HmacMD5" ) ;
		headers.put( "x-nonce", RandomNum.getRandomNickname(10)) ;
		headers.put( "x-timestamp", String.valueOf(System.currentTimeMillis()) ) ;
		// the signature covers the request parameters and the x- headers, sorted by key
		SortedMap<String, Object> sortedMap = new TreeMap<>(param_map);
		headers.forEach((k,v)-> sortedMap.put(k, v));
		// x-sign is added after the headers were copied into sortedMap, so the signature does not
		// cover itself.
		headers.put( "x-sign", getSignature(secret,sortedMap )) ;
	
		// No request is sent and nothing is written to submit; the caller just gets "1".
		if ("".equals(mdn) || mdn == null || param_map == null) {
			return result;
		}

		// If the POST throws, this placeholder has no "code" field, so processResponse reports
		// "1".
		String resp="{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
		try {
			// The body is param_map converted to a JSON object, so templateParam goes out as a
			// JSON string value, not a nested array.
			resp = HttpClientUtil.post(send_url, JSONObject.parseObject(JSON.toJSONString(param_map)), charset,false,headers);
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ":param:"
					+ JSONObject.parseObject(JSON.toJSONString(param_map)) + ",resp:" + resp + " (" + duration + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map
					+ ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}
		
		// Failures while handling the reply are logged here, so the method still returns, with
		// result left at "1".
		try {
			result = processResponse(sendRequest, resp);
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + param_map
					+ ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			
		}
		
		return result;
	}
	/**
	 * Joins entries as key=value in TreeMap order, so uppercase sorts before lowercase, then drops
	 * the trailing "&". Example order: phones, templateCode, upExtendCode, x-api-key, x-nonce,
	 * x-sign-method, x-timestamp. A null value is written as "null".
	 */
	public static  String getSignature(String secret, SortedMap<String, Object> sortedMap){
		StringBuffer  plainText = new StringBuffer ();
	    for(Map.Entry entry : sortedMap.entrySet()){
	        plainText.append(entry.getKey() +"=" +entry.getValue());
	        plainText.append("&");
	    }
	 
	    if (StringUtils.isNotBlank(plainText.toString())) {
	        plainText.deleteCharAt(plainText.length() - 1);
	    }
        String encodeResult=encode(secret,plainText.toString());
        return encodeResult;
	}
	 /**
	  * Computes HMAC-MD5 over the data using the UTF-8 bytes of the key and returns it as 32
	  * lowercase hex characters. Missing-algorithm and bad-key errors are rethrown as
	  * IllegalStateException.
	  */
	 public static String
	    encode( 
	            String key, 
	            String data
	    ) {
	 
	        try {
	            Mac
	              md5_HMAC =
	                Mac.getInstance(
	                  "HmacMD5"
	                );
	 
	            SecretKeySpec secret_key = new SecretKeySpec(
	                key.getBytes(
	                    StandardCharsets.UTF_8
	                ),
	                "HmacMD5"
	            );
	            md5_HMAC.init(secret_key);
	 
	            return Hex.encodeHexString(
	              md5_HMAC.doFinal(
	                data.getBytes(
	                    StandardCharsets.UTF_8
	                )
	              )
	            );
	        } catch (
	          java.security.NoSuchAlgorithmException |
	          java.security.InvalidKeyException e
	        ) {
	            throw new IllegalStateException(e);
	        }
	    }


	 /**
	  * Prints the part of the sample after the first 】, the same cut createRequestmap applies to
	  * template variables.
	  */
	 public static void main (String[] args) {
			String text="【测试】13";

		System.out.println(text.substring(text.indexOf('】') + 1));
	}

}
