/*
 * Sends template SMS over HTTP and records each submission result. sendSms builds the endpoint
 * from the inherited param configuration, applies rate control through a per-instance
 * SpeedControlUtil, and then calls the base class's five-argument sendSms. The other two overrides
 * build the form fields for a request (with an MD5 password tied to a timestamp) and turn the
 * channel's JSON reply into a result code that writerSubmit records.
 */
package cn.com.talrolor.sms.channel.http.template.fenghuo;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	@Override
	public String sendSms(SendRequest sendRequest) {

		// The endpoint is the configured base plus a fixed path, so a base of host:8080 becomes
		// host:8080/sms/send.
		String send_url = param.getString("sendurl");
		send_url+="/sms/send";
		
		Integer speed = param.getInteger("speed");
		// A positive configured speed goes to controlSpeed; a missing, zero or negative speed goes
		// to getSpeed with only the configuration.
		if(speed!=null&&speed>0) {
			speedUtil.controlSpeed(speed, param);
		}else {
			speedUtil.getSpeed(param);
		}
		
		return sendSms(send_url+"", sendRequest, "UTF-8", true, false);
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
		Map<String, String> param_map = new HashMap<String, String>();

		try {
			String srcId="";
			String mdn = sendRequest.getMdn();
			sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();//扩展号
			String channelTemplateId = sendRequest.getChannelTemplateId();
			String userName = param.getString("userName");
			String pwd = param.getString("pwd");

			Date date = new Date();
			String time =fast.format(date);
			// The password is MD5 of userName, pwd and time joined together, and the same time
			// string is sent as its own field, so both must come from this one formatted value.
			String passWord =MD5Util.getMD5(userName+pwd+time);

			// Only the last trailing comma is removed, so "a,b," becomes "a,b".
			if(mdn.endsWith(",")) {
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			// srcId takes callMdn with the prefix's length cut off, but only when a prefix is set
			// and callMdn is longer; a null prefix skips this, while a set prefix with a null
			// callMdn throws.
			if(prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}

			param_map.put("userName", userName);
			param_map.put("passWord", passWord);
			param_map.put("time", time);
			
			param_map.put("phones", mdn);
			
			param_map.put("templateId", channelTemplateId);
			
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(), e);
		}
		return param_map;
	}
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		/**
		{ "resCode":"0",
		  "msgId":"2005291258014834",
		  "phoneSend":"...",
		  "phoneSendNum":"2",
		  "phoneInvalid":"",
		  "phoneDesensitization":"...",
		  "phoneInvalidNum":"0" }
		 */
		String result = "1";
		// These defaults stand when resp is null: failure "1", id "0" and description conn:fail.
		String smsId = "0";
		String desc = "conn:fail";
		try {
			
			if(resp != null) {
				JSONObject res = JSONObject.parseObject(resp);
				// resCode "0" is success and its msgId becomes the id; any other code becomes the
				// description.
				if("0".equals(res.getString("resCode"))) {
					result = "0";
					smsId = res.getString("msgId");
				}else {
					desc = res.getString("resCode");
				}
			}
			
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			// A parse failure still records the submission, with whatever values were set before
			// the exception.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(), e);
		}
		return result;
	}

	public static void main(String[] args) {
		String content ="【星河信贷】尊敬的联通客户，您领取的专属权益【星河信贷30天免息券】已到账，请前往联通手机营业厅APP-沃信用分-借现金查看使用。回TD退订 ";
		
		// Prints the sample text twice, first replacing every bracket and then only the first of
		// each.
		System.out.println(content.replace("】", "|").replace("【", ""));
		System.out.println(content.replaceFirst("】", "|").replaceFirst("【", ""));
		
	}
}
