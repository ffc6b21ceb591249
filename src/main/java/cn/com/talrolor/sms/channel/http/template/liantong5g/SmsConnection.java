/*
 * Sends SMS as JSON to a gateway's /engineSendPre/sms/send endpoint. sendSms applies speed
 * control; sendSmsJson then builds the body via createRequestJSON, signs the request headers,
 * posts the request and passes the raw response to processResponse, which records the submit
 * outcome. The body carries a templateId and a "mobiles" object whose AUTO value lists the
 * numbers, optionally with template variables. The template list comes from a TemplateReadThread
 * that is created on the first send and kept for the life of the instance.
 */
package cn.com.talrolor.sms.channel.http.template.liantong5g;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SMSChannelSignReadThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat
			.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat
			.getInstance("yyyyMMdd");

	/**
	 * One speed controller per connection instance, used before every send.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	private TemplateReadThread templateReadThread = null;
	
	private static SMSChannelSignReadThread channelSignReadThread = null;


	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");

		// Created lazily with the first request's channelId; later requests reuse it even if their
		// channelId differs.
		if (templateReadThread == null) {
			log.info("templateReadThreadStart");
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
	
		// 速度控制
		Integer speed = param.getInteger("speed");
		// A positive configured speed throttles via controlSpeed; otherwise getSpeed is called
		// with the same param.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		
		send_url += "/engineSendPre/sms/send";
		
		String response = this.sendSmsJson(send_url, sendRequest, "UTF-8");
		
		return response;
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		// sendSms always goes through sendSmsJson, so no form map is built here.
		return null;
	}

	@Override
	public JSONObject createRequestJSON(SendRequest sendRequest) {
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		JSONObject param_json = new JSONObject();
		try {
			String srcId = "";

			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();

			// Drops one trailing comma, so "138,139," becomes "138,139".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			// srcId is the caller number with the configured prefix cut off, and only when the
			// number is longer than the prefix.
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			
			// An exact text match against a stored template is tried first; a variable-pattern
			// match is tried only when there is none.
			String[] templates = this.containTemplate(content);
			String templateId = null;
			
			JSONObject AUTO = new JSONObject();
			// The default AUTO value is the plain number list, used for exact template matches or
			// when no variables are extracted.
			AUTO.put("AUTO", mdn);//号码|变量名=变量值|...
			param_json.put("mobiles", AUTO);
			
			if (templates != null) {
				templateId = templates[0];
				log.info("第一个if中的templateId为："+templateId);
			} else {
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates = templateStringUtilV2.matcheTemplate(content);
				log.info("templates:"+JSONArray.toJSONString(templates));
				if (templates != null) {
					String template_str = templates[2];
					Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
					log.info("su:"+su);
					
					templateId = templates[0];
					
					if (su != null && su.size() > 0) {
						// 匹配替换变量拼接
						StringBuilder stringBuilder = new StringBuilder();
						Iterator<String> it = su.keySet().iterator();
						while (it.hasNext()) {
							String key = it.next();
							String value = su.get(key);
							stringBuilder.append(key+"="+value+"|");
							
						}
						String str = stringBuilder.toString();
						if (str.endsWith("|")){
							str = str.substring(0, str.length()-1);
						}
						
						stringBuilder = new StringBuilder();
						String[] mdns = mdn.split(",");
						for(String m : mdns) {
							stringBuilder.append(m);
							stringBuilder.append("|");
							stringBuilder.append(str);
							stringBuilder.append(",");
						}
						
						String tmp = stringBuilder.toString();
						if (tmp.endsWith(",")) {
							tmp = tmp.substring(0, tmp.length()-1);
						}
						
						AUTO.put("AUTO", tmp);
						param_json.put("mobiles", AUTO);
					}
				}
			}
			
			String custAppId = param.getString("custAppId");
            String custPwd = param.getString("custPwd");
            String serviceType = param.getString("serviceType");
            
            String uuid = UUID.randomUUID().toString().replace("-", "");
			long t = System.currentTimeMillis();
    	
			param_json.put("templateId", templateId);//模板ID
			param_json.put("batchNo", uuid);//上游业务流水
			param_json.put("serviceType", serviceType);
			} catch (Exception e) {
				log.error("md5 password fail_"+e.getMessage(), e);
			}
		
		return param_json;
	}
	
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		// Stays "1", meaning failure, unless processResponse runs and reports success;
		// createRequestJSON as written always returns an object, so the null check passes.
		String result = "1";

		long begin = System.currentTimeMillis();
		JSONObject param_json = this.createRequestJSON(sendRequest);
		Map<String, String> header = new HashMap<>();
		if (param_json != null) {
			String resp = null;

			try {
				
				String custAppId = param.getString("custAppId");
	            String custPwd = param.getString("custPwd");
				// The timestamp and nonce made here are the exact values hashed below and sent in
				// the timestamp and nonce headers.
				long t = System.currentTimeMillis();
				String uuid = UUID.randomUUID().toString().replace("-", "");
				
				//2. hash算法为sha256得到32字节数据data
	    	    String sha256Hex = DigestUtils.sha256Hex(custAppId+custPwd+t+uuid);
	    	    //3. md5(data) 生成 16进制小写的字符串
	    	    String token = MD5Util.getMD5(sha256Hex);
	    	    
		        header.put("custAppId", custAppId);//用户注册后分配的账号
		        header.put("timestamp", t+"");//时间戳
				header.put("nonce", uuid);//发送请求时由客户端生成的一串长度是32位的随机英文字符或数字
				header.put("signature", token);//签名
				header.put("version", "v1");//版本号
				
				// If the post throws, resp stays null and is still handed to processResponse.
				resp = HttpClientUtil.post(send_url, param_json, "utf-8", false, header);

				
				long duration = System.currentTimeMillis() - begin;
				log.info(
						channelId + ","
								+ Thread.currentThread().getName() + ",sendUrl:" + send_url + ",param:" + param_json
								+ ",header:" + JSONObject.toJSONString(header) + ",resp:" + resp + " (" + duration
								+ "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(
						channelId + ","
								+ Thread.currentThread().getName() + ",sendUrl:" + send_url + ",param:" + param_json
								+ ",header:" + JSONObject.toJSONString(header) + ",resp:" + e.getMessage() + " ("
								+ duration
								+ "ms)",
						e);
			}

			try {
				// Exceptions from processResponse are logged and leave result at "1".
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + "发送响应处理异常！resp：" + resp+",error:" + e.getMessage() + " ("+ duration +"ms)",e);
			}
		}

		
		return result;
	}
	

	/**
	 * Writes exactly one submit record, in the finally block, even when parsing fails. No response
	 * gives result "1", desc "conn:fail" and submitCode "0"; retCode "0" gives result "0" with
	 * bizMsgId as submitCode; any other code keeps "1" and takes errorMsg as desc.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";

		String submitCode = "0";
		String desc = "conn:fail";


		try {
			if (resp != null) {
				
				//{
				//	  "retCode": "0",
				//	  "errorMsg": "成功",
				//	  "content": {
				//	    "bizMsgId": "2252849"
				//	  }
				//	}
				JSONObject jsonObject = JSONObject.parseObject(resp);
				
				String retCode = jsonObject.getString("retCode");
				JSONObject content = jsonObject.getJSONObject("content");
				
				if("0".equals(retCode)) {
					result = "0";
					submitCode = content.getString("bizMsgId");
					
				}else {
					desc = jsonObject.getString("errorMsg");
				}
			}

		} catch (Exception e) {
			log.error(submitCode + "_" + e.getMessage(), e);
		} finally {
			writerSubmit(sendRequest, result, desc,submitCode, true);
		}

		return result;
	}

	
	/**
	 * Encodes the string's UTF-8 bytes as standard Base64, returning "" only if UTF-8 were
	 * unsupported.
	 */
	public String Base64(String st) {
		String base="";
		try {
			base = Base64.getEncoder().encodeToString(st.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;
	}
	

	/**
	 * Returns the first stored template whose text at index 1 equals the content exactly. A
	 * malformed entry is logged and skipped, and an empty list or no match gives null.
	 */
	public String[] containTemplate(String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			String[] templates;
			for (int i = 0; i < list.size(); i++) {
				try {
					templates = list.get(i);
					String template_str = templates[1];
					if (smsContent != null && smsContent.equals(template_str)) {
						return templates;
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:"+e);
				}
			}
		}

		return null;
	}

	/**
	 * Counts segments: up to 160 UTF-8 bytes is one segment, and longer text uses 154-byte
	 * segments, so 161 bytes gives (160/154)+1 = 2 and 400 bytes gives (399/154)+1 = 3; on error
	 * it returns 1.
	 */
	public int get160byteLen(String smsContent) {
		int length = 1;

		try {
			int byte_len = smsContent.getBytes("utf-8").length;

			if (byte_len <= 160) {
				length = 1;
			} else {
				length = (byte_len - 1) / 154 + 1;
			}
		} catch (Exception e) {
			log.error("get160byteLen error:" + e.getMessage(), e);
		}

		return length;
	}


}
