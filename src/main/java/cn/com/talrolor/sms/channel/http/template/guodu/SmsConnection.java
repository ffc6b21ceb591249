/*
 * Submits template SMS to a gateway as JSON, with per-request authentication. sendSms throttles,
 * builds the JSON body (account, template id, mobile array and an MD5 token over account, password
 * and timestamp), and fetches a fresh Authorization header through Authorization before each post.
 * The reply goes to processResponse, which writes one submit record per mobile when the business
 * state is "0". createRequestmap is not used by this sender.
 */
package cn.com.talrolor.sms.channel.http.template.guodu;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	/**
	 * Gives a 14-digit timestamp, which is sent as is and also hashed into the token.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	/**
	 * 处理发送短信请求
	 * 
	 * @param sendRequest
	 * @return 发送结果，"0"为成功
	 */
	public String sendSms(SendRequest sendRequest) {
		String result = "1";

		String sendurl = param.getString("sendurl");
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		} else {
			speedUtil.getSpeed(param);
		}
		String resp = "1";

		String mdn = sendRequest.getMdn();
		String channelTemplateId = sendRequest.getChannelTemplateId();
		String account = this.param.getString("account");
		String password = this.param.getString("password");
		//个别短信使用模版时需要传入，现在短信模版无参数，空字符串；
		String[] paramJson = new String[1];

		JSONObject json = new JSONObject();

		//去除末尾逗号
		if (mdn.endsWith(",")) {
			mdn = mdn.substring(0, mdn.lastIndexOf(","));
		}
		// "138,139," is trimmed and then split, giving ["138","139"].
		String[] mobiles = mdn.split(",");

		json.put("account", account);
		json.put("templateId", channelTemplateId);
		json.put("type", 0);
		json.put("mobiles", mobiles);
		json.put("paramJson", paramJson);
		json.put("option", "");

		//请求头
		String SeqId = param.getString("SeqId");
		Map<String, String> headers = new HashMap<String, String>();
		// Each send first makes its own authorization request, so one submission costs two HTTP
		// calls.
		String authorization = Authorization.getAuthorization(SeqId, account, sendurl);
		headers.put("Authorization", authorization);
		headers.put("SeqId", SeqId);

		//生成时间戳和token
		Date date = new Date();
		String timestamp = formatter.format(date);
		// The token is the MD5 of account, password and timestamp joined with no separator; the
		// same timestamp goes in the body.
		String token = Authorization.getMD5(account+password+timestamp);
		json.put("token",token);
		json.put("timestamp",timestamp);
		
		long begin=System.currentTimeMillis();		
        try {
        	// If the post throws, resp stays "1". processResponse then fails to parse it as an
        	// object and records the defaults in its catch.
        	resp = HttpClientUtil.post(sendurl + "/gdMmsSubmit/", json, "UTF-8", false, headers);
        	long duration=System.currentTimeMillis()-begin;
        	log.info(this.channelId +","+Thread.currentThread().getName()+":param:" + json + ",resp:" + resp + " ("+duration+"ms)");
        } catch (Exception e) {
            long duration=System.currentTimeMillis()-begin;
            log.error(this.channelId +","+Thread.currentThread().getName()+":param:" + json + ",resp:" + e.getMessage() + " ("+duration+"ms)", e);
        }
        try {
            result = processResponse(sendRequest, resp);
        } catch (Exception e) {
        	long duration=System.currentTimeMillis()-begin;
            log.error(this.channelId +","+Thread.currentThread().getName() + ":param:" + json + ",processResponse:" + e.getMessage() + " ("+duration+"ms)", e);
        }
        return result;
	}

	/**
	 * 处理提交完请求之后的返回值，写入提交结果
	 * 
	 * @param sendRequest
	 * @param resp
	 * @return 提交结果，"0"为成功
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		// These defaults reach writerSubmit only through the catch below.
		String result = "1";
		String smsId = "0";
		String mdn = "0";
		String desc = "conn:fail";

		try {
			if (resp != null) {
				// {"data":[{"code":"1000","mobile":"13800000000","msg":"","msgld":"...","uuid":"..."}],"state":0}
				JSONObject res = JSONObject.parseObject(resp);
				JSONArray data = res.getJSONArray("data");
				
				//业务层失败不继续
		        if("0".equals(res.getString("state"))){
		        	 // Each entry in data is recorded separately, for its own mobile. Accepted
		        	 // entries also pass their own id, refused ones result "1" and id "0".
		        	 for (int i = 0; i < data.size(); i++) {
							JSONObject content = data.getJSONObject(i);
							desc = content.getString("msg");
							if ("1000".equals(content.getString("code"))) {
								// The method returns "0" once any entry is accepted. With codes
								// "1000" and "2001", one success and one failure are recorded, and
								// "0" is returned.
								result = "0";
								// The id is read from the key "msgld".
								smsId = content.getString("msgld");
								mdn = content.getString("mobile");
								writerSubmit(sendRequest, result, desc, smsId, false, mdn);
							} else {
								writerSubmit(sendRequest, "1", desc, "0", false, content.getString("mobile"));
							}
						}
		        }
			}
		} catch (Exception e) {
			// This form of writerSubmit is called without a mobile, using the values reached
			// before the error.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		// Returns null; sendSms here builds its JSON itself and does not call this.
		return null;
	}
}
