/*
 * Sends SMS through the Baidu Cloud SMS client and records the submit result for each recipient.
 * sendSms lazily creates the template and signature readers and applies the channel's speed
 * control. It then calls sendSmsJson, which builds a SendMessageV3Request through
 * createRequestJson and sends it with a client built for that one call. The response goes to the
 * SDK-typed processResponse, which writes submit records through writerSubmit. containTemplate
 * depends on sendSms having created the template reader first.
 */
package cn.com.talrolor.sms.channel.http.template.baidu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SMSChannelSignReadThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;

import com.alibaba.fastjson.JSONObject;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.sms.SmsClient;
import com.baidubce.services.sms.SmsClientConfiguration;
import com.baidubce.services.sms.model.SendMessageItem;
import com.baidubce.services.sms.model.SendMessageV3Request;
import com.baidubce.services.sms.model.SendMessageV3Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	public static FastDateFormat  fast=FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public static FastDateFormat  fast2=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public static FastDateFormat  fastd=FastDateFormat.getInstance("yyyyMMdd");
	
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	private TemplateReadThread templateReadThread=null;
	
    private SMSChannelSignReadThread channelSignReadThread = null;
	

	@Override
	public String sendSms(SendRequest sendRequest) {
		//初始化模版
		if(templateReadThread==null){
			// Created once per connection instance, from the channel id of the first request sent;
			// later requests reuse it.
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		// 签名扩展
		if (channelSignReadThread == null) {
			// Uses the connection's own channelId field rather than the request's, and is likewise
			// created only once.
			channelSignReadThread = new SMSChannelSignReadThread(channelId);
		}
        String send_url = param.getString("sendurl");
        Integer speed = param.getInteger("speed");
        // A positive "speed" setting is applied as the rate limit; a missing, zero or negative
        // value falls back to getSpeed, which works from the channel param alone.
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        }else {
            speedUtil.getSpeed(param);
        }
        return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		// This channel does not use a form-parameter map; sendSmsJson builds an SDK request object
		// through createRequestJson instead.
		return null;
	}
	
	public SendMessageV3Request createRequestJson(SendRequest sendRequest) {
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		SendMessageV3Request paramJson=new SendMessageV3Request();
		try {
			// 签名和模版处理
			String srcId="";
            String mdn = sendRequest.getMdn();// 接收手机号
            String content = sendRequest.getContent();// 接收短讯内容
            String callMdn= sendRequest.getCallMdn();// 主叫号
            // Only the last comma is removed, so "138,139," becomes "138,139" before the split.
            if(mdn.endsWith(",")){
                mdn=mdn.substring(0,mdn.lastIndexOf(","));
            }
            String prefix = param.getString("prefix");
            if(prefix!=null && !"".equals(prefix) && callMdn.length()>prefix.length()){
                srcId=callMdn.substring(prefix.length());
            }
            
            List<String> mobiles=new ArrayList<>();
            // Each non-empty number loses one leading "00" and gains "+", e.g. "008613800000000"
            // becomes "+8613800000000" and "8613800000000" becomes "+8613800000000".
            String[] group=mdn.split(",");
            for (String s : group) {
            	if(StringUtil.isNullOrEmpty(s)) {
            		continue;
            	}
            	if(s.startsWith("00")) {
            		s=s.substring(2);
            	}
            	s="+"+s;
            	mobiles.add(s);
			}
            //填充消息参数
            Map<String, String> contentVar = new HashMap<>();
            String templateId = "";
            String sign="";
            if(!StringUtil.isNullOrEmpty(sign)) {
            	 //在百度天平创建的签名
                String signId = channelSignReadThread.template.get(sign);
                paramJson.setSignatureId(signId);
            }else {
            	//在百度天平创建的签名
            	paramJson.setSignatureId("sms-sign-wiXJVs71922");
            }
            if(!StringUtil.isNullOrEmpty(templateId)) {
            	paramJson.setTemplate(templateId);
            }else {
            	// With the default template, the whole message text is passed as the single
            	// template variable "Content".
            	paramJson.setTemplate("sms-tmpl-xqSqLT94524");
            	contentVar.put("Content", content);
            }
            // The SDK takes all recipients as one comma-separated string, e.g. "+861380,+861390".
            paramJson.setMobile(String.join(",", mobiles));
            paramJson.setContentVar(contentVar);
            String userExtId = param.getString("userExtId");
            if(!StringUtil.isNullOrEmpty(userExtId)) {
            	paramJson.setUserExtId(userExtId);
            }
            // The sender id is taken from the request first (see getSid), then from the channel's
            // "senderid" setting. It is sent as the custom field "senderid=<id>" only when one of
            // them is non-empty.
            String sid = getSid(sendRequest);
            if(StringUtil.isNullOrEmpty(sid)) {
            	sid=param.getString("senderid");
            }
            if(!StringUtil.isNullOrEmpty(sid)) {
            	paramJson.setCustom("senderid=" + sid);
            }
		} catch (Exception e) {
			// Any exception is only logged, and the partly filled request is still returned and
			// sent by sendSmsJson.
			log.error("md5 password fail_" + e.getMessage(),e);
		}
		return paramJson;
	}

	/**
	 * 获取二次扩展
	 */
	private String getSid(SendRequest sendRequest) {
		// Precedence is the "httpExtend" field of the cmppCall JSON, then the extend field, then
		// "". If cmppCall is not valid JSON, the error is logged and "" is returned without trying
		// extend.
		String cmppCall = sendRequest.getCmppCall();

		String extend = sendRequest.getExtend();

		try {
			if (!StringUtil.isNullOrEmpty(cmppCall)) {
				JSONObject jsonObject = JSONObject.parseObject(cmppCall);
				String httpExtend = jsonObject.getString("httpExtend");

				if (!StringUtil.isNullOrEmpty(httpExtend)) {
					return httpExtend;
				}
			}

			if (StringUtil.isNullOrEmpty(extend)) {
				return "";
			}

			return extend;
		} catch (Exception e) {
			log.error(channelId + ",getSid error!" + e.getMessage(),e);
		}
		return "";
	}

	

	@Override
	public String processResponse(SendRequest sendRequest, String s) {
		return null;
	}
	
	
	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		// This method returns "1" on every path; the real outcome is recorded through
		// writerSubmit.
		String result = "1";
		String mdn = sendRequest.getMdn();// 接收手机号

		long begin1 = System.currentTimeMillis();
		SendMessageV3Request param_json = createRequestJson(sendRequest);
		long t1 = System.currentTimeMillis()-begin1;

		// Nothing is sent, and no submit record is written, when the recipient string is empty.
		if (!"".equals(mdn) && mdn != null && param_json!=null) {
			try {
				String ACCESS_KEY_ID = param.getString("ak");
				String SECRET_ACCESS_KEY = param.getString("sk");
				// A new client is built per call from the channel's "ak"/"sk" credentials, with
				// send_url used as the service endpoint.
				SmsClientConfiguration config = new SmsClientConfiguration();

				config.setCredentials(new DefaultBceCredentials(ACCESS_KEY_ID, SECRET_ACCESS_KEY));
				// 设置短信服务请求的host区域
				config.setEndpoint(send_url);
				SmsClient smsClient=new SmsClient(config);

				long begin = System.currentTimeMillis();
				
				SendMessageV3Response response;
				try {
					response = smsClient.sendMessage(param_json);
				} finally {
					// Shutting down in finally releases the per-call client even when sendMessage
					// throws.
					smsClient.shutdown();
				}
				long duration = System.currentTimeMillis() - begin;

				log.info(channelId+","+Thread.currentThread().getName() + ",sendUrl:" + send_url + ",param:" + JSONObject.toJSONString(param_json)
						+ ",resp:" + response + " (" + duration + "ms)," +
						"参数耗时：" + t1 + "ms");
				// A non-success response is recorded as one failed submit for the whole request,
				// with status "1" and message id "0". Success goes to per-number processing.
				if(response==null || !response.isSuccess()) {
					writerSubmit(sendRequest, "1", response.getMessage(), "0", false);
				}else {
					processResponse(sendRequest,response);
				}
			} catch (Exception e) {
				// Exceptions here are only logged, so no submit record is written for this
				// request.
				log.error(channelId+","+Thread.currentThread().getName() + ",sendUrl:" + send_url + ",param:" + param_json + ",resp:" + e.getMessage(), e);
			}
		}

		return result;
	}

	/**
	 * Batch code "1000" means the request was accepted, and each item then gets its own submit
	 * record. Another batch code is written once, with that code, message and request id. The
	 * returned value reflects only the last item processed.
	 */
	public String processResponse(SendRequest sendRequest,SendMessageV3Response resp) {
		String result="1";
		String desc="conn:fail";
		try {
			if (resp != null) {
				String requestId = resp.getRequestId();
				String code = resp.getCode();
				String message = resp.getMessage();
				if("1000".equals(code)) {
					List<SendMessageItem> data = resp.getData();
					for (SendMessageItem item:data) {
						String mobile = item.getMobile();
						// Numbers are mapped back to the "00" form, e.g. "+8613800000000" becomes
						// "008613800000000".
						if(mobile.startsWith("+")) {
							mobile=mobile.substring(1);
						}
						if(!mobile.startsWith("00")) {
		                    mobile="00"+mobile;
		                }
						String status = item.getCode();
						String msg = item.getMessage();
						String messageId = item.getMessageId();
						// Item code "1000" is written as status "0". Any other item code is
						// written as the status itself, together with the item's message id.
						if("1000".equals(status)) {
							result = "0";
							writerSubmit(sendRequest, result, msg, messageId, false, mobile);
						}else {
							result = "1";
							// 生成状态变更报告
							writerSubmit(sendRequest, status, msg, messageId, false, mobile);
						}
					}
				}else {
					result = "1";
					// 生成状态变更报告
	                writerSubmit(sendRequest, code, message, requestId, false);
				}
			}
		} catch (Exception e) {
			// On an exception, the status written is whatever result held at that point, with
			// description "conn:fail".
			writerSubmit(sendRequest, result, desc, "0", false);
			log.error("baidu processResponse error!"+e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * Does a linear search for the first template entry whose second element equals the content
	 * exactly, and returns the whole entry. It returns null when nothing matches, when the list is
	 * empty or null, or when the content is null. An entry that throws, such as one with fewer
	 * than two elements, is logged and skipped.
	 */
	public String[] containTemplate(String smsContent) {
		List<String[]> list=templateReadThread.getTemplate();
		if(list!=null && list.size()>0){
			for(int i=0; i<list.size();i++){
				try {
					String[] templates=list.get(i);
					String template_str=templates[1];
					if(smsContent!=null && smsContent.equals(template_str)){
						log.info("<"+template_str+"><"+smsContent+">");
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

}
