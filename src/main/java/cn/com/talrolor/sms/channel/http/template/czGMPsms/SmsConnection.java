/*
 * Sends SMS through an HTTP gateway that takes a JSON body, and turns its reply into a submit
 * record. sendSms applies the channel's rate setting from param. sendSmsJson then builds the body
 * with createRequestmap2, posts it with HttpClient3Util and passes the reply to processResponse.
 * processResponse hands the outcome to writerSubmit from a finally block, with "0" for success and
 * "1" for failure. encryptToMD5 and byteToHex are standalone helpers that produce a lowercase hex
 * MD5 digest.
 */
package cn.com.talrolor.sms.channel.http.template.czGMPsms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClient3Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private SpeedControlUtil speedUtil = new SpeedControlUtil();//链接通道发送速率控制

	/**
	 *  发送短信
	 */
	public String sendSms(SendRequest sendRequest){
		String send_url =param.getString("sendurl");
		Integer speed=param.getInteger("speed");//子通道提交速率
		// A positive speed throttles submits through controlSpeed; a missing, zero or negative
		// value goes to getSpeed instead.
		if(speed!=null&&speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}

	/**
	 *  发送短信
	 */
	public String sendSmsJson(String send_url, SendRequest sendRequest,
							  String charset) {
		String result ="1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		//通过不同的通道重写createRequestmap方法 拼接不同的提交参数
		JSONObject param_map =createRequestmap2(sendRequest);
		// A null or empty mdn, or a null body, skips both the post and processResponse, so "1" is
		// returned and no submit record is written.
		if (!"".equals(mdn) && mdn != null&&param_map!=null) {
			//日志中隐藏密码
			JSONObject log_map = (JSONObject) param_map.clone();
			// The password is masked on the clone only, so param_map still posts the real spwd.
			log_map.put("spwd", "******");
			// If the post throws, resp stays "1", which is not a JSON object with errorCode "0",
			// so processResponse still runs and records a failure.
			String  resp = "1";
			try {
				resp =HttpClient3Util.post(send_url, param_map, charset);
				long duration = (System.currentTimeMillis() - begin);
				log.info(channelId + "," + Thread.currentThread().getName()	+ ":param:" +log_map + ",resp:"	+resp+" ("+duration+"ms)");
			} catch (Exception e) {
				long duration = (System.currentTimeMillis() - begin);
				log.error(channelId + "," + Thread.currentThread().getName()+ ":param:"	+log_map + ",resp:"+e.getMessage()+" ("+duration+"ms)", e);
			}
			try {
				result = processResponse(sendRequest,resp);
			} catch (Exception e) {
				long duration = (System.currentTimeMillis() - begin);
				log.error(channelId + "," + Thread.currentThread().getName()	+ ":param:" +log_map + ",processResponse:"	+e.getMessage()+" ("+duration+"ms)", e);
			}
		}
		return result;
	}

	public JSONObject createRequestmap2(SendRequest sendRequest) {
		JSONObject param_map = new JSONObject();
		String srcId = "";
		String mdn = sendRequest.getMdn();
		String content =sendRequest.getContent();
		String callMdn =sendRequest.getCallMdn();
		// Drops one trailing comma from the recipient list, e.g. "13800000000," becomes
		// "13800000000"; earlier commas stay.
		if(mdn.endsWith(",")){
			int position =mdn.lastIndexOf(",");
			mdn =mdn.substring(0, position);
		}
		String prefix= param.getString("prefix");
		// srcId is callMdn with as many leading characters removed as prefix has, without checking
		// that they match, e.g. prefix "1065" and callMdn "106512" give "12"; if callMdn is not
		// longer than prefix, srcId stays empty.
		if(prefix!=null&&!"".equals(prefix)&&callMdn.length()>prefix.length()){
			srcId = callMdn.substring(prefix.length());
		}
		String sname = param.getString("sname");
		String spwd = param.getString("spwd");
		String smsType = param.getString("smsType");
		param_map.put("sname", sname);
		param_map.put("spwd", spwd);
		param_map.put("smsType", smsType);
		param_map.put("smobile", mdn);
		param_map.put("smsg", content);
		param_map.put("extensionNumber", srcId);
		return param_map;
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<>();
		return param_map;
	}


	/**
	 * 处理响应结果
	 * @param sendRequest			发送对象类
	 * @param resp					提交后返回的结果
	 * @return
	 */
	public String processResponse(SendRequest sendRequest,String resp) {
		String result = "1";
		String smsId = "0";
		String desc="conn:fail";
		// Only errorCode "0" is success, and msgId becomes the id; a null resp or a parse error
		// keeps "1", "0" and "conn:fail" for the record written in finally.
		try {
			if(resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				if("0".equals(res.getString("errorCode"))){
					result = "0";
					smsId = res.getString("msgId");
				}else{
					desc=res.getString("errorMessage");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		}finally{
			//便于生成短信入库所需的submit文件(生成到waitToWriteSubmitRespQue队列对象中)
			writerSubmit(sendRequest,result,desc,smsId,false);
		}
		return result;
	}

	/**
	 * 生成md5加密
	 * @return
	 */
	public static String encryptToMD5(String password) {
		byte[] digesta = null;
		String result = null;
		try {
			MessageDigest mdi = MessageDigest.getInstance("MD5");
			mdi.update(password.getBytes("utf-8"));
			digesta = mdi.digest();
			result=byteToHex(digesta);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 二进制转字符串
	 * @return
	 */
	public static String byteToHex(byte[] pwd) {
		StringBuilder hs = new StringBuilder("");
		String temp = "";
		for (int i = 0; i < pwd.length; i++) {
			// Masking with 0xFF maps a negative byte into 0..255, e.g. -1 becomes 255 and prints
			// as "ff"; one-digit values get a leading zero, so 10 prints as "0a" and each byte
			// gives two characters.
			int byteFalg= pwd[i] & 0xFF;
			temp = Integer.toHexString(byteFalg);
			if (temp.length() == 1) {
				hs.append("0").append(temp);
			} else {
				hs.append(temp);
			}
		}
		return hs.toString().toLowerCase();
	}


	public static void main(String[] args) {
	}
}
