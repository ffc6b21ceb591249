/*
 * Sends one SMS through the Aliyun dysmsapi client by turning free text into a template code plus
 * JSON parameters, then records the submit result. sendSms creates the per-instance
 * TemplateReadThread on first use, applies the configured speed limit and calls sendSmsJson.
 * sendSmsJson extracts the signature and extension code. It resolves the template first by exact
 * text match in containTemplate and then by pattern match in TemplateStringUtilV2, and submits the
 * request. processResponse turns the SDK response body into a result code and writes it through
 * writerSubmit. The string-based createRequestmap and processResponse overrides are not used on
 * this path.
 */
package cn.com.talrolor.sms.channel.http.template.aliyunTem;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.dysmsapi20170525.models.SendSmsResponse;
import com.aliyun.dysmsapi20170525.models.SendSmsResponseBody;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.Common;
import com.aliyun.teautil.models.RuntimeOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("MMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	/**
	 * Set on the first sendSms and reused after that. containTemplate and TemplateStringUtilV2
	 * read templates from it, so sendSmsJson depends on sendSms having run first.
	 */
	private TemplateReadThread templateReadThread = null;


	@Override
	public String sendSms(SendRequest sendRequest) {
		// Locking on channelId stops concurrent first sends from each creating their own
		// TemplateReadThread.
		synchronized (channelId) {
			if(templateReadThread == null) {
				templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
			}
		}

		// A positive configured speed is passed explicitly to controlSpeed; a missing, zero or
		// negative value leaves the choice to getSpeed(param).
		Integer speed = param.getInteger("speed");
		if(speed!=null && speed>0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
				
		String send_url = param.getString("sendurl");   //http://dysmsapi.aliyuncs.com

		return sendSmsJson(sendRequest, "UTF-8");
	}


	public String sendSmsJson(SendRequest sendRequest, String charect) {

		// srcId stays empty unless callMdn is longer than the configured prefix; it is sent as the
		// up-extend code.
		String srcId = "";
		String accessKeyId = param.getString("accessKeyId");
		String accessSecret = param.getString("accessSecret");
		String mdn = sendRequest.getMdn();
		String content = sendRequest.getContent();
		String callMdn = sendRequest.getCallMdn();

		String sign = null;
		// Only content with a full-width opening bracket gets a signature. ReplaceSignUtil
		// extracts it and both bracket characters are stripped, so 【X】 becomes X. Otherwise
		// SignName stays null.
		if(content.contains("【")){
			sign = ReplaceSignUtil.hasSign(content);
			sign = sign.replaceAll("【|】", "");
		}

		// Drops one trailing comma, so "a,b," becomes "a,b".
		if(mdn.endsWith(",")) mdn = mdn.substring(0, mdn.lastIndexOf(","));

		String prefix = param.getString("prefix");
		// Example: prefix "1069" and callMdn "106912" give srcId "12". A callMdn no longer than
		// the prefix leaves srcId empty.
		if(prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
			srcId = callMdn.substring(prefix.length());
		}

		// An empty string is turned into null so setSmsUpExtendCode sends no extension code.
		if("".equals(srcId)) srcId = null;

		Client client = null;

		SendSmsRequest sendSmsRequest;

		try {
			client = 	createClient(accessKeyId, accessSecret);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// CRLF, CR and LF are all normalized to form feed before template matching, so the
		// comparison sees one separator whatever newline style the sender used.
		content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");

		//模板替换  start


		String[] templates = containTemplate(content);
		// newContent starts as the raw text, so when neither lookup finds a template the text
		// itself is sent as the template code with no parameters.
		String newContent = content;
		String var = "";

		if(templates != null) {
			// On an exact match, element 0 of the template row is the code that is sent, and var
			// stays empty, meaning no parameters.
			newContent = templates[0];
			log.info("第一个if中的newContent为："+newContent);
		} else {
			TemplateStringUtilV2 tsu = new TemplateStringUtilV2(templateReadThread);

			templates = tsu.matcheTemplate(content);

			log.info("template为空"+templates);
			if(templates != null) {
				log.info("进入第二个if");
				// Element 2 of the matched row is the pattern; getVarAndKey pulls the variable
				// values out of the content, and they are serialized as a JSON object such as
				// {"name":"x"}.
				String template_str = templates[2];

				Map<String, String> su = tsu.getVarAndKey(content,template_str);

				newContent = templates[0];

				var = JSON.toJSONString(su);
			}
		}
		//模板参数为空，模板变量设置为null
		if("".equals(var)){
			// With no parameters, TemplateParam is set to null instead of an empty string.
			var = null;
		}
		sendSmsRequest = new SendSmsRequest()
				.setPhoneNumbers(mdn)
				.setSignName(sign).setTemplateCode(newContent).setSmsUpExtendCode(srcId).setTemplateParam(var);


		RuntimeOptions runtime = new RuntimeOptions();

		SendSmsResponse send = null;
		try {
			// SDK errors are logged and not rethrown, so send stays null after any failure.
			send = client.sendSmsWithOptions(sendSmsRequest, runtime);
		} catch (TeaException error) {
			log.info(Common.assertAsString(error.message));
		} catch (Exception _error) {
			TeaException error = new TeaException(_error.getMessage(), _error);
			log.info(Common.assertAsString(error.message));
		}
		long begin = System.currentTimeMillis(); // begin

		String result = "";

		SendSmsResponseBody resp = null;

		try {
			// After a failed send, send is null and getBody throws. The catch logs it and resp
			// stays null, so processResponse records a failure.
			resp = send.getBody();
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId+","+Thread.currentThread().getName()+":param:"+JSONObject.toJSONString(sendSmsRequest)+",resp:"+JSONObject.toJSONString(resp) + " ("+duration+"ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId+","+Thread.currentThread().getName()+":param:"+JSONObject.toJSONString(sendSmsRequest)+",resp:"+e.getMessage() + " ("+duration+"ms)",e);
		}

		result = processResponse(sendRequest,resp);

		return result;
	}

	/**
	 * 使用AK&SK初始化账号Client
	 * @param accessKeyId
	 * @param accessKeySecret
	 * @return Client
	 * @throws Exception
	 */
	public static Client createClient(String accessKeyId, String accessKeySecret) throws Exception {
		// Each call builds a new Client on the fixed SMS endpoint; sendSmsJson creates one for
		// every message.
		Config config = new Config()
				// 您的AccessKey ID
				.setAccessKeyId(accessKeyId)
				// 您的AccessKey Secret
				.setAccessKeySecret(accessKeySecret);
		// 访问的域名
		config.endpoint = "dysmsapi.aliyuncs.com";
		return new Client(config);
	}


	/**
	 * @Description 无模板则返回null
	 * @param smsContent 短信内容
	 */
	public String[] containTemplate(String smsContent) {

		// Returns the first row whose element 1 equals the content exactly. Returns null when the
		// list is empty, nothing matches or the content is null. A row that throws, for example
		// one with fewer than two elements, is logged and skipped.
		List<String[]> list = templateReadThread.getTemplate();

		if (list ==null || list.size()<=0){
			return null;
		}

		for (int i = 0; i < list.size(); i++) {
			try {
				String[] templates = list.get(i);
				String template_str = templates[1];
				//模板对比内容
				if(smsContent != null && smsContent.equals(template_str)){
					return templates;
				}
			} catch (Exception e) { // 任何异常，表示模板未通过
				e.printStackTrace();
				log.error("audit template:" + e);
			}
		}
		return null;
	}
	
	public String processResponse(SendRequest sendRequest, SendSmsResponseBody resp) {
		// Defaults describe a connection failure. Only code "OK" sets result "0" and takes bizId
		// as smsId; any other code keeps "1" with the provider message as desc.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";

		//解析resp
		try {
			if(resp != null) {
				if("OK".equals(resp.getCode())) {
					result = "0";
					smsId = resp.getBizId();
				} else {
					desc = resp.getMessage();
				}
			} 
			writerSubmit(sendRequest, result, desc, smsId, true);
		} catch (Exception e) {
			// writerSubmit runs exactly once on either path, so every attempt is recorded even
			// when reading the body throws.
			writerSubmit(sendRequest, result, desc, smsId, true);
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(), e);
		}
		return result;
	}
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();

		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {	
		return null;
	}
}
