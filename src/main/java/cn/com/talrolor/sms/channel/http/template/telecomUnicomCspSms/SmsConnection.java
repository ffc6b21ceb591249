/*
 * Sends text messages through a chatbot HTTP messaging API. sendSms(SendRequest) picks a chatbot,
 * either by the caller number or by the content's signature through a weighted round robin. It
 * then throttles or counts sends per chatbot via ChatbotSpeedControlUtil and passes the chatbot to
 * sendSms(request, charset, chatbot). That method builds the JSON body, gets a token (cached in
 * Redis), posts to the messages endpoint and lets processResponse record the outcome via
 * writerSubmit. Result "0" means accepted; early exits return "1".
 */
package cn.com.talrolor.sms.channel.http.template.telecomUnicomCspSms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng.ChatbotWeight;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng.WeightRoundRobin;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SMSChannelTelecomUnicomChatbotAllThread;
import cn.com.talrolor.sms.channel.util.SMSChannelTelecomUnicomChatbotThread;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd= FastDateFormat.getInstance("yyyyMMdd");
	
	/**
	 * Created on the first send with that request's channel ID; its chatbotTemplate maps caller
	 * numbers to chatbots.
	 */
	private SMSChannelTelecomUnicomChatbotThread channelTelecomUnicomChatbotThread = null;
	private ChatbotSpeedControlUtil chatbotSpeedControlUtil=new ChatbotSpeedControlUtil();
	/**
	 * Created on first send; its template maps a content signature to a list of chatbot entries.
	 */
	private SMSChannelTelecomUnicomChatbotAllThread smsChannelChatbotAllThread= null;
	
    /**
     * One balancer per signature.
     */
    private Map<String,WeightRoundRobin> groupWeightMap = new HashMap<String,WeightRoundRobin>();
    /**
     * Copies of the chatbot lists each balancer was built from, compared on every send to detect
     * edits.
     */
    private Map<String,List<Map<String,String>>> groupChatbotMap = new HashMap<String,List<Map<String,String>>>();

	@Override
	public String sendSms(SendRequest sendRequest) {
		// "1" is returned on every early exit and on exceptions, even after writerSubmit has
		// recorded a more specific status.
		String result="1";
        try {
        	if(channelTelecomUnicomChatbotThread==null) {
        		channelTelecomUnicomChatbotThread=new SMSChannelTelecomUnicomChatbotThread(sendRequest.getChannelId());
        	}
        	if(smsChannelChatbotAllThread==null) {
        		smsChannelChatbotAllThread=new SMSChannelTelecomUnicomChatbotAllThread(sendRequest.getChannelId());
        	}
        	// A null or non-positive speed means no throttling; sends are then only counted per
        	// second.
        	Integer speed = param.getInteger("speed");
        	int chatbotIndex=0;
    		Map<String, String> chatbot =null;
        	String useCallMdn = param.getString("useCallMdn");
        	String callMdn = sendRequest.getCallMdn();
    		// With useCallMdn "1" the chatbot comes straight from the caller number and
    		// chatbotIndex stays 0.
    		if (!StringUtil.isNullOrEmpty(useCallMdn) && "1".equals(useCallMdn)) {
    			chatbot =  channelTelecomUnicomChatbotThread.chatbotTemplate.get(callMdn);
    			if (chatbot == null) {
    				writerSubmit(sendRequest, "2", "chatbot null", "0", false);
    				return result;
    			}
    		} else {
    			String sign = ReplaceUtils.getSmsSignStr(sendRequest.getContent());
    			if (StringUtil.isNullOrEmpty(sign)) {
    				writerSubmit(sendRequest, "2", "sign null", "0", false);
    				return result;
    			}
    			List<Map<String,String>> chatbots = smsChannelChatbotAllThread.template.get(sign);
    			if (chatbots == null||chatbots.size()==0) {
    				writerSubmit(sendRequest, "2", "chatbot null", "0", false);
    				return result;
    			}
    			WeightRoundRobin weightRoundRobin = groupWeightMap.get(sign);
    			// The balancer is rebuilt when the number of chatbots or any entry changes. Each
    			// chatbot gets weight 10 and its list position as its index.
    			if (weightRoundRobin == null || chatbots.size()!=weightRoundRobin.getTotalServer() || !chatbots.equals(groupChatbotMap.get(sign))) {
    				List<ChatbotWeight> list = new ArrayList<ChatbotWeight>();
    				List<Map<String,String>> snapshot = new ArrayList<Map<String,String>>();
    				for(int i=0;i<chatbots.size();i++) {
    					chatbot = chatbots.get(i);
    					// Each entry is copied, so later in-place changes to the shared list's
    					// maps show up as inequality on the next comparison.
    					snapshot.add(new HashMap<String,String>(chatbot));
    					String chatbotId = chatbot.get("chatbot");
   		    			String appId = chatbot.get("appId");
   		    			String appKey = chatbot.get("appKey");
   		    			ChatbotWeight chatbotWeight = new ChatbotWeight(chatbotId,appId,appKey,i,10);
   		    			list.add(chatbotWeight);
    				}
    				WeightRoundRobin tmp = new WeightRoundRobin(list);
    				// The new balancer and snapshot are stored only when it reports at least one
    				// server.
    				if(tmp.getTotalServer()>0) {
    					groupWeightMap.put(sign, tmp);
    					groupChatbotMap.put(sign, snapshot);
    					weightRoundRobin  = tmp;
    				}
    			}
    			ChatbotWeight chatbotWeight = weightRoundRobin.round();
    			String chatbotId = chatbotWeight.getChatbot();
    			String appId = chatbotWeight.getAppId();
    			String appKey = chatbotWeight.getAppKey();
    			chatbotIndex =chatbotWeight.getIndex();
    			// Only the three fields that token lookup and the request body read are carried
    			// forward.
    			chatbot = new HashMap<String, String>();
    			chatbot.put("chatbot", chatbotId);
    			chatbot.put("appId", appId);
    			chatbot.put("appKey", appKey);
    		}
    		if (chatbot == null) {
    			writerSubmit(sendRequest, "2", "chatbot null", "0", false);
    			return result;
    		}
    		String chatbotId = chatbot.get("chatbot");
    		// The rate state is keyed by chatbot ID in a singleton, so it is shared across
    		// signatures and connections. First use creates an empty deque with count 0 and second
    		// 0.
    		ChatbotSpeed chatbotSpeed= ChatbotSpeedController.getInstance().getItem(chatbotId);
    		if(chatbotSpeed==null) {
    			chatbotSpeed=new ChatbotSpeed();
    			chatbotSpeed.setCount(0);
    			Deque<Long> deque= new ArrayDeque<Long>();
    			chatbotSpeed.setSpeed(deque);
    			chatbotSpeed.setT(0l);
    			ChatbotSpeedController.getInstance().addItem(chatbotId, chatbotSpeed);
    		}
    		if(speed!=null&&speed.intValue()>0) {
    			// This call may block the sending thread until the chatbot's one-second window has
    			// room.
    			chatbotSpeedControlUtil.controlSpeed(speed,chatbotSpeed,channelId,chatbotIndex,chatbotId);
    		}else {
    			chatbotSpeedControlUtil.getSpeed(param);
    		}
        	// The caller number is replaced by the chatbot ID up to its first "@", for example
        	// "bot123@host" becomes "bot123"; createRequestJson reads this value.
        	sendRequest.setCallMdn(chatbotId.split("@")[0]);
        	return   sendSms(sendRequest,"UTF-8",chatbot);
        }catch(Exception e) {
			log.info(channelId+",telecomUnicomCspSms 发送异常:"+e.getMessage(),e);
			writerSubmit(sendRequest, "99", "system error", "0", false);
		}
		return result;
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}
	/**
	 * Builds the bot message body: text content without its signature, tel: recipients, the
	 * chatbot as sender, SMS fallback text and fresh conversation and contribution UUIDs.
	 */
	public JSONObject createRequestJson(SendRequest sendRequest,Map<String, String> chatbot) {
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		JSONObject param_json=new JSONObject();
		try {
			String srcId="";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();//通道扩展码
			sendRequest.getSpId();
			
			// Only one trailing comma is removed before splitting the list of numbers.
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix =param.getString("prefix");
			if (prefix!=null&& !"".equals(prefix)&&callMdn.length()>prefix.length()) {
				srcId=callMdn.substring(prefix.length());
			}
			String sign = ReplaceUtils.getSmsSignStr(content);
 			String chatbotUrl ="sip:"+chatbot.get("chatbot");
			// The signature is stripped, so contentText and smsContent carry the message without
			// it.
			content=content.replace(sign, "");
			JSONArray messageList = new JSONArray();
			JSONObject messageListItem = new JSONObject();
			messageListItem.put("contentType", "text/plain");
			messageListItem.put("contentText", content);
			messageList.add(messageListItem);
			
			String[] mdns= mdn.split(",");
			JSONArray destinationAddress = new JSONArray();
			for(String s:mdns) {
				// Each number gets the +86 country code, for example 13800000000 becomes
				// tel:+8613800000000.
				destinationAddress.add("tel:+86"+s);
			}
			
			JSONArray serviceCapability = new JSONArray();
			JSONObject serviceCapabilityItem = new JSONObject();
			serviceCapabilityItem.put("capabilityId", "ChatbotSA");
			serviceCapabilityItem.put("version", "+g.gsma.rcs.botversion=\"#=1\"");
			serviceCapability.add(serviceCapabilityItem);
			
			
			param_json.put("serviceCapability", serviceCapability);
			param_json.put("messageList", messageList);
			param_json.put("destinationAddress", destinationAddress);
			param_json.put("senderAddress", chatbotUrl);
			// smsSupported with smsContent gives the platform plain SMS text for the same message.
			param_json.put("storeSupported", false);
			param_json.put("smsSupported", true);
			param_json.put("smsContent", content);
			// New IDs are generated for every request.
			String contributionId = UUID.randomUUID().toString();
		    String conversationId = UUID.randomUUID().toString();
		    param_json.put("conversationId", conversationId);
			param_json.put("contributionId", contributionId);
		} catch (Exception e) {
			// On an exception the object is returned with whatever fields were already set; this
			// method never returns null.
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_json;
	}
	/**
	 * Maps the API reply to a result code and writes exactly one submit record from the try or the
	 * catch. With a null reply the record is "1" with "conn:fail".
	 */
	public String processResponse(SendRequest sendRequest,String resp) {
		String result="1";
		String smsId="0";
		//result=1表示提交失败
		String desc = "conn:fail";
		try {
			if(resp!=null) {
				JSONObject respJson =JSONObject.parseObject(resp);
//				{ "errorCode": 0, "errorMessage": "OK", "messageId": "QYybm5jz0veB1qWQA7rwdBjFhxA*_1" }
				String errorCode = respJson.getString("errorCode");
				String errorMessage = respJson.getString("errorMessage");
				String messageId = respJson.getString("messageId");
				// Only errorCode "0" yields success and takes messageId as the SMS ID.
				if("0".equals(errorCode)) {
					smsId=messageId;
					result="0";
				}else {//a.0：成功 b.1：UA不存在/停用 c.2：接口调用鉴权出错
					//  d.3：参数错误 e.4：短信提交UaSr队列失败 f.5：彩信提交UaSr队列失败
					//  g.6：短信提交UaSend队列失败 h.7：彩信提交UaSend队列失败
					if(onlyDigits(errorCode)) {
						result = errorCode;
					}else {
						result="4";
					}
					desc=errorMessage;
				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		}catch(Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			log.error(channelId+" processResponse error!"+e.getMessage(), e);
		}
		return result;
	}
	/**
	 * Second stage of sending: builds the body, resolves the token and server root, posts, and
	 * returns processResponse's code.
	 */
	public String sendSms(SendRequest sendRequest,String charset,Map<String, String> chatbot) {
		String result="1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		JSONObject param_json = createRequestJson(sendRequest,chatbot);
		// An empty or null number returns "1" without writing any submit record.
		if ("".equals(mdn)||mdn==null||param_json==null) {
			return result;
		}
		// If the post throws, this default body reaches processResponse. It has no errorCode, so
		// it is recorded as "4" with a null description.
		String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
		Map<String, String> header = new HashMap<String, String>();
		// The token string is the JSON that getToken builds, holding token and serverRoot.
		String tokenBuffer = getToken(chatbot);
		if(StringUtil.isNullOrEmpty(tokenBuffer)) {
			writerSubmit(sendRequest, "2", "token null", "0", false);
			return result;
		}
		JSONObject jsonToken = JSONObject.parseObject(tokenBuffer);
		String token = jsonToken.getString("token");
		String serverRoot = jsonToken.getString("serverRoot");
		String chatbotUrl ="sip:"+chatbot.get("chatbot");
		// A trailing slash is added when missing, so the URL becomes root +
		// bot/v2/sip:<chatbot>/messages.
		if(!serverRoot.endsWith("/")) {
			serverRoot=serverRoot+"/";
		}
		String send_url=serverRoot+"bot/v2/"+chatbotUrl+"/messages";
		try {
			header.put("authorization",token);
			header.put("content-type", "application/json");  
			header.put("accept", "application/json");  
			resp = HttpClientUtil.post(send_url, param_json.toJSONString(),charset,header);
			long duration = System.currentTimeMillis() - begin;
			log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_json + ",resp:" + resp+ " (" + duration + "ms)");
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_json + ",resp:" + resp+ " (" + duration + "ms)");
		}
		try {
			// processResponse writes the submit record itself; this catch only logs.
			result=processResponse(sendRequest,resp);
		}catch(Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + ":param:" + param_json + ",processResponse:" + e.getMessage()+ " (" + duration + "ms)", e);
		}
		return result;
	}
	/**
	 * Returns the JSON {token, serverRoot} for a chatbot, reusing a Redis entry when present or
	 * fetching a new token from the accessToken endpoint. It returns null on an empty reply, a
	 * nonzero errorCode or any exception.
	 */
	private String getToken(Map<String, String> chatbot) {
		try {
			String chatbotId = chatbot.get("chatbot");
			String chatbotUrl ="sip:"+chatbotId;
			String appId = chatbot.get("appId");
			String appKey = chatbot.get("appKey");
			String apiVersion = param.getString("apiVersion");
			String url=param.getString("sendurl")+"/bot/"+apiVersion+"/"+chatbotUrl+"/accessToken";
			// The key hashes chatbot ID, appId and appKey together, so changing any of them forces
			// a new token.
			String key="cb_"+MD5Util.getMD5(chatbotId+appId+appKey);
			String buffer = JedisUtil.get(key);
			// A cached literal "null" string counts as missing.
			if(!StringUtil.isNullOrEmpty(buffer) && !"null".equals(buffer)) {
				log.info(channelId+",get topic:"+key);
				return buffer;
			}
			JSONObject param_json = new JSONObject();
			param_json.put("appId", appId);
			param_json.put("appKey", appKey);
			String resp = HttpClientUtil.post(url,param_json,"utf-8");
			log.info(channelId+",url"+url);
			if (StringUtil.isNullOrEmpty(resp)) {
				return null;
			}
			JSONObject resp_json = JSONObject.parseObject(resp);
			// A missing errorCode fails on unboxing and falls into the catch, returning null.
			int errorCode=  resp_json.getInteger("errorCode");
			if(errorCode!=0) {
				return null;
			}
			String accessToken = resp_json.getString("accessToken");
			String serverRoot=resp_json.getString("url");
			int expires=resp_json.getInteger("expires");
			JSONObject redisBuffer= new JSONObject();
			redisBuffer.put("token", accessToken);
			redisBuffer.put("serverRoot", serverRoot);
			JedisUtil.set(key, redisBuffer.toJSONString());
			// The entry expires 600 units before the token's stated lifetime, for example 7200
			// becomes 6600, so a cached token is dropped before it lapses.
			JedisUtil.expire(key, expires-600);
			log.info(channelId+",set topic:"+key);
			return redisBuffer.toJSONString();
		} catch (Exception e) {
			log.error("telecomUnicomCspSms getToken error!" + e.getMessage(), e);
		}
		return null;
	}
	/**
	 * True only for a non-empty string of Character.isDigit characters; "-1", "" and null give
	 * false.
	 */
	public boolean onlyDigits(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }
}
