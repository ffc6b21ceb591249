/*
 * Sends SMS through the Twilio REST API. sendSms applies the speed setting, creates a
 * TemplateReadThread on first use, builds the Messages.json URL from sendurl and AccountSid, and
 * calls this class's own three-argument sendSms with UTF-8. That method builds the form fields
 * with createRequestmap, adds Basic authentication from AccountSid and AuthToken, posts the form,
 * and passes the reply to processResponse, which takes a non-empty sid as success. The message
 * body is a template id, a sign and the extracted variables joined by "|", found either by exact
 * template match or by pattern match.
 */
package cn.com.talrolor.sms.channel.http.template.Twilio;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.Base64Encoder;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Created lazily by the first sendSms, using that request's channel id; containTemplate and
	 * the fallback matcher both rely on it, so createRequestmap must not run before sendSms has
	 * set it.
	 */
	private TemplateReadThread templateReadThread = null;
	private SpeedControlUtil speedUtil = new SpeedControlUtil();

	@Override
	public String sendSms(SendRequest sendRequest) {
		Integer speed = param.getInteger("speed");
		if (speed != null && speed > 0) {
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		// Built only once, so later requests reuse the first request's channel id.
		if (templateReadThread == null) {
			templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
		}
		String AccountSid = (String) param.get("AccountSid");
		String send_url = param.getString("sendurl")+"/2010-04-01/Accounts/"+AccountSid+"/Messages.json";
		
		return sendSms(send_url, sendRequest,"utf-8");
	}
	
	@Override
	public Map<String,String> createRequestmap(SendRequest sendRequest){
		Map<String,String> param_map =new HashMap<String,String>();
		try{
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content  = sendRequest.getContent();
			// "\r\n" is replaced first so it becomes a single form feed; reversing the order would
			// turn "a\r\nb" into "a\f\fb" instead of "a\fb".
			content = content.replace("\r\n", "\f");
			content = content.replace("\r", "\f");
			content = content.replace("\n", "\f");
			
			String callMdn = sendRequest.getCallMdn();
			
			if (mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			param.getString("channel");
			String StatusCallback = param.getString("StatusCallback");
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			
			String  sign = ReplaceSignUtil.hasSign(content);
			
			// An exact match gives Body "id|sign|" with a trailing separator.
			String[] templates = containTemplate(content);
			String templetId = null;
			String vars = "";
			if (templates != null) {
				templetId = templates[0]+"|"+sign+"|";
			}else{
				// Fallback pattern match: templates[2] holds the template text used to extract
				// variables, so id "T1", sign "S" and values a, b give "T1|S|a|b". If neither
				// match succeeds, Body stays null.
				TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
				templates = templateStringUtilV2.matcheTemplate(content);
				if (templates != null) {
					String template_str = templates[2];
					ArrayList<String> values = templateStringUtilV2.getVarAndVal(content, template_str);
					templetId = templates[0]+"|"+sign;
					for (int i = 0; i < values.size(); i++) {
						templetId += ("|"+values.get(i));
					}
				}
			}
			param_map.put("From",callMdn);
			// The whole comma-separated number list goes into To as one value.
			param_map.put("To",mdn);
			param_map.put("Body",templetId);
			param_map.put("StatusCallback",StatusCallback);
			
			
		}catch(Exception e){
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	@Override
	public String processResponse(SendRequest sendRequest,String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try{
			if(resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				// A missing or empty sid counts as failure, and the reply text is replaced by a
				// fixed description.
				if (res.getString("sid")!=null&&!"".equals(res.getString("sid"))) {
					result = "0";
					smsId = res.getString("sid");
				}else{
					desc = "发送失败";
				}
			}
			writerSubmit(sendRequest,result, desc, smsId,false);
		}catch(Exception e){
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
			writerSubmit(sendRequest,result, desc, smsId,false);
		}
		return result;
	}
	
	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String,String> param_map =createRequestmap(sendRequest);
		Map<String,String> header = new HashMap<String,String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		String AccountSid = (String) param.get("AccountSid");
		String AuthToken = (String) param.get("AuthToken");
		String token = Base64Encoder.encodeString(AccountSid + ":" + AuthToken);
		header.put("Authorization", "Basic "+token);
		// A null or empty number list skips the request entirely and returns "1" without calling
		// writerSubmit.
		if (!"".equals(mdn) && mdn!=null && param_map!=null){
			// Kept when the post throws, so processResponse still runs; it has no sid and is
			// recorded as a failure.
			String resp ="{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try{
				resp = HttpClientUtil.post(send_url, param_map,charset,header);
				long duration = System.currentTimeMillis() - begin;
				log.info(this.channelId + "," + Thread.currentThread().getName() + ":param:" + JSONObject.parseObject(JSON.toJSONString(param_map))+",resp:"+resp+" ("+duration+"ms)");
			}catch(Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(this.channelId + "," + Thread.currentThread().getName() + ":param:" + param_map+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
			}
			try{
				result = processResponse(sendRequest,resp);
			}catch(Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(this.channelId + "," + Thread.currentThread().getName() + ":param:" + param_map+",processResponse:"+e.getMessage()+" ("+duration+"ms)", e);
			}
		}
		return result;
	}
	
	/**
	 * Returns the first template whose text (index 1) equals the content exactly, with index 0
	 * being its id; an entry that throws is logged and skipped, and null comes back when the list
	 * is null, empty or has no match.
	 */
	public String[] containTemplate(String smsContent) {
		List<String[]> list = templateReadThread.getTemplate();

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				try {
					String[] templates = list.get(i);
					String template_str = templates[1];
					if (smsContent != null && smsContent.equals(template_str)) {
						log.info("<" + templates[0] + "><" + smsContent + ">");
						return templates;
					} else
						continue;
				} catch (Exception e) {
					e.printStackTrace();
					log.error("audit template:" + e);
				}
			}

		} else
			return null;
		return null;
	}
}
