/*
 * Sends template-based 5G messages over HTTP. sendSms builds the endpoint from the inherited param
 * configuration and applies rate control. sendSmsXml then signs and posts the XML body produced by
 * createRequestmap, and processResponse turns the JSON reply into a result code recorded through
 * writerSubmit. getCurTimestamp supplies the GMT date string that is both hashed into the
 * Authorization header and sent as the Date header.
 */
package cn.com.talrolor.sms.channel.http.template.YD5G;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.Base64Encoder;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection
{
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * One rate controller per connection instance; because sendSms is synchronized, sends on the
	 * same instance reach it one at a time.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	public synchronized String sendSms(SendRequest sendRequest){
		String chboturl = param.getString("chboturl");
		// The bot identifier is URL-encoded because it is placed inside the request path.
		chboturl = URLEncoder.encode(chboturl);
		String send_url = param.getString("sendurl")+"/messaging/group/template/outbound/"+chboturl+"/requests";
		Integer speed = param.getInteger("speed") ;
		// A positive configured speed is passed to controlSpeed; a missing or non-positive one
		// falls back to getSpeed(param).
		if (speed != null && speed > 0){
			speedUtil.controlSpeed(speed,param);
		}else{
			speedUtil.getSpeed(param);
		}
		return sendSmsXml(send_url, sendRequest, "UTF-8");
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
		Map<String, String> param_map = new HashMap<String, String>();
		try{
			  String linkid = "";
			  String mdn = sendRequest.getMdn();
			  sendRequest.getContent();
			  String callMdn = sendRequest.getCallMdn();
			  String templateId = sendRequest.getChannelTemplateId();
			  String spId = sendRequest.getSpId();
			  // Only one trailing comma is removed, so "A,B," becomes "A,B" and yields two
			  // destination addresses below.
			  if (mdn.endsWith(",")){
				  mdn = mdn.substring(0,mdn.lastIndexOf(","));
			  }
			  String prefix = param.getString("prefix");
			  if(prefix!=null&&!"".equals(prefix)&&callMdn.length()>prefix.length()) {
				  linkid = callMdn.substring(prefix.length());
			  }
			  log.info("spId:"+spId+",templateId:"+templateId);
			  
			  StringBuilder sbxml = new StringBuilder();
			  sbxml.append("<?xml version='1.0' encoding='UTF-8'?>");

			  sbxml.append("<msg:outboundMessageRequest xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\">");
			  // Each comma-separated number is sent as tel:+86 followed by the number. The body is
			  // a CDATA block holding {"templateID":...}, and every call gets a fresh random UUID
			  // as contributionID.
			  String[] mdns = mdn.split(","); 
			  for (String m : mdns) {
				  sbxml.append("<destinationAddress>");
				  sbxml.append("tel:+86"+m);
				  sbxml.append("</destinationAddress>");
			  }
			  sbxml.append("<contentType>static-template</contentType>");
			  sbxml.append("<bodyText><![CDATA[");
			  JSONObject json=new JSONObject();
			  json.put("templateID", templateId);
			 
			  sbxml.append(JSONObject.toJSONString(json));
			  sbxml.append("]]></bodyText>");
			  sbxml.append("<contributionID>");
			  sbxml.append(UUID.randomUUID());
			  sbxml.append("</contributionID>");
			  sbxml.append("</msg:outboundMessageRequest>");
			  String xml=sbxml.toString();
			  param_map.put("xml", xml);
		} catch (Exception e){
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	public String processResponse(SendRequest sendRequest, String resp)
	{
		// With these defaults a null reply is recorded as result 1, desc conn:fail, smsId 0.
		// Success needs resultCode to be exactly 00000, and then messageId becomes smsId; any
		// other code becomes desc.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try
		{
			if (resp != null)
			{
				JSONObject response = JSONObject.parseObject(resp);
				if (response.get("resultCode")!=null){
					String resultCode = response.getString("resultCode");
					if ("00000".equals(resultCode)){
						result = "0";
						smsId = response.getString("messageId");
					}else {
						desc = resultCode;
					}
				}
			}
			writerSubmit(sendRequest, result, desc, smsId , true);
		} catch (Exception e)
		{
			// writerSubmit also runs on the error path, using whatever values were set before the
			// failure, so a failed parse still leaves a submit record.
			writerSubmit(sendRequest, result, desc, smsId , true);
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	public String sendSmsXml(String send_url, SendRequest sendRequest,String charset)
	{
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		// A null or empty mdn returns "1" without posting or calling processResponse, so no submit
		// record is written in that case.
		if(!"".equals(mdn)&&mdn!=null&&param_map!=null)
		{
			// Preset reply used when the post throws. It has no resultCode, so processResponse
			// records it as result 1 with desc conn:fail.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try
			{
				String xml = param_map.get("xml");

				Map<String, String> header = new HashMap<String, String>();
				String token = param.getString("token");
				String appid = param.getString("appid");
				String date=getCurTimestamp();
				// The signature is SHA-256 of token followed by the date string, joined to appid
				// with ':' and Base64-encoded as Basic credentials. The same date value is sent in
				// the Date header so the two match.
				String base = appid+":"+SHA256Util.getSHA256(token+date);
				
				String Authorization ="Basic "+ Base64Encoder.encodeString(base);
				header.put("Authorization", Authorization);
				header.put("Date", date);
				resp = HttpClientUtil.postXml(send_url, xml, charset, header);
				long duration = System.currentTimeMillis() - begin;
				log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
			} catch (Exception e)
			{
				long duration = System.currentTimeMillis() - begin;
				log.error("sendurl:" + send_url + ","+channelId+":param:" + param_map + ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
			}
			try
			{
				result = processResponse(sendRequest, resp);
			} catch (Exception e)
			{
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}
	
	public static String getCurTimestamp() {
        // Formats the current UTC time as day name, day, month name, year and HH:mm:ss followed by
        // GMT. Locale.US keeps the day and month names in English whatever the server locale.
        String GMT_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
        DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(GMT_FORMAT_PATTERN, Locale.US);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);

        return DATE_TIME_FORMATTER.format(now);
}

}
