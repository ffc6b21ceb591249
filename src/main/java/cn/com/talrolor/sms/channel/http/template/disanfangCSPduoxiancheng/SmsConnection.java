/*
 * Sends RCS chatbot messages as XML over HTTP and records the outcome of each submit. sendSms
 * looks up the chatbots listed for the message's signature. It picks one through a weighted
 * rotation kept per signature, which getChatbot advances while skipping chatbots flagged in Redis,
 * then applies per-chatbot speed control and builds the outbound URL. sendSmsXml gets the XML body
 * and Address value from createRequestmap, adds a Basic Authorization header built from cpsId, the
 * token and the Date header value, posts the request, and passes the reply to processResponse.
 * processResponse writes the submit result and pushes the chatbot id onto a Redis list when the
 * reply says Unauthorized.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SMSChannelChatbotAllThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	private ChatbotSpeedControlUtil chatbotSpeedControlUtil = new ChatbotSpeedControlUtil();
	/**
	 * Created lazily from the channel id of the first request this instance sends, then reused for
	 * every later request.
	 */
	private SMSChannelChatbotAllThread smsChannelChatbotAllThread = null;
	public static Map<String, Object> chatbotObjs = new HashMap<String, Object>();
	/**
	 * Weighted rotation cached per signature, so successive sends with the same signature continue
	 * one rotation instead of restarting it.
	 */
	public Map<String,WeightRoundRobin> groupWeightMap = new HashMap<String,WeightRoundRobin>();
	/**
	 * String form of the chatbot list each cached rotation was built from, compared against the
	 * current list to detect changes.
	 */
	private Map<String,String> groupChatbotsMap = new HashMap<String,String>();
	@Override
	public String sendSms(SendRequest sendRequest) {
		// "1" is the failure code; it is returned on every early exit and whenever sendSmsXml is
		// never reached.
		String result = "1";
		String send_url = "";
		try {
			if(smsChannelChatbotAllThread == null){
				smsChannelChatbotAllThread = new SMSChannelChatbotAllThread(sendRequest.getChannelId());
			}
			
			String apiVersion = param.getString("apiVersion");
			
			//按签名取可用的chatbot列表，加权轮询选出一个
			String sign = ReplaceUtils.getSmsSignStr(sendRequest.getContent());
			// Chatbots are grouped by the signature extracted from the content, so messages with
			// different signatures draw from different pools.
			List<Map<String,String>> chatbots = smsChannelChatbotAllThread.template.get(sign);
			if (chatbots == null || chatbots.size() == 0)
			{
				writerSubmit(sendRequest, "1", "未找到chatbot", "0", false);
				return result;
			}
			WeightRoundRobin weightRoundRobin = groupWeightMap.get(sign);
			// The rotation is rebuilt when the chatbot count or any chatbot id or token changes.
			String chatbotsKey = String.valueOf(chatbots);
			if (weightRoundRobin == null|| chatbots.size() != weightRoundRobin.getTotalServer()
					|| !chatbotsKey.equals(groupChatbotsMap.get(sign)))
			{
				log.info(channelId + ",reset weightRoundRobin ,chatbots:" + chatbots);
				List<ChatbotWeight> list = new ArrayList<ChatbotWeight>();
				for (int i =0 ;i< chatbots.size(); i++)
				{
					Map<String,String> chatbot = chatbots.get(i);
					String chatbotId = chatbot.get("chatbot");
					String csptoken = chatbot.get("csptoken");
					// Every chatbot gets the same weight 10, so the rotation spreads sends evenly;
					// the list position becomes the index later passed to speed control.
					ChatbotWeight chatbotWeight = new ChatbotWeight(chatbotId, csptoken, i, 10);
					list.add(chatbotWeight);
				}
				WeightRoundRobin tmp = new WeightRoundRobin(list);
				// A rotation with no servers is not cached, so the previous rotation, or null,
				// stays in use and getChatbot then returns null.
				if (tmp.getTotalServer() > 0) {
					groupWeightMap.put(sign, tmp);
					groupChatbotsMap.put(sign, chatbotsKey);
					weightRoundRobin = tmp;
				}
			}
			ChatbotWeight chatbotWeight = getChatbot(weightRoundRobin);
			if (chatbotWeight == null)
			{
				writerSubmit(sendRequest, "1", "无可用chatbot", "0", false);
				return result;
			}
			
			String chatbotId = chatbotWeight.getChatbot();
			
			String csptoken = chatbotWeight.getCsptoken();
			int chatbotIndex = chatbotWeight.getIndex();
			Integer speed = param.getInteger("speed");
			// 检查chatbot应用控速情况
			ChatbotSpeed chatbotSpeed = ChatbotSpeedController.getInstance().getItem(chatbotId);
			if (chatbotSpeed == null) {
				chatbotSpeed = new ChatbotSpeed();
				chatbotSpeed.setChatbot(chatbotId);
				chatbotSpeed.setLastTime(0L);
				chatbotSpeed.setSpeed(0);
				
				ChatbotSpeedController.getInstance().addItem(chatbotId, chatbotSpeed);
			}
			// Throttling by controlSpeed happens only when the channel parameter "speed" is a
			// positive number.
			if (speed != null && speed > 0) {
				chatbotSpeedControlUtil.controlSpeed(speed, chatbotSpeed, channelId,chatbotIndex,chatbotId);
			}else{
				chatbotSpeedControlUtil.getSpeed(param);
			}
			
			// The calling number is the part of the chatbot id before "@"; for example, "123@x"
			// gives "123".
			sendRequest.setCallMdn(chatbotId.split("@")[0]);
			String chatbotUrl = "sip:" + chatbotId;
			// For example, apiVersion "v1" and chatbot "123@x" give sendurl +
			// "/messaging/group/v1/outbound/sip:123@x/requests".
			send_url = param.getString("sendurl")+"/messaging/group/"+ apiVersion +"/outbound/"+chatbotUrl +"/requests";
			result = sendSmsXml(send_url, sendRequest, "UTF-8", chatbotId, csptoken);
		} catch (Exception e) {
			log.info("disanfangCSP 发送异常:"+e.getMessage(), e);
			// Any exception before or during the send is recorded as a failed submit, and the
			// method still returns "1".
			writerSubmit(sendRequest, "1", "系统异常", "0", false);
		}
		
		return result;
	}

	private ChatbotWeight getChatbot(WeightRoundRobin weightRoundRobin)
	{
		ChatbotWeight chatbotWeight = null ;
		if (weightRoundRobin == null)
		{
			return chatbotWeight;
		}
		// Makes at most one pick per chatbot, so a full pass over the rotation finds any chatbot
		// that is not stopped; if every pick is stopped the result is null.
		for (int i = 0; i < weightRoundRobin.getTotalServer(); i++)
		{
			try
			{
				chatbotWeight = weightRoundRobin.round();
				//查找topic
				String chatbotId = chatbotWeight.getChatbot();
				// A chatbot is skipped only when the Redis value under "stop_" plus its id equals
				// that id exactly; a missing value, an empty value or the text "null" leaves it
				// usable.
				String key = "stop_" + chatbotId;
				String value = JedisUtil.get(key);
				if (StringUtil.isNullOrEmpty(value) || "null".equals(value)
						|| !value.equals(chatbotId))
					return chatbotWeight;
				else {
					log.info("get topic:" + key + ",data:" + value);
					chatbotWeight = null;
				}
			}
			catch (Exception e)
			{
				log.error("getChatbot error!" + e.getMessage(), e);
				// A pick whose lookup throws is logged and the next pick is tried; if the last
				// attempt throws after round(), the chatbot it picked is returned.
				continue;
			}
		}
		return chatbotWeight;
	}
	public Map<String,String> createRequestmap(SendRequest sendRequest){
		return null;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String s) {
		return null;
	}
	public Map<String,String> createRequestmap(SendRequest sendRequest,String chatbotId,String cspToken){
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		 Map<String,String> param_map = new HashMap<String,String>();
		try{
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String spId = sendRequest.getSpId();
			// Only one trailing comma is removed, so "a,b," becomes "a,b".
			if(mdn.endsWith(","))
			{
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}
			
			String  prefix = param.getString("prefix");
			if (prefix != null && !"".equals(prefix)){
				if(callMdn.length() > prefix.length()){
					srcId = callMdn.substring(prefix.length());
				}
			}
			// '&' must be escaped first; otherwise the "&lt;" made for '<' would become
			// "&amp;lt;".
			content = content.replace("&", "&amp;");
			content = content.replace("<", "&lt;");
			content = content.replace(">", "&gt;");
			content = content.replace("\"", "&quot;");
			// The signature is taken from the escaped content, and every occurrence of it is
			// removed to form the smsBodyText fallback text.
			String sign = ReplaceUtils.getSmsSignStr(content);
			String chatbotUrl = "sip:" + chatbotId;
			param_map.put("token", cspToken);
			String tmp = content.replace(sign, "");
			StringBuilder sbxml = new StringBuilder();
			sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sbxml.append("<msg:outboundMessageRequest xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\">");
			
			// Numbers are sent without a country code and each gets "tel:+86" prepended; the first
			// one also fills <address>.
			String[] mdns = mdn.split(",");
			sbxml.append("<address>");
			sbxml.append("tel:+86"+mdns[0]);
			sbxml.append("</address>");
			
			for(int i=0;i<mdns.length;i++){
				sbxml.append("<destinationAddress>");
				sbxml.append("tel:+86"+mdns[i]);
				sbxml.append("</destinationAddress>");
			}
			sbxml.append("<senderAddress>");
			sbxml.append(chatbotUrl);
			sbxml.append("</senderAddress>");
			sbxml.append("<outboundIMMessage>");
			sbxml.append("<conversationID>");
			// Fresh random UUIDs are generated on every call, so retrying the same request yields
			// new conversation and contribution ids.
			sbxml.append(UUID.randomUUID());
			sbxml.append("</conversationID>");
			sbxml.append("<contributionID>");
			sbxml.append(UUID.randomUUID());
			sbxml.append("</contributionID>");	
			
			sbxml.append("<serviceCapability>");
			sbxml.append("<capabilityId>ChatbotSA</capabilityId>");
			sbxml.append("<version>+g.gsma.rcs.botversion=&quot;#=1&quot;</version>");
			sbxml.append("</serviceCapability>");
			
			sbxml.append("<reportRequest>Delivered</reportRequest>");
			sbxml.append("<reportRequest>Failed</reportRequest>");	
			sbxml.append("<reportRequest>Interworking</reportRequest>");
			sbxml.append("<storeSupported>false</storeSupported>");
			sbxml.append("<contentType>text/plain</contentType>");
			sbxml.append("<bodyText>");
			
			sbxml.append(content);

			sbxml.append("</bodyText>");
			sbxml.append("<shortMessageSupported>true</shortMessageSupported>");
			sbxml.append("<smsBodyText>");
			sbxml.append(tmp);
			sbxml.append("</smsBodyText>");
			sbxml.append("</outboundIMMessage>");
			sbxml.append("</msg:outboundMessageRequest>");
		
		
			String xml = sbxml.toString();
			
			    param_map.put("xml",xml);
			    // The Address header carries the single recipient's tel URI only when there is
			    // exactly one number; otherwise it carries the fixed value "00000".
			    if(mdns.length<=1){
			    	param_map.put("address", "tel:+86"+mdns[0]);
			    }else{
			    	param_map.put("address", "00000");
			    }
			
		}catch(Exception e){
			// On any exception the map is returned as filled so far, which may lack "xml" or
			// "address".
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}
	/**
	 * 解析返回报文
	 */
	public String processResponse(SendRequest sendRequest,String resp,String chatbotId){
		// These defaults are what gets recorded when resp is null, when the root element is
		// neither known reply type, or when parsing fails.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(resp != null){
				ByteArrayInputStream input = new ByteArrayInputStream(resp.getBytes("UTF-8"));  
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Any DOCTYPE makes parse throw, so such a reply ends in the catch block and is
				// recorded as a failure.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(input);
				//获得根节点
				Element root = document.getDocumentElement();
				log.info("disanfangCSP resp root element: "+root.getNodeName());
				String rootName = root.getNodeName();
				 if (!StringUtil.isNullOrEmpty(rootName) ){
				  if(rootName.equals("msg:outboundMessageRequest")){
					    result = "0";
					    // Only the first messageId element is used; if none exists, smsId stays
					    // "0" even though the submit counts as a success.
					    NodeList messageId = document.getElementsByTagName("messageId");
					    if (messageId != null && messageId.getLength() >0 && messageId.item(0) != null)
					       smsId =messageId.item(0).getTextContent();
				   }else if (rootName.equals("common:requestError"))
				   {
					   result = "1";
					   NodeList text =  document.getElementsByTagName("text");
					   if (text != null && text.getLength() >0 && text.item(0) != null)
					   {
					      desc = text.item(0).getTextContent();
					      if ("Unauthorized".equals(desc))
					      {
					    	  // Only an exact "Unauthorized" text pushes the chatbot id onto this
					    	  // list; the returned length is only logged.
					    	  String key = "stop_chatbot";
							  long len = JedisUtil.lpush(key, chatbotId);
							  log.info(channelId + ",set topic:stop_chatbot,value:" + chatbotId + ",len:" + len);
					      }
					   }
				   }
				 } 
			}
			// The outcome is written on every path, successful or not, so each call records one
			// submit result.
			writerSubmit(sendRequest, result, desc, smsId, false);
		} catch (Exception e) {
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		}

		return result;
	}
	public String sendSmsXml(String send_url,SendRequest sendRequest,String charset,String chatbotId,String csptoken){
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String,String> param_map = createRequestmap(sendRequest, chatbotId, csptoken);
		long t1 = System.currentTimeMillis()-begin;
		
		// With an empty or null mdn nothing is posted and no submit result is written; "1" is
		// returned.
		if(!"".equals(mdn)&&mdn!=null&&param_map!=null){
			// If the post throws, this JSON default reaches processResponse, whose XML parse
			// fails, so the send is recorded as a failure with "conn:fail".
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			String xml = param_map.get("xml");
			Map<String,String> header = new HashMap<String,String>();
			// token从参数表中移除，避免写入日志
			String token = param_map.remove("token");
			String cpsId = param.getString("cpsId");
			String time = getCurTimestamp();
			// The same time string is hashed here and sent as the Date header; the base string is
			// cpsId, a colon and the SHA-256 of token plus time, Base64-encoded in the platform
			// default charset.
			String base = cpsId + ":" + SHA256Util.getSHA256(token+time);
			String authorization = "Basic " + Base64.getEncoder().encodeToString(base.getBytes());
			
			long begin1 = System.currentTimeMillis();
			try{
				
				header.put("Authorization", authorization);
				header.put("Date", time);
				header.put("Address", param_map.get("address"));
				
				resp = HttpClientUtil.postXml(send_url, xml, charset,header);
				long duration = System.currentTimeMillis()-begin1;
				log.info("sendurl:"+send_url+",channelId:"+channelId+",param:"+param_map+",cpsId:"+cpsId+",header:"+header+",resp:"+resp+" (" + duration+ "ms)" +",参数耗时："+t1+"ms");
		    }catch(Exception e){
		    	long duration = System.currentTimeMillis()-begin1;
		    	log.error("sendurl:"+send_url+",channelId:"+channelId+",param:"+param_map+",cpsId:"+cpsId+",header:"+header+",resp:"+resp+" (" + duration+ "ms)"+",参数耗时："+t1+"ms");
		    }
			
			try{
				result = processResponse(sendRequest,resp,chatbotId);
			}catch(Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error( channelId + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}
	
	
	/**
	 * 根据密码、时间戳、RequestId等生成Authorization
	 *
	 * @param requestId String
	 *
	 * @return String
	 *
	 * @throws Exception
	 */
	public static String createAuthorization(String password, Long timestamp, String requestId, String key)
			throws Exception{

		// The password's SHA-256 hex, the timestamp and the requestId are concatenated and signed;
		// if signing fails, the null signature is appended as the text "null".
		String authorization = "Basic ";
		String token = DigestUtils.sha256Hex(password);
		String sign = token + timestamp + requestId;
		authorization += SHA256withRSAPrivateKey(key, sign);
		return authorization;

	}
	
	/**
	 * 使用私钥进行签名
	 *
	 * @param key  Base64编码的PKCS8私钥
	 * @param text 签名参数
	 *
	 * @return String Base64签名串，失败返回null
	 */
	public static String SHA256withRSAPrivateKey(String key, String text) {
		try
		{
			// The key must be Base64 of PKCS#8 DER bytes, and the text is signed in the platform
			// default charset.
			byte[] privateKeyBytes = Base64.getDecoder().decode(key.getBytes());
	
			// 生成私钥
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
	
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey);
			signature.update(text.getBytes());
	
			byte[] signatureBytes = signature.sign();
			return Base64.getEncoder().encodeToString(signatureBytes);
		}
		catch (Exception e) {
			log.info("disanfangCSP SHA256withRSAPrivateKey Fail！" + e.getMessage(), e);
			return null;
		}
	}
	
	// date获取时间
		public static String getCurTimestamp()
		{
			// HTTP-style GMT date; the English locale keeps day and month names independent of the
			// default locale, and a new formatter is made on each call because SimpleDateFormat is
			// not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			return sdf.format(new Date());
		}
		private static void getLen(SendRequest smsRequest) throws UnsupportedEncodingException {
			int oldSize = smsRequest.getSize();
			String content = smsRequest.getContent();
			int length = content.getBytes("utf-8").length;
			int size = 1;
			if( length<=210){
				size = 1;//不超过210字节算一条
			} else {
				// Integer ceiling in 210-byte steps: 420 bytes give 419/210+1 = 2 parts, and 421
				// bytes give 420/210+1 = 3.
				size = (length-1)/210+1;
			}
			
			log.info("sms size changed!,oldSize:"+oldSize+",newSize:"+size);
			smsRequest.setSize(size);
		}
}
