/*
 * Builds one JSON send request per SMS, posts it to the channel's configured sendurl and turns the
 * reply into a submit record. sendSms(SendRequest) first starts the template and signature
 * readers. createRequestJson then resolves the template id, the template variables and the
 * signature id. The three-argument sendSms applies speed control, posts the request and hands the
 * reply to processResponse, which writes the submit result. Channel settings such as sendurl,
 * sentType, apikey, secret, prefix and speed are read from the inherited param object.
 */
package cn.com.talrolor.sms.channel.http.template.rongtianSms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SMSChannelSignReadThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Held per connection instance, so its speed limiting spans every call made on this object.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	/**
	 * Created lazily on the first sendSms(SendRequest) call and reused afterwards. containTemplate
	 * and createRequestJson read it, so that call has to come first.
	 */
	private TemplateReadThread templateReadThread = null;
	/**
	 * Created lazily in the same way. Its template map goes from signature text to the signature
	 * id that is sent as sign_id.
	 */
	private SMSChannelSignReadThread channelSignReadThread = null;
	
			
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		if (templateReadThread == null) {
			log.info(channelId + "," + "rongtianSms templateReadThreadStart");
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		if (channelSignReadThread == null) {
			channelSignReadThread = new SMSChannelSignReadThread(channelId);
		}
		return sendSms(send_url, sendRequest, "UTF-8");
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}

	
	
	public JSONObject createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
		JSONObject param_json = new JSONObject();
		try {
			 
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
	       
	         // Every line break style becomes a form feed, and \r\n counts as a single break:
	         // "a\r\nb" becomes "a\fb" and not "a\f\fb".
	         content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			
			String callMdn = sendRequest.getCallMdn();
	
			String spId = sendRequest.getSpId();
	
			// Only one trailing comma is dropped, so "a,b," becomes "a,b".
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			} 
			
			long begin = System.currentTimeMillis();
			
			String[] templates = containTemplate(content);
			
			String templateId = "";
			String characters = "";
			
			String sentType = param.getString("sentType");
			
			// In template mode the text is first matched exactly against the stored templates.
			// Pattern matching is tried only when there is no exact match, and if that fails too,
			// null is returned and nothing is sent.
			if ("template".equals(sentType)) {
				if (templates != null) {
					// An exact match leaves characters empty, since a literal template text
					// carries no variables.
					templateId = templates[0];//模板id 
					log.info(channelId + "," + "taskId:" + sendRequest.getTaskId() + ",mdn:" + sendRequest.getMdn()
							+ "," + "第一个if中的templateId为：" + templateId + "," + "t:" + (System.currentTimeMillis() - begin)
							+ "ms");
				} else {
					long begin2 = System.currentTimeMillis();
					TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(
							templateReadThread);
					// In the returned array, element 0 is taken as the template id and element 2
					// is the pattern text handed to getVarAndKey.
					templates = templateStringUtilV2.matcheTemplatePattern(content);
	
					//模板未匹配
					if (templates == null) {
						log.info(channelId + ",taskId:" + sendRequest.getTaskId() + ",mdn:"
								+ sendRequest.getMdn() + ", template not match!");
						return null;
					}
					

					log.info(channelId + "," + "taskId:" + sendRequest.getTaskId() + ",mdn:" + sendRequest.getMdn()
							+ "," + "进入第二个if" + "," + "t:" + (System.currentTimeMillis() - begin2) + "ms");
					
					String template_str = templates[2];
					Map<String,String> su = templateStringUtilV2.getVarAndKey(content,template_str);
					log.info("su:"+su);
					templateId = templates[0];//模板id 
					// 变量值按 v1, v2, ... 的顺序以 "||" 拼接
					for(int i=0;i<su.size();i++){
						String value = su.get("v"+(i+1)); 
						if(!StringUtil.isNullOrEmpty(characters)){
							characters+="||";
						}
						characters+=value;
					}
	
				}
			}
			
			// The signature is taken from the original content, not the line-break-normalised
			// copy. An unknown signature makes the method return null, so no request is built.
			String sign = ReplaceSignUtil.hasSign(sendRequest.getContent());
			String signId = channelSignReadThread.template.get(sign);
			if (StringUtil.isNullOrEmpty(signId)) {
				log.info(channelId + "," + "taskId:" + sendRequest.getTaskId() + "," + "mdn:"
						+ sendRequest.getMdn() + "," + "sign:" + sign + ", sign not match!");// 签名未匹配
				return null;
			}
	
			String apikey = param.getString("apikey");
			String secret = param.getString("secret");

			long timemillis =  System.currentTimeMillis();
			
			
			param_json.put("apikey", apikey);
			param_json.put("secret", secret);
			param_json.put("mobile", mdn);
		    param_json.put("sign_id", signId);//签名对应的签名ID
		    if("template".equals(sentType)){
		    	param_json.put("template_id", templateId);//模板id
			    param_json.put("content", characters);//模板对应参数
		    } else {
		    	// Outside template mode the signature text is cut out of the body, because the
		    	// signature travels separately as sign_id.
		    	if(!StringUtil.isNullOrEmpty(sign)) {
					content = content.replace(sign, "");
		    	}
		    	param_json.put("content", content);//真实内容
		    }
		} catch (Exception e) {
			log.error(channelId + ",taskId:" + sendRequest.getTaskId() + ",mdn:" +
					sendRequest.getMdn() + ",error:" + e.getMessage(), e);
		}
		return param_json;
	}
	
	/**
	 * The send path of this class calls the three-argument overload instead.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}
	
	public String processResponse(SendRequest sendRequest, String resp, String mdn) {
		// These defaults are written when resp is null: result "1", desc "conn:fail", smsId "0".
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				Integer code = res.getInteger("code");
				// {"code":0,"msg_no":"A1"} gives result "0" and smsId "A1". {"code":-1,"msg":"x"}
				// gives result "-1" and desc "x". A reply without a code keeps result "1".
				if (code != null && 0 == code) {
					result = "0";
					smsId = res.getString("msg_no");
				} else {
					if (code != null) {
						result = code+ "";
					}
					desc = res.getString("msg");
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			// If parsing throws, the submit is still written, with the current values and desc
			// "resp null".
			writerSubmit(sendRequest, result, "resp null", smsId, false);
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		
		JSONObject param_json = createRequestJson(sendRequest);
		// An empty or null mdn writes nothing and returns "1".
		if (!"".equals(mdn) && mdn != null) {
			if (param_json != null && param_json.size() > 0) {
				// If the post throws, this placeholder reaches processResponse. It has no code
				// field, so the result stays "1" and desc becomes its absent msg, which is null.
				String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
				// 日志中不输出 secret
				JSONObject log_json = (JSONObject) param_json.clone();
				log_json.remove("secret");
				 
				Integer speed = param.getInteger("speed");
				// Throttling runs before every post. A positive speed goes to controlSpeed, and
				// any other value, including an absent one, leads to getSpeed on the same config.
				if (speed != null && speed > 0) {
					speedUtil.controlSpeed(speed, param);
				} else {
				  speedUtil.getSpeed(param);
				}
				
				long begin2 = System.currentTimeMillis();
				try {
					resp = HttpClientUtil.post(send_url, param_json, charset);
					
					long end = System.currentTimeMillis();
					long t2 = end - begin2;
					log.info("sendurl:" + send_url + ",channelId:" + channelId  + ",param:" + log_json +  ",resp:" + resp + ",t:" + t2 + "ms");
				} catch (Exception e) {
					long end = System.currentTimeMillis();
					long t2 = end - begin2;
					log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + log_json + ",resp:" + resp + ",t:" + t2+ "ms,error:" + e.getMessage(), e);
				}
				try {
					result = processResponse(sendRequest, resp, mdn);
				} catch (Exception e) {
					log.error(channelId + ":" + "param:" + log_json + ",processResponse:" + e.getMessage(), e);
				}
			} else {
				// "2" marks a request that could not be built: a template or signature did not
				// match, or building failed.
				writerSubmit(sendRequest, "2", "param null", "0", false);
			}
		}
		return result;
	}
	
	
	private String[] containTemplate(String smsContent) {
		// Each entry's element 1 is compared with the whole text using equals, and the first equal
		// entry is returned. An entry that throws is logged and skipped. The result is null when
		// the list is null or empty or nothing matches.
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					String[] templates = list.get(i);
					String template_str = templates[1];
					if (smsContent != null) {
						if (smsContent.equals(template_str)) {
							log.info("<" + templates[0] + ">" + "<" + smsContent + ">");
							return templates;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e);
				}
			}
			return null;
		}
		return null;
	}

}
