/*
 * Sends text messages through an RCS chatbot messaging REST interface, with SMS text carried as a
 * fallback. sendSms picks a chatbot configured for the message's signature and builds the outbound
 * URL from sendurl, apiVersion and the chatbot's sip address. It then throttles and calls the
 * five-argument sendSmsXml, which builds the XML through createRequestmap, signs a Basic header
 * from cpsId and a SHA-256 of the chatbot token plus a GMT date, posts it, and lets
 * processResponse record the outcome. Chatbots are blocked through Redis: getChatbot skips one
 * whose stop_ key holds its id, and processResponse pushes an Unauthorized chatbot onto the
 * stop_chatbot list.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSP;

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

/*
 * RCS CHATBOT 平台
 */
public class SmsConnection extends AbstractBaseConnection
{

	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	/**
	 * Created lazily from the channel id of the first request and then kept, so every later send
	 * on this instance uses that first chatbot table.
	 */
	private SMSChannelChatbotAllThread smsChannelChatbotAllThread = null;
	
	@Override
	public String sendSms(SendRequest sendRequest)
	{

		String result = "1";
		String send_url = "";
         
		try
		{
			if (smsChannelChatbotAllThread == null)
		    {
		        smsChannelChatbotAllThread = new SMSChannelChatbotAllThread(sendRequest.getChannelId());
		    }
		    
			String apiVersion = param.getString("apiVersion");
		    // The signature taken from the content is the key into the chatbot table; no entry, or
		    // an empty list, records a failed submit and returns "1" without sending.
		    String sign = ReplaceUtils.getSmsSignStr(sendRequest.getContent());
            List<Map<String,String>> chatbots = (List) smsChannelChatbotAllThread.template.get(sign);
            if(chatbots == null || chatbots.size() ==0)
            {
                writerSubmit(sendRequest, "1", "未找到chatbot", "0", false);
                return result;
            }

			Map<String,String> chatbot = getChatbot(chatbots);
            if(chatbot == null)
            {
            	writerSubmit(sendRequest, "1", "无可用chatbot", "0", false);
            	return result;
            }
            
            String chatbotId = chatbot.get("chatbot");
            String cspToken = chatbot.get("csptoken");
			
			// The part of the chatbot id before @ becomes the request's callMdn, e.g. "123@bot"
			// gives "123"; createRequestmap later reads it to derive srcId.
			sendRequest.setCallMdn(chatbotId.split("@")[0]);	

			String chatbotUrl = "sip:" + chatbot.get("chatbot");
			// The URL takes the form
			// {sendurl}/messaging/group/{apiVersion}/outbound/sip:{chatbot}/requests.
			send_url = param.getString("sendurl") + "/messaging/group/" + apiVersion + "/outbound/" + chatbotUrl + "/requests";
			// 限制发送速度
			Integer speed = param.getInteger("speed");
			if (speed != null && speed > 0)
			{
				speedUtil.controlSpeed(speed, param);
			}
			else
			{
				speedUtil.getSpeed(param);
			}
			return sendSmsXml(send_url, sendRequest, "UTF-8",chatbotId,cspToken);

		}
		catch (Exception e)
		{
			log.info("disanfangCSP 发送异常:" + e.getMessage(), e);
			// Any exception thrown before or during the send is recorded as a failed submit, with
			// the description for an unconfigured signature chatbot.
			writerSubmit(sendRequest, "1", "签名chatbot未配置", "0", false);
		}

		return result;
	}
	
	/**
	 * Returns the first entry not marked stopped. The loop breaks when the stop_<id> value is
	 * empty, the text "null", or different from the id; a value equal to the id clears the choice
	 * and moves on. Returns null when every entry is stopped. A Redis error leaves that entry
	 * chosen, but later entries can still replace it.
	 */
	private Map<String,String> getChatbot(List<Map<String,String>> chatbots)
	{
		Map<String,String> chatbot = null;

		if (chatbots == null)
			return chatbot;

		for (Map<String,String> map : chatbots)
		{
			try
			{
				chatbot = map;
				String chatbotId = chatbot.get("chatbot");
				String key = "stop_" + chatbotId;
				String value = JedisUtil.get(key);
				if (StringUtil.isNullOrEmpty(value) || "null".equals(value) || !value.equals(chatbotId))
					break;

				log.info("get topic:" + key + ",data:" + value);
				chatbot = null;
			}
			catch (Exception e)
			{
				log.error(channelId + ",getChatbot error!" + e.getMessage(), e);
			}
		}

		return chatbot;
	}

