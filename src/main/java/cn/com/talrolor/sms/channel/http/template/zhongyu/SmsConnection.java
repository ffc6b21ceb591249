/*
 * Sends template-based messages and records each submit result. sendSms creates the
 * TemplateReadThread for the request's channel on the first call, paces the call and passes the
 * configured URL to the inherited three-argument sendSms. createRequestmap first looks for a
 * stored template whose text equals the content exactly. Failing that, it lets
 * TemplateStringUtilV2 match a template and extract the variable values into a comma-joined
 * variables entry. processResponse treats returnStatus "1" as success and takes taskId as the
 * message id.
 */
package cn.com.talrolor.sms.channel.http.template.zhongyu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");  
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");  
	/**
	 * Created on the first sendSms and kept for this instance. containTemplate reads from it, so
	 * createRequestmap needs sendSms to have run first.
	 */
	private TemplateReadThread templateReadThread = null;
	/**
	 * A static field, so every instance of this class shares one SpeedControlUtil.
	 */
	private static SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public SmsConnection(){
		super();
	}
	@Override
	public String sendSms(SendRequest sendRequest){
		if(templateReadThread==null)
			templateReadThread  = new TemplateReadThread(sendRequest.getChannelId());
		
		Integer speed = param.getInteger("speed");
		if(speed!=null&&speed>0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		return sendSms(send_url, sendRequest,"UTF-8");
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map =new  HashMap<String, String>(); //参数信息
		try{
			String content= sendRequest.getContent();
			fastd.format(new Date());
			String srcId = "";
			String appId = param.getString("appId");
			String appKey = param.getString("appKey");
			String mobile  = sendRequest.getMdn();
			
			String callInNumber = sendRequest.getCallMdn();//被叫鉴权
			Long timestamp =  System.currentTimeMillis() / 1000 ;//(秒数)
			String prefix = param.getString("prefix");
			
			//记录变量、存在模板参数的信息
			String vars = "";
			// "\r\n" is replaced first, so "a\r\nb" becomes "a\fb" with one form feed, not two.
			content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
			
			// On an exact match, element 0 of the template is sent as templateId and no variables
			// entry is added.
			String[] templates = containTemplate(content);
			String newContent = content;
			if(templates!=null){
				//存在即使用模板ID
				newContent = templates[0];
				log.info("第一个if中的newContent为："+ newContent);
			}else{
				//模板变量id获取
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates = templateStringUtilV2.matcheTemplate(content);//从新匹配模板列表 
				log.info("template为空"+templates);
				if(templates!=null){//新获取的模板不为空
					log.info("进入第二个if");
					// Element 2 of a matched template is the variable-defining text used to pull
					// values out of content.
					String template_str= templates[2];//定义变量的模板
					Map<String, String>  su = templateStringUtilV2.getVarAndValMap(content, template_str);
					newContent = templates[0];
					String newContent1 = "";
					if(su!=null&&su.size()>0){
						Iterator<String> it= su.keySet().iterator();
						while(it.hasNext()){
							String key = it.next();
							// Commas inside a value become full-width commas, so the comma-joined
							// list keeps one comma per separator. For example, values "1,2" and
							// "x" give "1，2,x". The order follows the returned map's iteration.
							String value =  su.get(key).replaceAll(",", "，") + ",";
							vars = vars + value;
						}
						vars = vars.substring(0, vars.length() - 1);//去除最后一个逗号
						log.info("获取到的vars为"+vars);
						param_map.put("variables", vars.toString());
					}
				}
			}
			
			if(prefix!=null&&!"".equals(prefix)&& callInNumber.length()>prefix.length()){
				srcId = callInNumber.substring(prefix.length());
			}
			// If neither lookup matches, templateId carries the line-break-converted content
			// itself.
			param_map.put("templateId", newContent);
			param_map.put("appId", appId);
			param_map.put("appKey", appKey);
			param_map.put("phone", mobile);
			
		} catch (Exception e) {
			log.error("fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	
	/**
	 * 判断是否是模板内容
	 * @param smsContent:判断是短信内容是否是模板内容(模板变量)
	 * @return 与短信内容相同的模板，不是模板内容时返回 null
	 */
	public String[] containTemplate(String smsContent){
		// Compares the content with element 1 of each entry and returns the first exact match. A
		// malformed entry is logged and skipped, so the scan goes on.
		List<String[]> list = templateReadThread.getTemplate();
		if(list!=null&&list.size()>0){
			for (int i = 0; i < list.size(); i++) {
				try {
					String[] templates = list.get(i);
					String template_str = templates[1];
					log.info("<"+template_str+"><"+ smsContent+">");
					if(smsContent!=null&&smsContent.equals(template_str)){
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

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String msgId = "0";
		String desc = "conn:fail";
		
		try{
			if(resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				if("1".equals(res.getString("returnStatus"))){
					result = "0";
					msgId = res.getString("taskId");
				}else{
					String errorMsg = res.getString("message");
					// desc keeps at most 10 characters; a 14-character message keeps its first 10.
					if(errorMsg.length()>10){
						desc = errorMsg.substring(0, 10);
					}else{
						desc = errorMsg;
					}
				}
			}
			writerSubmit(sendRequest, result, desc, msgId, true);
		}catch (Exception e) {
			writerSubmit(sendRequest, result, desc, msgId, true);
			e.printStackTrace();
			log.error(msgId+"_"+e.getMessage(),e);
		}
		
		return result;
		
	}
	
	
	
	
	

}
