/*
 * Sends one message through the Aliyun SMS API (SendSms) and records the outcome for each request.
 * sendSms first applies the speed limit from the channel's param and then calls sendSmsJson.
 * sendSmsJson splits the sign from the template id, derives the extension code and builds the SDK
 * request. It then hands the response body to processResponse, which maps it to a result code and
 * writes the submit record through writerSubmit. createRequestmap builds a separate flat map of
 * account fields and per-number variables from the same SendRequest.
 */
package cn.com.talrolor.sms.channel.http.template.mmsAliyun;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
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
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * 文件名称：SmsConnection.java
 * </p>
 * 文件描述: 阿里云彩信业务
 *
 */
public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("MMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Held per connection instance, so every sendSms call on this object shares the same
	 * throttling state.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	/**
	 * When param.speed is a positive integer it is passed to controlSpeed; otherwise getSpeed is
	 * called. Either way the send then goes through sendSmsJson in UTF-8.
	 */
	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		}else {
			speedUtil.getSpeed(param);
		}
		String send_url = param.getString("sendurl");
		String rtStr = sendSmsJson(sendRequest,"UTF-8");
		return rtStr;
	}
	
	/**
	 * Returns processResponse's code: "0" when the API answers OK, otherwise "1". Every failure,
	 * including a failed client build or call, ends there with a null body.
	 */
	public String sendSmsJson(SendRequest sendRequest,String charect) {
		String srcId = "";
		String accessKeyId = param.getString("accessKeyId");
		String accessSecret = param.getString("accessSecret");
		String mdn = sendRequest.getMdn();
		String content = sendRequest.getContent();//彩信不需要content内容
		String callMdn = sendRequest.getCallMdn();
		String channelTemplateId = sendRequest.getChannelTemplateId();
		// For "【Acme】SMS_1" the split gives ["【Acme", "SMS_1"]. The sign becomes the
		// ReplaceSignUtil.hasSign result with both brackets removed, and the template code becomes
		// "SMS_1". Without "】" the split has one element and the sign stays null.
		String[] signTid = channelTemplateId.split("】");
		String sign = null;//阿里云短信签名
		if (signTid.length > 1) {
			sign = ReplaceSignUtil.hasSign(channelTemplateId).replaceAll("【|】", "");
			channelTemplateId = signTid[1];
		}
		// Only one trailing comma is dropped, so "138,139," becomes "138,139".
		if (mdn.endsWith(",")) {
			mdn = mdn.substring(0, mdn.lastIndexOf(","));
		}
		// The extension code is the caller number after the configured prefix: callMdn
		// "1069001234" with prefix "106900" gives "1234". If callMdn is not longer than the
		// prefix, the code stays empty.
		String prefix = param.getString("prefix");
		if (prefix != null && !"".equals(prefix)) {
			if (callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
		}
		// An empty extension code is passed to the request as null.
		if ("".equals(srcId)) {
			srcId = null;
		}
		// If the client cannot be built, the error is only printed and client stays null. The send
		// below then fails inside its try and is logged.
		Client client = null;
		try {
			client = createClient(accessKeyId, accessSecret);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The vars text is parsed and re-serialized, so the template parameter sent is the array's
		// JSON form. var stays null when parsing yields null.
		JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
		String var = null;
		if (vars != null) {
			var = vars.toJSONString();
		}
		if ("".equals(var)) {
			var = null;
		}
		SendSmsRequest sendSmsRequest = new SendSmsRequest()
	            .setPhoneNumbers(mdn)
	            .setSignName(sign)
	            .setTemplateCode(channelTemplateId)
	            .setSmsUpExtendCode(srcId)
	            .setTemplateParam(var);
        RuntimeOptions runtime = new RuntimeOptions();
        SendSmsResponse send = null;
		try {
			// Any send error is logged at info level and leaves send null.
			send = client.sendSmsWithOptions(sendSmsRequest, runtime);
		} catch (TeaException error) {
			log.info(com.aliyun.teautil.Common.assertAsString(error.message));
		} catch (Exception exception) {
			TeaException error = new TeaException(exception.getMessage(), exception);
			log.info(com.aliyun.teautil.Common.assertAsString(error.message));
		}
		// The clock starts after the send has returned, so the logged duration covers only reading
		// the body.
		long begin = System.currentTimeMillis();
		String result = "";
		SendSmsResponseBody resp = null;
		try {
			// A null send throws here and lands in the error log below, leaving resp null.
			// processResponse then records "conn:fail".
			resp = send.getBody();
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId + "," + Thread.currentThread().getName() + ":param:"
					+ JSONObject.toJSONString(sendSmsRequest) + ",resp:" + resp + " (" + duration  + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":param:"
					+ JSONObject.toJSONString(sendSmsRequest) + ",resp:" + e.getMessage() + " (" + duration  + "ms)", e);
		}
		// 响应处理
		result = processResponse(sendRequest, resp);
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
        // Each call builds a new client from the key pair and points it at the
        // dysmsapi.aliyuncs.com endpoint.
        Config config = new Config()
                // 您的AccessKey ID
                .setAccessKeyId(accessKeyId)
                // 您的AccessKey Secret
                .setAccessKeySecret(accessKeySecret);
        config.endpoint = "dysmsapi.aliyuncs.com";
        return new com.aliyun.dysmsapi20170525.Client(config);
    }

	/**
     * 响应处理，返回码返回
     * @param sendRequest
     * @param resp
     * @return
     */
    public String processResponse(SendRequest sendRequest, SendSmsResponseBody resp) {
        // The defaults describe a connection failure (result "1", id "0", desc "conn:fail") and
        // apply when resp is null. A code of "OK" sets result "0" and uses BizId as the message
        // id. Any other code keeps "1" and takes the API message as desc.
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            // 响应结果
            if (resp != null) {
            	if ("OK".equals(resp.getCode())) {
                    result = "0";
                    smsId = resp.getBizId();
                }else {
                	desc = resp.getMessage();
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            // If the first writerSubmit throws, the same values are written once more before
            // logging.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }
	

	/**
	 * Example: mdn "138,139" with vars [{"a":"x"},{"a":"y"}] gives mobiles
	 * [{"mobile":"138","vars":["x"]},{"mobile":"139","vars":["y"]}], with values taken in the
	 * object's key iteration order. Any exception is logged and the map is returned as filled so
	 * far. For example, more vars entries than numbers stops the loop at the first missing number.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();// 号码
			String content = sendRequest.getContent();// 内容
			String callMdn = sendRequest.getCallMdn();
			String channelTemplateId = sendRequest.getChannelTemplateId();
			if (mdn.endsWith(",")) {
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)) {
				if (callMdn.length() > prefix.length()) {
					srcId = callMdn.substring(prefix.length());
				}
			}
			String apiAccount = param.getString("apiAccount");
			String secretKey = param.getString("secretKey");
			param_map.put("apiAccount", apiAccount);
			param_map.put("secretKey", secretKey);
			param_map.put("templateId", channelTemplateId);
			String[] mobiles = mdn.split(",");
			if (sendRequest.getVars() != null && !"".equals(sendRequest.getVars())) {
				JSONArray mobs = new JSONArray();
				JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
				for (int i = 0; i < vars.size(); i++) {
					JSONObject var = vars.getJSONObject(i);
					JSONObject json = new JSONObject();
					json.put("mobile", mobiles[i]);
					JSONArray mmsVars = new JSONArray();
					for (String str : var.keySet()) {
						mmsVars.add(var.get(str).toString());
					}
					json.put("vars", mmsVars);
					mobs.add(json);
				}
				param_map.put("mobiles", mobs.toString());
			} else {
				// With no vars, mobiles is the comma-separated number list as it stands.
				param_map.put("mobiles", mdn);
			}
		} catch (Exception e) {
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	/**
	 * Unused by this class's send path, which calls the overload taking a SendSmsResponseBody;
	 * this one always returns null.
	 */
	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}

}
