/*
 * Sends MMS template messages through an HTTP gateway, with settings read from the inherited param
 * object. sendSms first throttles by the configured speed, then hands the send URL to the base
 * class's sendSms. createRequestmap turns a SendRequest into flat form fields. Those fields are
 * signed with an MD5 of user code, password and a timestamp. processResponse maps the JSON reply
 * to a result code, description and message id, and records them through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.mmsVmsV2;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * FastDateFormat is thread-safe, so one shared instance serves every request. It yields a
	 * 14-digit timestamp.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	private static String parsePattern = "([^=&]+)=([^&]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);
	
	SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest){
		String send_url = param.getString("sendurl")+"/mms/send";
		
		//控制下发速度，传入参数为每秒最大响应数量
		Integer speed = param.getInteger("speed");
		// A positive speed is passed to controlSpeed as the per-second limit; null, zero or
		// negative values go to getSpeed instead.
		if(speed != null && speed > 0) {
			 speedUtil.controlSpeed(speed, param);
		}else {
			 speedUtil.getSpeed(param);
		}
		
		return super.sendSms(send_url, sendRequest, "utf-8", true, false);
	}
	
	@Override
	public Map<String,String>createRequestmap(SendRequest sendRequest){
		Map<String,String> param_map = new HashMap<>();
		
		try{
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String tid = sendRequest.getChannelTemplateId();
			String prefix = param.getString("prefix");
			// The sub-number is callMdn minus as many leading characters as the prefix has,
			// without checking that it really starts with the prefix. A 4-character prefix and a
			// 7-character callMdn give its last 3 characters. With no prefix, subId is sent empty.
			if(prefix!=null&&!"".equals(prefix)&&callMdn.length()>prefix.length()){
				srcId = callMdn.substring(prefix.length());
			};

			// Only one trailing comma is removed: "a,b," becomes "a,b".
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			
			String userCode = param.getString("userCode");
			String passWord = param.getString("passWord");
			String time = fast.format(new Date());
			// The plain password is never sent. The signature is MD5 over userCode, passWord and
			// time, joined in that order, and the same time value goes alongside it.
			String pwd = MD5Util.getMD5(userCode+passWord+time);
			
			param_map.put("userCode", userCode);
			param_map.put("passWord", pwd);
			param_map.put("time", time);
			param_map.put("phones", mdn);
			param_map.put("templateId", tid);//系统模板ID
			param_map.put("subId", srcId);//子号号码
		
			//判断是否有变量
			if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
				// All brackets are removed and each key "vN" becomes "p_N"; values are kept as they
				// are: [{"v1":"ev"}] becomes {"p_1":"ev"}.
				param_map.put("params", sendRequest.getVars().replaceAll("\\[|\\]", "").replaceAll("\"v(?=\\d+\"\\s*:)", "\"p_"));
			}
		}catch (Exception e) {
			// Any failure, such as a null callMdn when a prefix is set, is logged and leaves the
			// map holding only the fields put before it.
			log.error(" fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest,String resp){
		
	    // These defaults are what gets recorded and returned when resp is null or empty.
	    String result ="1";
		String smsId = "0";
			String desc = "connection:fail";
			try{
			if(resp!=null && !"".equals(resp)){
				JSONObject res = JSONObject.parseObject(resp);
				
				// The branch depends on the raw text. When it contains "resCode", code "0" means
				// success and carries msgId, and any other code keeps the gateway's code with its
				// msg. Without "resCode", the status and message fields become result and
				// description.
				if(resp.contains("resCode")){
					if(res != null && res.size()>0){
						result = res.getString("resCode");
						if("0".equals(result)){
							result = "0";
							smsId = res.getString("msgId");
							desc = "发送成功";
						}else{						
							desc = res.getString("msg");
						}
					}
				}else{
					result = res.getString("status");
					desc = res.getString("message");
				}
			}
			}catch (Exception e) {
				log.error(resp+"_"+e.getMessage(),e);
			}finally{
				// Runs on every path, so an empty or unreadable response records the defaults above.
				writerSubmit(sendRequest, result, desc, smsId, false);
			}
		return result;
	}

}
