/*
 * Sends SMS through an HTTP gateway whose settings come from the shared param object (sendurl,
 * speed, prefix, appKey, appSecret). sendSms(SendRequest) first applies rate control and then
 * delegates by URL. The sendSms override that takes a charset builds the form fields with
 * createRequestmap, adds a random batch number and posts the form. It then hands the body to
 * processResponse, which records the submit through writerSubmit. The batch number is also the
 * message id recorded on success, and every path returns "0" for success or "1" otherwise.
 */
package cn.com.talrolor.sms.channel.http.template.yunfeng;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Each connection instance has its own rate controller.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public String sendSms(SendRequest sendRequest) {
		
		String send_url = param.getString("sendurl");
		Integer speed=param.getInteger("speed");
		// A positive speed is passed to controlSpeed; a missing, zero or negative speed falls back
		// to getSpeed, and both receive the channel parameters.
		if(speed!=null&&speed>0) {
			speedUtil.controlSpeed(speed, param);
		}else {
			speedUtil.getSpeed(param);
		}
		log.info("mdn:"+sendRequest.getMdn()+",sendurl:"+send_url);
		return sendSms(send_url, sendRequest);
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {

		Map<String, String> param_map = new HashMap<String, String>();
		try {
			String srcId = "";

			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			// Only one trailing comma is removed, so "a,b," becomes "a,b".
			if (mdn.endsWith(","))
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			String prefix = param.getString("prefix");

			// srcId is the part of callMdn after the prefix, so prefix "1069" with callMdn
			// "106912" gives "12". A callMdn no longer than the prefix leaves it empty. A null
			// callMdn throws, and the catch returns a map with no fields yet.
			if (prefix != null && !"".equals(prefix) && (callMdn.length() > prefix.length())) {
				srcId = callMdn.substring(prefix.length());
			}

			
			String appKey = param.getString("appKey");
			String appSecret = param.getString("appSecret");

			Date d = new Date();
			String timeStamp = fast.format(d);

			// The cleaned mdn is sent under both missionNums and phones.
			param_map.put("missionNums", mdn);
			param_map.put("appKey", appKey);
			param_map.put("appSecret", appSecret);
			param_map.put("phones", mdn);
			param_map.put("content", content);
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		// "1" means failure and is returned unless processResponse reports success.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin=System.currentTimeMillis();
		Map<String, String> param_map = this.createRequestmap(sendRequest);

		// An empty or null mdn skips the post entirely, returns "1" and writes no submit record.
		if (!"".equals(mdn) && mdn != null) {
			
			// The 36-character UUID minus its four dashes leaves 32 hex characters.
			String batchNum = UUID.randomUUID().toString().replace("-", "");
			param_map.put("batchNum", batchNum);
			if(param_map!=null) {
				// copy for logging, without the secret
				Map<String, String> log_map = new HashMap<String, String>(param_map);
				log_map.put("appSecret", "***");
				log.info(channelId+","+Thread.currentThread().getName()+":param_map:"+log_map);
				String resp ="1";
				try {
					
					// If the post throws, resp keeps the placeholder "1", and processResponse
					// still runs so a submit record is written.
					resp = HttpClientUtil.post(send_url, param_map, charset);
					log.info(channelId+","+Thread.currentThread().getName()+":resp:"+resp);
				}catch(Exception e) {
					long duration=System.currentTimeMillis()-begin;
					log.error(channelId+","+Thread.currentThread().getName()+":param_map:"+log_map+",resp:"+e.getMessage()+" ("+duration+"ms)" ,e);
				}
				
				
				// This separate try keeps a parse failure from skipping the timing log below.
				try {
					result=this.processResponse(sendRequest, resp, batchNum);
				}catch(Exception e) {
					long duration=System.currentTimeMillis()-begin;
					log.error(channelId+","+Thread.currentThread().getName()+":param_map:"+log_map+",processResponse:"+e.getMessage()+" ("+duration+"ms)" ,e);
				}
				
				long duration=System.currentTimeMillis()-begin;
				log.info(channelId+","+Thread.currentThread().getName()+":param_map:"+log_map+",resp:"+resp+" ("+duration+"ms)");
			}
		}
		return result;
	}

	/**
	 *
	 * @describe:处理提交返回的响应内容
	 * @param sendRequest
	 * @param resp
	 * @param batchNum
	 * @return:java.lang.String
	 */
	public String processResponse(SendRequest sendRequest, String resp,String batchNum) {
		// These defaults stand when resp is null or has no errorCode key, which gives result "1",
		// id "0" and desc "conn:fail".
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";

		try {
			if (resp != null) {
				JSONObject res=JSONObject.parseObject(resp);
				if(res.containsKey("errorCode")) {
					// Only errorCode "000000" counts as success; any other code becomes the
					// failure description.
					if ("000000".equals(res.getString("errorCode"))) {
						result = "0";
						smsId = batchNum;
					}else {
						desc=res.getString("errorCode");
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		} finally {
			// Runs even after an exception, so every call produces exactly one submit record.
			writerSubmit(sendRequest, result, desc, smsId, false);
		}

		return result;
	}
	
	
	/**
	 * 
	 * @describe:处理提交返回的响应内容
	 * @param sendRequest
	 * @param resp
	 * @return:java.lang.String
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";

		try {
			if (resp != null) {
				if (resp.startsWith("success")) {
					result = "0";
					smsId = resp.split(":")[1];

				} else {
					desc = resp;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		} finally {
			writerSubmit(sendRequest, result, desc, smsId, false);
		}

		return result;
	}


	/**
	 * Prints the length of a UUID string, which is 36 with dashes.
	 */
	public static void main(String[] args) {
		System.out.println(UUID.randomUUID().toString().length());
	}

}
