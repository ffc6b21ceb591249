/*
 * Sends SMS through the Alibaba Cloud IDaaS Doraemon ServiceInvoke API instead of the base class's
 * HTTP path. sendSms throttles and then calls sendSmsJson. That method builds a SendCustom request
 * whose parameters are Base64-encoded JSON, signed with HMAC-SHA256 under
 * applicationExternalSecret. The ServiceInvokeResponse overload of processResponse maps the SDK
 * result to a result code and records it through writerSubmit. The string-based createRequestmap
 * and processResponse overrides return an empty map and null.
 */
package cn.com.talrolor.sms.channel.http.template.aliyun;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.tea.TeaException;
import com.aliyun.teautil.Common;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.idaas_doraemon.model.v20210520.ServiceInvokeRequest;
import com.aliyuncs.idaas_doraemon.model.v20210520.ServiceInvokeResponse;
import com.aliyuncs.profile.DefaultProfile;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("MMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private  SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {
        Integer speed=param.getInteger("speed");
           
		// A positive "speed" setting is enforced through controlSpeed; otherwise getSpeed is
		// called with the same param.
		if(speed!=null&&speed>0) {
			speedUtil.controlSpeed(speed,param);
		}else {
			speedUtil.getSpeed(param);
		}
        return sendSmsJson(sendRequest,"UTF-8");
    }
	
	public String sendSmsJson(SendRequest sendRequest, String charect) {
		String result="";
		String srcId = "";
		String accessKeyId=param.getString("accessKeyId");
		String accessSecret=param.getString("accessSecret");
		String  applicationExternalId=param.getString("applicationExternalId");
		String  applicationExternalSecret=param.getString("applicationExternalSecret");
		String mdn = sendRequest.getMdn();
		String content = sendRequest.getContent();
		String callMdn = sendRequest.getCallMdn();
		sendRequest.getChannelTemplateId();
		
		// Only one trailing comma is stripped here.
		if (mdn.endsWith(",")) {
			mdn = mdn.substring(0, mdn.lastIndexOf(","));
		}
		String prefix = param.getString("prefix");
		// With a prefix set, the sub-port is the part of callMdn after the prefix's length. For
		// example, prefix "1069" and callMdn "106912" give "12". A callMdn no longer than the
		// prefix, or no prefix, leaves srcId empty.
		if (prefix != null && !"".equals(prefix)) {
			if (callMdn.length() > prefix.length()) {
				srcId = callMdn.substring(prefix.length());
			}
		}
		// An empty sub-port is sent as null rather than as "".
		if("".equals(srcId)) {
			srcId=null;
		}
		 ObjectMapper objectMapper = new ObjectMapper();
		// A new SDK client is built for each send from the configured key pair.
		IAcsClient iAcsClient = ascClient(accessKeyId,accessSecret);
		try {
			ServiceInvokeRequest request = new ServiceInvokeRequest();
			request.setApplicationExternalId(applicationExternalId);
			request.setServiceCode("SMS");
			request.setDoraemonAction("SendCustom");

			Map<String, Object> params = new HashMap<>();
            // The value returned by ReplaceSignUtil.hasSign is sent as signName, and each
            // occurrence of it is removed from the content text.
            String sign=ReplaceSignUtil.hasSign(content);
			params.put("signName", sign);
			params.put("phone", mdn);
			params.put("content",content.replace(sign,""));
			params.put("subPort", srcId);

			// The parameter map becomes Jackson JSON bytes and then Base64. That Base64 string is
			// the exact text signed next, so the signature must be computed after this setter and
			// over the value read back from the request.
			request.setMobileExtendParamsJson(Base64.getEncoder().encodeToString(objectMapper.writeValueAsBytes(params)));
			request.setMobileExtendParamsJsonSign(encode(applicationExternalSecret, request.getMobileExtendParamsJson()));
			long begin = System.currentTimeMillis();
			ServiceInvokeResponse resp = iAcsClient.getAcsResponse(request);
			long duration = System.currentTimeMillis() - begin;
			log.info(channelId+","+Thread.currentThread().getName() + ":param:"+JSONObject.toJSONString(params)+",resp:" +JSONObject.toJSONString(resp)+" ("+duration+"ms)");
			result=processResponse(sendRequest,resp);
		} catch (Exception _error) {
				// Any failure, including SDK errors, is recorded by calling processResponse with
				// null, which writes the "conn:fail" defaults. The TeaException only supplies the
				// message text for the log.
				TeaException error = new TeaException(_error.getMessage(), _error);
			result=processResponse(sendRequest,(ServiceInvokeResponse) null);
			log.error(channelId+","+Common.assertAsString(error.message), _error);
		}
		return result;
	}

	public String processResponse(SendRequest sendRequest, ServiceInvokeResponse resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if (resp != null) {
						// Only the code "Operation.Success" counts as accepted, and its eventId
						// becomes the smsId. Otherwise desc takes the response message and result
						// stays "1".
						if ("Operation.Success".equals(resp.getCode())) {
							result = "0";
							smsId = resp.getEventId();
						}else{
							desc =resp.getMessage();
						}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			// If writerSubmit throws in the try block, it is called again here with the same
			// values.
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;

	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String, String> param_map = new HashMap<String, String>();
		return param_map;
	}


	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}
	
	 /**
	  * Registers endpoint idaas-doraemon.aliyuncs.com for region cn-hangzhou and product
	  * yundun-common on DefaultProfile, then builds a client from the given keys.
	  */
	 public IAcsClient ascClient(String accessKeyId,String accessKeySecret) {
	        String regionId = "cn-hangzhou";
	        String product = "yundun-common";
	        String endpoint = "idaas-doraemon.aliyuncs.com";
	        DefaultProfile profile =
	                DefaultProfile.getProfile(regionId, accessKeyId, accessKeySecret);
	        DefaultProfile.addEndpoint(regionId, product, endpoint);
	        return new DefaultAcsClient(profile);
	    }

	    /**
	     * Returns the lowercase hex HMAC-SHA256 of data, with key and data both taken as UTF-8.
	     * Checked crypto exceptions are rethrown as IllegalStateException, which sendSmsJson's
	     * catch turns into a failed submit.
	     */
	    public String encode(String key, String data)  {
		   try {
			   Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		 	    SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
		 	    sha256_HMAC.init(secret_key);
		 	    return Hex.encodeHexString(sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8)));
			} catch (NoSuchAlgorithmException | InvalidKeyException e) {
				throw new IllegalStateException(e);
			}
	    }

}
