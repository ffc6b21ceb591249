/*
 * Places a voice verification call through the CCPRestSDK voiceVerify API, using server, port,
 * account, token, app id, play count and callback URL from the inherited param object. The outcome
 * is recorded through the inherited writerSubmit. Only the content after the first 】 is spoken as
 * the code. createRequestmap builds an appId, playTimes, to and verifyCode map from CustomMessage
 * settings. processResponse parses a JSON reply for statusCode and callSid and writes a submit
 * record whatever happens.
 */
package cn.com.talrolor.sms.channel.http.template.ronglianVoiceVerify;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.CustomMessage;

import com.alibaba.fastjson.JSONObject;
import com.cloopen.rest.sdk.CCPRestSDK;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	// 日志对象
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	private static SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
	private static SimpleDateFormat nyr = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public String sendSms(SendRequest sendRequest) {
		// Result 1 is failure and 0 success, and smsId and desc stay at these defaults unless the
		// SDK replies.
		String result = "1";
		String smsId = "0";
		String desc="conn:fail";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		String send_url = param.getString("sendurl");
		String accountSid = param.getString("accountSid");
		String respUrl = param.getString("respUrl");
		String auth_token = param.getString("auth_token");
		String appId = param.getString("appId");
		String port = param.getString("port");
		String playTimes = param.getString("playTimes");
		ft.format(new Date());
		String content = sendRequest.getContent();
		HashMap<String, Object> resultMap =null;
		// A null or empty number returns 1 with no SDK call and no submit record.
		if(!"".equals(mdn)&&mdn!=null){
			String resp = "1";
			try {
				CCPRestSDK restAPI = new CCPRestSDK();
				// 初始化服务器地址和端口
				restAPI.init(send_url, port);
				// 初始化主帐号和主帐号令牌（ACCOUNT SID, AUTH TOKEN）
				restAPI.setAccount(accountSid, auth_token);
				// 初始化应用ID
				restAPI.setAppId(appId);
				// Here the trimmed text is passed before the number. With no 】, indexOf is -1 and
				// the full content is sent, while 【abc】1234 gives 1234. A null content throws and
				// only the outer catch logs it.
				resultMap = restAPI.voiceVerify(content.substring(content.indexOf("】")+1,content.length()), mdn, "", playTimes, respUrl, "", "", "", "", "");
				log.info("SDKTestLandingCall resultMap=" + resultMap);// 输出语音验证码 结果
				// A null map leaves the attempt unrecorded.
				if (resultMap != null) {
					try {
						if ("000000".equals(resultMap.get("statusCode"))) {
							// 正常返回输出data包体信息（map）
							result = "0";
							// A missing data or VoiceVerify entry makes this chain throw, so the
							// inner catch logs it and writerSubmit is skipped while result is
							// already 0.
							HashMap<String, Object> data = (HashMap<String, Object>) resultMap.get("data");
							HashMap<String, Object> VoiceVerify = (HashMap<String, Object>) data.get("VoiceVerify");
							smsId = (String)VoiceVerify.get("callSid");
						} else {
							// 异常返回输出错误码和错误信息
							desc=""+resultMap.get("statusCode");
							log.error("错误码=" + resultMap.get("statusCode") + " 错误信息= " + resultMap.get("statusMsg"));
						}
						writerSubmit(sendRequest, result, desc, smsId, false);
					} catch (Exception e) {
						e.printStackTrace();
						log.error(smsId + "_" + e.getMessage(), e);
					}
				}
			} catch (Exception e) {
				// Failures in init or the call keep result at 1 and are logged with the map and
				// elapsed time.
				long duration = System.currentTimeMillis() - begin;
				log.error(Thread.currentThread().getName() + ":mdn:" + sendRequest.getMdn() + "content:" + sendRequest.getContent() + "resultMap:" + resultMap + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			long duration = System.currentTimeMillis() - begin;
			log.info(Thread.currentThread().getName() + ":mdn:" + sendRequest.getMdn() + "content:" + sendRequest.getContent() + ",resp:" + resp + " (" + duration + "ms)");
		}
		return result;
	}

	/*
	 * 构建请求参数
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			// Only the last comma is dropped, so 1,2, becomes 1,2.
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = CustomMessage.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			String appId = CustomMessage.getString("appId");
			String playTimes = CustomMessage.getString("playTimes");
			param_map.put("appId", appId);
			param_map.put("playTimes", playTimes);
			param_map.put("to", mdn);
			// verifyCode is trimmed the same way as in sendSms.
			param_map.put("verifyCode", content.substring(content.indexOf("】")+1,content.length()));
		} catch (Exception e) {
			// Any exception, such as a null mdn or content, returns the map as filled up to that
			// step.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc="conn:fail";
		try {
			if(resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
	
				// Only 000000 is success, taking callSid from the top level. Other codes give desc
				// YTX: plus the code, and a null resp keeps conn:fail.
				if ("000000".equals(res.getString("statusCode"))) {
					result = "0";
					smsId = res.getString("callSid");
				}else{
					desc = "YTX:"+res.getString("statusCode");
				}
			}
		} catch (Exception e) {
			// A malformed resp lands here with result 1 and smsId 0.
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		} finally {
			// Runs on every path, so a null or unparsable response is written with "conn:fail".
			writerSubmit(sendRequest, result,desc, smsId, false);
		}
		return result;
	}

}
