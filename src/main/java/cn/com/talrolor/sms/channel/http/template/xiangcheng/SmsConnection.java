/*
 * Sends one SMS by matching its text against regex templates held by a shared template reader,
 * pulling the placeholder values out of the text, and pushing them through the WoMail SDK as both
 * SMS and email template context. sendSms first throttles, then builds an SDK client from the
 * channel params and turns line breaks into form feeds. It then lets matcheTemplate pick the first
 * template row whose regex matches. With no match, writerFailRecord queues a failure record for
 * every recipient and part. Otherwise TemplateStringUtil extracts the values, the push is made,
 * and processResponse records the outcome from the returned SMS task id. The static
 * templateReadThread is shared by all instances and must be set before matcheTemplate runs.
 */
package cn.com.talrolor.sms.channel.http.template.xiangcheng;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.womail.openplatform.client.WoMailOPSDK;
import com.asiainfo.womail.openplatform.client.model.SendEmailAndSmsResponse;
import com.asiainfo.womail.openplatform.client.request.PushRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private static TemplateReadThread templateReadThread = null;
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		// 速度控制
		Integer speed = param.getInteger("speed");
		// A positive configured speed throttles this call through controlSpeed. A missing or
		// non-positive value takes the getSpeed path with the same params instead.
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("send_url");
		String username = param.getString("username");
		String password = param.getString("password");
		String appId = param.getString("appId");

		WoMailOPSDK sdk = new WoMailOPSDK(username, password, send_url);

		String mdn = sendRequest.getMdn();
		String smsContent = sendRequest.getContent();
		// CRLF is replaced first, so a pair yields one form feed rather than two: "a\r\nb" becomes
		// "a\fb".
		smsContent = smsContent.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
		// The reader is created once for the whole class from the first request's channel id.
		// Later requests with other channel ids reuse it.
		if(templateReadThread==null){
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		 String [] template = matcheTemplate(smsContent);
		 // With no matching template, result "1" is recorded for each recipient and part, and the
		 // SDK is never called.
		 if(template ==null){
			 String result="1";
			 String desc="GB:0013";
			 writerFailRecord(sendRequest, result, desc);
			 return result;
		 }
		 
		// Row layout: [0] is the regex used by matcheTemplate, [1] the placeholder template, [2]
		// the SMS template id, [3] the email template id. A row therefore needs at least four
		// entries.
		String template_str = template[1];
		String smsTemplateId = template[2];
		String emailTemplateId = template[3];
		log.info(template_str+"|"+smsTemplateId+"|"+emailTemplateId);
		// 模板参数
		Map<String, String> su = TemplateStringUtil.getVarAndVal(smsContent, template_str);
		String jsonStr = JSONObject.toJSONString(su);

		SendEmailAndSmsResponse resp = sdk.push().sendNcEmailAndSmsTask(new PushRequest.SendNcEmailAndSmsTask()
                .setAppId(appId)
                .setEmailTemplateId(emailTemplateId)
                .setSmsTemplateId(smsTemplateId)
                .setRecipient(mdn)
                .setEmailTemplateContext(jsonStr)
                .setSmsTemplateContext(jsonStr));
		log.info(resp.getEmailTaskId()+"|"+resp.getSmsTaskId()+"|"+resp.getSmsSequenceId()+"|"+jsonStr);
		// Success is judged only by whether an SMS task id came back.
		String result = processResponse(sendRequest, resp.getSmsTaskId());
		return result;
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		// Always empty; sendSms builds its request through the SDK rather than through this map.
		Map<String, String> param_map = new HashMap<String, String>();
		return param_map;
	}

	/**
	 * 发送结果
	 * 
	 * @param sendRequest
	 * @param taskId
	 * @return
	 */
	public String processResponse(SendRequest sendRequest, String taskId) {
		// Defaults describe a failure, so a null task id is recorded as result "1", smsId "0". If
		// writerSubmit throws, the error is logged and the returned result still reflects the task
		// id.
		String result = "1";
		String smsId = "0";
		String desc = "connection:fail";
		try {
			if (taskId != null) {
				result = "0";
				smsId = taskId;
				desc = "success";
			}
			writerSubmit(sendRequest, result, desc, smsId, true);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(taskId +"_"+ e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Queues one JSON snapshot per recipient per part. For mdn "138,139" and size 2 the msgIds are
	 * 0_138_0, 0_138_1, 1_139_0, 1_139_1. A size of 0 queues nothing.
	 */
	public void writerFailRecord(SendRequest sendRequest,String result,String desc){
		try{
			int size = sendRequest.getSize();
			String mdn_str = sendRequest.getMdn();
			if(mdn_str!=null){
				String mdns [] = mdn_str.split(",");
				if(mdns!=null && mdns.length>0){
					for(int j=0;j<mdns.length;j++){
						String mdn = mdns[j];
						for (int i = 0; i < size; i++) {
							String msgId = j+"_"+mdn+"_"+i;
							// The same request object is mutated on each pass and serialized
							// before the next change, so its mdn ends up as the last recipient.
							sendRequest.setResult(result);
							sendRequest.setNum(i);
							sendRequest.setMdn(mdn);
							sendRequest.setMsgId(msgId);
							sendRequest.setSendTime(System.currentTimeMillis());
							sendRequest.setResult_resc(desc);
							String sendJson = JSON.toJSONString(sendRequest);
							waitToWriteSubmitRespQue.putQ(sendJson);
						}
					}

				}
			}
		}catch(Exception e){
			e.printStackTrace();
			log.error("_"+e.getMessage(), e);
		}
	}


	/**
	 * Compiles each row's first entry as a regex and requires a full match against the trimmed
	 * content; the first matching row wins. A row that throws, such as one with a bad pattern, is
	 * logged and skipped. Returns null when nothing matches or the list is empty.
	 */
	public static String[] matcheTemplate(String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					String[] templates = list.get(i);
					String template_str = templates[0];
					log.info("<"+template_str+"><"+smsContent+">");
					if (smsContent == null) {
						continue;
					}
					// 校验短信签名模版
					Pattern pattern1 = Pattern.compile(template_str);
					Matcher matcher1 = pattern1
							.matcher(smsContent.trim());
					if(matcher1.matches()){
						return templates;
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e);
				}
			}
			log.debug("isMatch:" + false);
		} else {
			log.debug("isMatch:" + false);
		}
		return null;
	}
	
}
