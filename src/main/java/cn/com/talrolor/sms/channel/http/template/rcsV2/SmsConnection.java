/*
 * Sends templated RCS messages through a JSON HTTP API. sendSms picks the single-send endpoint
 * when per-recipient vars are present and the mass-send endpoint otherwise, and applies the
 * configured speed limit before sending. sendSmsJson then builds the signed body with
 * createRequestJSON, posts it, and hands the reply to processResponse, which records the outcome
 * with writerSubmit. The "0"/"1" success code returned comes from processResponse.
 */
package cn.com.talrolor.sms.channel.http.template.rcsV2;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * One limiter per connection instance. A positive "speed" setting throttles each send, and
	 * otherwise getSpeed is called with the parameters.
	 */
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	
	@Override
	public String sendSms(SendRequest sendRequest) {
		String send_url = param.getString("sendurl");
		if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
			send_url += "/api/rcs/sendMessageOne";//单发
		}
		else{
			send_url += "/api/rcs/sendMessageMass";//群发
		}
		Integer speed = param.getInteger("speed");
		if(speed!=null&&speed>0){
			speedUtil.controlSpeed(speed, param);
		}else{
			speedUtil.getSpeed(param);
		}
		return sendSmsJson(send_url, sendRequest, "UTF-8");
	}
	
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
	
	@Override
	public JSONObject createRequestJSON(SendRequest sendRequest) {
		log.info("sendRequest:"+sendRequest);
		JSONObject param_map = new JSONObject();
		try {
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String templateId = sendRequest.getChannelTemplateId();
			String userName = param.getString("userName");
			//验证MD5校验
			Long timestamp = System.currentTimeMillis();
			String password = param.getString("password");
			// The signature is MD5(userName + millisecond timestamp + MD5(password)), and the same
			// timestamp is sent as a string further down.
			String sign = MD5Util.getMD5(userName+timestamp+MD5Util.getMD5(password));
			//手机号，如果最后一个字符串为 ','，去掉最后一个','
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			//解析上行参数
			String prefix = param.getString("prefix");
			// srcId keeps what follows the configured prefix in callMdn, for example prefix "1069"
			// and callMdn "106912" give "12". The prefix must be shorter than callMdn.
			if(prefix!=null&&!"".equals(prefix)&&callMdn.length()>prefix.length())
			{
				srcId = callMdn.substring(prefix.length());
			}
			String[] mdns = mdn.split(",");
			JSONArray mdnJson = new JSONArray();
			for(String m:mdns)
			{
				mdnJson.add(m);
			}
			
			param_map.put("userName", userName);
			// The channel template id must be numeric text. Otherwise the exception is logged, and
			// the map keeps only the userName put before this line.
			param_map.put("templateId", Integer.valueOf(templateId));
			if(sendRequest.getVars()!=null&&!"".equals(sendRequest.getVars())){
				JSONArray contents = new JSONArray();
				JSONArray vars =JSONArray.parseArray(sendRequest.getVars());
				String param = null;
				// The i-th vars object is paired with the i-th phone. Vars ["{...}","{...}"] with
				// mdn "a,b" give [{phone:a,params:..},{phone:b,params:..}], so vars cannot
				// outnumber the phones.
				for(int i=0;i<vars.size();i++){
					JSONObject var = vars.getJSONObject(i);
					JSONObject json = new JSONObject();
					json.put("phone", mdns[i]);
					json.put("params", var);
					contents.add(json);
				}
				param_map.put("contentList", contents);
			}
			else{
				param_map.put("phoneList", mdnJson);
			}
			param_map.put("timestamp", timestamp.toString());
			param_map.put("sign", sign);
			
		} catch (Exception e) {
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	
	
	@Override
	public String sendSmsJson(String send_url,SendRequest sendRequest,String charset){
		// "1" is returned without posting or writing a submit record when mdn is empty or null.
		String result ="1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		JSONObject param_map = createRequestJSON(sendRequest);
		if (!"".equals(mdn)&&mdn!=null&&param_map!=null) {
			// If the post throws, resp stays "1". processResponse cannot read code "0" from it, so
			// the send is recorded as failed.
			String resp = "1";
			try {
				resp = HttpClientUtil.post(send_url, param_map, charset,false);
				long duration = System.currentTimeMillis()-begin;
				log.info(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",resp:"+resp+" ("+duration+"ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis()-begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
			}
			try {
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis()-begin;
				log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
			}
		}
		return result;
	}
	

	/**
	 * Turns the API reply into the result code. On code "0" the provider msgId is kept. Otherwise
	 * the reply's message becomes the description, and a null reply keeps "conn:fail" with msgId
	 * "0".
	 */
	public String processResponse(SendRequest sendRequest,String resp) {
		String result = "1";
		String msgId = "0";
		String desc = "conn:fail";
		try {
			if(resp!=null){
				JSONObject res = JSONObject.parseObject(resp);
				if("0".equals(res.getString("code"))){
					result = "0";
					msgId = res.getString("msgId");
				}
				else{
					desc = res.getString("message");
				}
			}
			writerSubmit(sendRequest, result, desc, msgId, true);
		  } catch (Exception e) {
			// The submit is still written on a parse error, using whatever result, desc and msgId
			// had been set when it was thrown.
			writerSubmit(sendRequest, result, desc, msgId, true);
			e.printStackTrace();
			log.error(msgId+"_"+e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * Prints the sample text twice: once with every 【 removed and every 】 turned into '|', and
	 * once with only the first of each changed.
	 */
	public static void main(String[] args) {
		String content = "【示例商户】尊敬的联通客户，您领取的专属权益【示例商户30天免息券】已到账，请前往联通手机营业厅APP-沃信用分-借现金查看使用。回TD退订 ";
		System.out.println(content.replace("】", "|").replace("【", ""));
		System.out.println(content.replaceFirst("】", "|").replaceFirst("【", ""));
	}

}