	/**
	 * Counts UTF-8 bytes and sets size to the number of 210-byte segments, at least 1: 210 bytes
	 * gives 1, 211 gives (210/210)+1 = 2, and 421 gives (420/210)+1 = 3.
	 */
	private static void getLen(SendRequest smsRequest) throws UnsupportedEncodingException
	{
		int oldSize = smsRequest.getSize();
		String content = smsRequest.getContent();

		int length = content.getBytes("utf-8").length;
		int size;
		if (length <= 210)
		{
			size = 1;
		}
		else
		{
			size = ((length - 1) / 210) + 1;
		}
		log.info("sms size changed!,oldSize:" + oldSize + ",newSize:" + size);
		smsRequest.setSize(size);
	}

	public Map<String, String> createRequestmap(SendRequest sendRequest,String chatbotId,String cspToken)
	{
		log.info("sendRequest:"+JSONObject.toJSONString(sendRequest));
		Map<String, String> param_map = new HashMap<String, String>();

		try
		{
			String srcId = "";
			String mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();

			@SuppressWarnings("unused")
			String spId = sendRequest.getSpId();

			if (mdn.endsWith(","))
			{
				mdn = mdn.substring(0, mdn.lastIndexOf(","));
			}

			String prefix = param.getString("prefix");
			// srcId is callMdn with the prefix's length cut from the front, but only when a prefix
			// is configured and callMdn is longer than it.
			if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length())
			{
				srcId = callMdn.substring(prefix.length());
			}
			
			// & is escaped first so that the later entities are not escaped twice; double quotes
			// are escaped as well.
			content = content.replace("&", "&amp;");
			content = content.replace("<", "&lt;");
			content = content.replace(">", "&gt;");
			content = content.replace("\"", "&quot;");
			// The signature is found in the already escaped content and removed for smsBodyText,
			// so the SMS fallback text has no signature while bodyText keeps it.
			String sign = ReplaceUtils.getSmsSignStr(content);
			String chatbotUrl = "sip:" + chatbotId;
			String tmp = content.replace(sign, "");

			StringBuilder sbxml = new StringBuilder();

			sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sbxml.append("<msg:outboundMessageRequest xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\">");
			// Each comma-separated number becomes one destinationAddress, while address holds only
			// the first; every number is given a tel:+86 prefix.
			String[] mdns = mdn.split(",");
			sbxml.append("<address>");
			sbxml.append("tel:+86"+ mdns[0]);
			sbxml.append("</address>");
			for (int i = 0; i < mdns.length; i++)
			{
				sbxml.append("<destinationAddress>");
				sbxml.append("tel:+86"+ mdns[i]);
				sbxml.append("</destinationAddress>");
			}
			sbxml.append("<senderAddress>");
			sbxml.append(chatbotUrl);
			sbxml.append("</senderAddress>");
			sbxml.append("<outboundIMMessage>");
			sbxml.append("<conversationID>");
			// Each request gets fresh random conversation and contribution ids.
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
			param_map.put("xml", xml);
			// Becomes the Address header in sendSmsXml: the single recipient's tel:+86 number, or
			// the fixed value 00000 for a group.
			if (mdns.length<=1)
			    param_map.put("address", "tel:+86"+mdns[0]);
			else
                param_map.put("address", "00000");
		            
		}
		catch (Exception e)
		{
			log.error("md5 password fail_" + e.getMessage(), e);
		}
		return param_map;
	}

	public String processResponse(SendRequest sendRequest, String resp, String chatbotId)
	{
		// These defaults stand for a null reply, a root element that is neither expected name, or
		// a parse failure.
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try
		{
			if (resp != null)
			{
				ByteArrayInputStream input = new ByteArrayInputStream(resp.getBytes("UTF-8"));
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Any DOCTYPE is refused, so such a reply throws and is recorded with the defaults
				// in the catch.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				org.w3c.dom.Document document = builder.parse(input);
				org.w3c.dom.Element root = document.getDocumentElement();

				// get xml document root element
				log.info("disanfangCSP resp root element: " + root.getNodeName());
				String rootName = root.getNodeName();
				if (!StringUtil.isNullOrEmpty(rootName))
				{
					// Success is recognised by the root name including its prefix, and the first
					// messageId anywhere in the document becomes smsId.
					if (rootName.equals("msg:outboundMessageRequest"))
					{
						result = "0";
						// 获取msgid
						NodeList messageId = document.getElementsByTagName("messageId");
						if (messageId != null && messageId.getLength() > 0 && messageId.item(0) != null) {
	                        smsId = messageId.item(0).getTextContent();
	                    }
					}
					else if (rootName.equals("common:requestError"))
					{
						result = "1";

						NodeList text = document.getElementsByTagName("text");
						if (text != null && text.getLength() > 0 && text.item(0) != null)
						{
							desc = text.item(0).getTextContent();
							// An Unauthorized error pushes the chatbot id onto the stop_chatbot
							// list; getChatbot itself reads only the per-chatbot stop_<id> keys.
							if ("Unauthorized".equals(desc))
							{
								String key = "stop_chatbot";
								long len = JedisUtil.lpush(key, new String[] { chatbotId });
								log.info(channelId + ",set topic:stop_chatbot,value:" + chatbotId + ",len:" + len);
							}
						}
					}

				}
			}
			writerSubmit(sendRequest, result, desc, smsId, false);
		}
		catch (Exception e)
		{
			writerSubmit(sendRequest, result, desc, smsId, false);
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
		return result;
	}


	public String sendSmsXml(String send_url, SendRequest sendRequest, String charset, String chatbotId,String cspToken)
	{
		String result = "1";

		String mdn = sendRequest.getMdn();

		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest,chatbotId,cspToken);
		// When this check fails, "1" is returned and no submit record is written.
		if (!"".equals(mdn) && mdn != null && param_map != null)
		{
			// This placeholder is kept when the post throws; because it is JSON, processResponse
			// fails to parse it as XML and records the defaults from its catch.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			String xml = param_map.get("xml");

			Map<String, String> header = new HashMap<String, String>();
			String cpsId = param.getString("cpsId");
			String time = getCurTimestamp();
			// The Date header and the hash must share this single time value. The header value is
			// "Basic " plus Base64 of "cpsId:" followed by the SHA-256 of the token joined with
			// that date text.
			String base = cpsId+":"+SHA256Util.getSHA256(cspToken+time);
			String Authorization = "Basic "+Base64.getEncoder().encodeToString(base.getBytes());
			
			try
			{
				header.put("Authorization",Authorization);
                header.put("Date", time);
                header.put("Address", param_map.get("address"));
				resp = HttpClientUtil.postXml(send_url, xml, charset, header);
				
				long duration = System.currentTimeMillis() - begin;
				log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map +",cpsId:"+cpsId+",date:" +time+",resp:" + resp + " (" + duration + "ms)"); 
			}
			catch (Exception e)
			{
				long duration = System.currentTimeMillis() - begin;
				log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map +",cpsId:"+cpsId+",date:" +time+",resp:" + resp + " (" + duration + "ms)");
			}
			try
			{
				result = processResponse(sendRequest, resp, chatbotId);
			}
			catch (Exception e)
			{
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + ":" + "param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * Signs sha256Hex(password) followed by timestamp and requestId with the given key, then
	 * appends the Base64 signature to "Basic ". If signing fails, the result is "Basic null".
	 */
	public static String createAuthorization(String password, Long timestamp,String requestId,String key) throws Exception
    {
        String authorization = "Basic ";
        String token = DigestUtils.sha256Hex(password);
        String sign  = token + timestamp + requestId;
        authorization += SHA256withRSAPrivateKey(key, sign);
        return authorization;
    }
	
	/**
	 * key must be a Base64 PKCS#8 RSA private key, and text is turned into bytes with the platform
	 * default charset. Any failure is logged and returns null.
	 */
	public static String SHA256withRSAPrivateKey(String key,String text)
	{
        try
        {
            byte[] privateKeyBytes = java.util.Base64.getDecoder().decode(key.getBytes());
            
            KeyFactory keyFactory = null;

            keyFactory = KeyFactory.getInstance("RSA");
                
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));

            Signature signature = Signature.getInstance("SHA256withRSA");

            signature.initSign(privateKey);

            
            signature.update(text.getBytes());

           
            byte[] signatureBytes = signature.sign();

            return java.util.Base64.getEncoder().encodeToString(signatureBytes);
        }
        catch (Exception e)
        {
            log.info("disanfangCSP SHA256withRSAPrivateKey Fail！"+e.getMessage(), e);
            return null;
        }
    }

    /**
     * An HTTP-style date in GMT with English day and month names; a new SimpleDateFormat is made
     * on each call because that class is not thread-safe.
     */
    public static String getCurTimestamp()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

	/**
	 * The single-argument hooks return null; this class builds and reads requests through its own
	 * overloads, which take the chatbot id and token.
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest)
	{
		return null;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String s)
	{
		return null;
	}
}
