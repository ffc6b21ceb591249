/*
 * Sends text messages to an HTTP gateway as form parameters and reads its XML reply. sendSmsJson
 * builds the parameters with createRequestmap and posts them. It then always hands the reply to
 * processResponse, which writes the submit record. responMap turns gateway reply codes into
 * readable descriptions for failed submits.
 */
package cn.com.talrolor.sms.channel.http.template.guoduguoji;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private static Map<String,String> responMap = new HashMap<String,String>();
	static{
		responMap.put("01","批量短信提交成功");
		responMap.put("02", "IP验证失败");
		responMap.put("03", "单条短信提交成功");
		responMap.put("04", "用户名错误");
		responMap.put("05", "密码错误");
		responMap.put("06", "参数有误");
		responMap.put("07", "SendTime格式错误");
		responMap.put("08", "短信内容为空");
		responMap.put("09", "手机号码为空");
		responMap.put("10", "AppendID格式错误");
		responMap.put("-1", "提交异常");
	}
	
	/**
	 * Uses the configured sendurl and UTF-8.
	 */
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	@Override
	public String sendSmsJson(String send_url, SendRequest sendRequest,
			String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin=System.currentTimeMillis();
		Map<String,String> param_map = createRequestmap(sendRequest);
		// An empty or null number returns "1" without posting or writing a submit record.
		if(!"".equals(mdn)&&mdn != null&&param_map!=null){
			// copy for logging without the password
			Map<String,String> log_map = new HashMap<String,String>(param_map);
			log_map.remove("OperPass");
			// If the post throws, "1" is still parsed below; it is not valid XML, so the submit is
			// recorded as "1" with desc "conn:fail" and id "0".
			String resp="1";
			try {
				resp = HttpClientUtil.post(send_url, param_map);
				long duration=System.currentTimeMillis()-begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":param:" + log_map + ",resp:" + resp +" ("+duration+"ms)");
			} catch (Exception e) {
				long duration=System.currentTimeMillis()-begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + log_map + ",resp:" + e.getMessage() +" ("+duration+"ms)", e);
			}
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration=System.currentTimeMillis()-begin;
				log.error(channelId + "," + Thread.currentThread().getName() + ":param:" + log_map + ",processResponse:" + e.getMessage() +" ("+duration+"ms)", e);
			}
		}
		return result;
	}

	/**
	 * The map is returned even when building fails partway, with whatever keys were set before the
	 * exception.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String,String>();
		try{
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String mdns = "";
			// Numbers are comma-separated; a leading "00" is stripped from each, e.g.
			// "0085212345678,13800000000," becomes "85212345678,13800000000".
			String[] phones = mdn.split(",");
			for (int i = 0; i < phones.length; i++) {
				String phone = phones[i];
				if(phone.startsWith("00")){
					mdns += phone.substring(2,phone.length())+",";
				}else{
					mdns += phone+",";
				}
			}
			if(mdns.endsWith(",")){
				mdns = mdns.substring(0, mdns.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// The first prefix.length() characters of callMdn are dropped without checking they
			// match, e.g. prefix "1069" and callMdn "106912" give AppendID "12".
			if(prefix != null && !"".equals(prefix) && callMdn.length()>prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			String OperID = param.getString("OperID");
			String OperPass = param.getString("OperPass");
			param_map.put("OperID", OperID);
			param_map.put("OperPass", OperPass);
			param_map.put("DesMobile", mdns);
			param_map.put("Content", content);
			if(srcId != null && !"".equals(srcId)){
				param_map.put("AppendID", srcId);
			}
		}catch(Exception e){
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Codes "01" and "03" count as success, and then the id is taken from message/msgid. writerSubmit
	 * runs in finally, so each call records exactly one submit, even when parsing fails.
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result="1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(resp!=null){
				Document document = DocumentHelper.parseText(resp);
				Element response = document.getRootElement();
				// A reply without a code element keeps desc "conn:fail"; an unlisted code yields a
				// null desc from responMap.
				if(response.element("code") != null){
					String resultCode = response.element("code").getTextTrim();
					if("03".equals(resultCode) || "01".equals(resultCode)){
						result = "0";
						desc = "conn:success";
						smsId = response.element("message").elementText("msgid");
					}else{
						desc = responMap.get(resultCode);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId +"_"+ e.getMessage(), e);
		}finally{
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		return result;
	}
}
