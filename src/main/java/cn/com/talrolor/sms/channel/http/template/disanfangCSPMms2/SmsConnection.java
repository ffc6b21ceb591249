/*
 * Sends templated multimedia messages through an HTTP chatbot messaging gateway as an XML outbound
 * request that carries a card-style JSON body and a reference to an uploaded MMS file. sendSms
 * finds the template and the chatbot matching the signature in the template text, applies speed
 * control and checks that every template resource still has a Redis record; missing ones are
 * re-uploaded and the message is deferred through the resend queue. Otherwise sendSmsXml calls
 * createRequestmap to build the XML, posts it with signed headers and passes the reply to
 * processResponse, which records the outcome. When a request carries variables, createRequestmap
 * uses a per-template-and-variables MMS file tracked in Redis, building and uploading one first if
 * needed. The two template caches are created on the first sendSms call and reused by later calls
 * on the same instance.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.MMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.MMSChatbotTemplateThread;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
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

/**
 * Connection for one channel; relies on the inherited param configuration, channelId and
 * writerSubmit for settings and result recording.
 */
public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Hour-precision pattern used by writeToMmsFile to group generated MMS files into one
	 * directory per hour.
	 */
	public static FastDateFormat fastdh = FastDateFormat.getInstance("yyyyMMddHH");
	private SpeedControlUtil speedUtil = new SpeedControlUtil();
	/**
	 * Maps a signature string to a chatbot record holding "chatbot" and "csptoken"; built with the
	 * channel id of the first request sent through this instance.
	 */
	private MMSChannelChatbotThread channelChatbotThread = null;
	/**
	 * Maps a channel template id to the template's JSON array of elements; createRequestmap reads
	 * it directly and so depends on sendSms having created it.
	 */
	private MMSChatbotTemplateThread chatbotTemplateThread = null;
	/**
	 * Redis database holding resource records, upload records and re-upload markers; defaults to
	 * 10.
	 */
	private static int redis_db = SystemMessage.getInteger("csp_mms_info_db", 10);
	/**
	 * Base directory for generated MMS files, always ending with a separator so writeToMmsFile can
	 * append directly.
	 */
	private static String csp_file_path = SystemMessage.getString("csp_file_path", "/data/public_send/sync_file/csp_file") + File.separator;

	/**
	 * Returns "1" from every early exit; "0" can only come from processResponse through
	 * sendSmsXml. The template and chatbot failures are recorded here via writerSubmit, while a
	 * deferred resend returns "1" without recording anything.
	 */
	public String sendSms(SendRequest sendRequest) {
		log.info("disanfangCSPMms2 send msg,"+JSONObject.toJSONString(sendRequest));
		String result = "1";
		String send_url = "";
		try {
			if(channelChatbotThread==null){
				channelChatbotThread = new MMSChannelChatbotThread(sendRequest.getChannelId());
			}
			if(chatbotTemplateThread==null){
				chatbotTemplateThread = new MMSChatbotTemplateThread();
			}
			// A missing template is recorded as "no template" and nothing is sent.
			String buffer = chatbotTemplateThread.template.get(sendRequest.getChannelTemplateId());
			if(StringUtil.isNullOrEmpty(buffer)){
				writerSubmit(sendRequest, "1", "no template", "0",false);
				return result;
			}
			JSONArray jsonArray = JSONArray.parseArray(buffer);
			String content = "";
			// When a template has several "txt" elements, the last one supplies the text used for
			// the signature lookup.
			for(int i=0;i<jsonArray.size();i++){
				JSONObject tmp = jsonArray.getJSONObject(i);
				String type = tmp.getString("type");
				if(type.equals("txt")){//文本
					content = tmp.getString("content");
				}
			}
			String apiVersion = param.getString("apiVersion");
			// The signature extracted from the text is the key that selects the chatbot, so
			// templates sharing a signature share a chatbot.
			String sign = ReplaceUtils.getSmsSignStr(content);
			Map<String,String> chatbot = (Map) channelChatbotThread.template.get(sign);
			if(chatbot==null||chatbot.size()<=0){
				writerSubmit(sendRequest, "1", "no chatbot", "0",false);
				return result;
			}
			String chatbotId = chatbot.get("chatbot");
			// The caller number becomes the part of the chatbot id before "@", e.g. "abc@xyz"
			// gives "abc".
			sendRequest.setCallMdn(chatbotId.split("@")[0]);
			String chatbotUrl = "sip:"+chatbotId;
			// The URL has the form sendurl + "/messaging/group/" + apiVersion + "/outbound/sip:" +
			// chatbot id + "/requests".
			send_url = param.getString("sendurl")+"/messaging/group/"+apiVersion+"/outbound/"+chatbotUrl+"/requests";
			//流速控制
			Integer speed = param.getInteger("speed");
			// A positive configured speed goes through controlSpeed; a missing, zero or negative
			// value uses getSpeed instead.
			if(speed != null && speed .intValue() > 0){
				speedUtil.controlSpeed(speed, param);
			} else{
				speedUtil.getSpeed(param);
			}
			String csptoken = chatbot.get("csptoken");
			// When any resource had to be re-uploaded or is still inside its re-upload window, the
			// request is pushed onto the resend topic with this channel id and the send is skipped
			// for now.
			if(!checkTemplateSource(jsonArray,chatbotId,csptoken)){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("channelId",channelId);
				jsonObject.put("content",transSendRequest(sendRequest));
				jsonObject.put("type","mms");
				MQFactory.getInstance().send(jsonObject.toJSONString(), "chatbot_long_sms_resent", "chatbot_long_sms_resent");
				log.info("topic:chatbot_long_sms_resent,msg:"+jsonObject.toJSONString());
				return result;//fail
			}
			result = sendSmsXml(send_url, sendRequest, "UTF-8");
		} catch (Exception e) {
			log.error("disanfangCSPMms2 发送异常:"+e.getMessage(),e);
			writerSubmit(sendRequest, "1", "system fail", "0",false);
		}
		return result;
	}

	/**
	 * Returns a map with "token", "xml" and "address", or null when the request was deferred or
	 * its failure was already recorded; sendSmsXml sends nothing for null. An exception is logged
	 * and the entries put so far are returned.
	 */
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		Map<String,String> param_map = new HashMap<String,String>();
		try{
			String mdn = "";
			String srcId = "";
			mdn = sendRequest.getMdn();
			String content = sendRequest.getContent();
			String callMdn = sendRequest.getCallMdn();
			String spId = sendRequest.getSpId();
			// Drops one trailing comma from the number list, e.g. "a,b," becomes "a,b".
			if(mdn.endsWith(",")){
				mdn = mdn.substring(0,mdn.lastIndexOf(","));
			}
			String prefix = param.getString("prefix");
			if(prefix != null && !"".equals(prefix) &&callMdn.length() > prefix.length()){
				srcId = callMdn.substring(prefix.length());
			}
			String tmpId = sendRequest.getChannelTemplateId();
			String buffer = chatbotTemplateThread.template.get(tmpId);
			JSONArray jsonArray = JSONArray.parseArray(buffer);
			String mmsContent = "";
			String subject = "";
			String mmsFile = "";
			String mmsFileSize = "";
			String mediaFile = "";
			String mediaFileSize = "";
			String mediaFileType = "";
			String thumFile = "";
			String thumFileSize = "";
			String thumFileType = "";
			// For each element, a Redis record under its tid, when present and not the literal
			// "null", replaces the template copy; this supplies the uploaded file fields such as
			// up_file_path. Later elements of the same kind overwrite earlier values.
			for(int i=0;i<jsonArray.size();i++){
				JSONObject tmp = jsonArray.getJSONObject(i);
				log.info(channelId+",fileInfo:"+tmp.toJSONString());
				String tid = tmp.getString("tid");
				String bufferStr = JedisUtil.get(redis_db,tid);
				if(!StringUtil.isNullOrEmpty(bufferStr)&&!"null".equals(bufferStr)){
					log.info(channelId+",get topic:"+tid+",data:"+bufferStr);
					tmp = JSONObject.parseObject(bufferStr);
				}
				String type = tmp.getString("type");
				if(type.equals("txt")){//文本
					mmsContent = tmp.getString("content");
					subject = tmp.getString("subject");
				}else if(type.equals("mms")){//mms
					mmsFile = tmp.getString("up_file_path");
					mmsFileSize = tmp.getString("up_file_size");
				}else {//视频 、 图片、音频
					mediaFile = tmp.getString("up_file_path");
					mediaFileSize = tmp.getString("up_file_size");
					mediaFileType = tmp.getString("up_file_type");
					thumFile = tmp.getString("up_thumbnail_path");
					thumFileSize = tmp.getString("up_thumbnail_size");
					thumFileType = tmp.getString("up_thumbnail_type");
				}
			}
			String sign = ReplaceUtils.getSmsSignStr(mmsContent);
			Map<String,String> chatbotInfo = (Map) channelChatbotThread.template.get(sign);
			// The chatbot record is looked up by signature again; sendSms has already confirmed
			// that it exists for this template.
			String chatbot = chatbotInfo.get("chatbot");
			String token = chatbotInfo.get("csptoken");
			String chatbotUrl = "sip:"+chatbot;
			String vars = sendRequest.getVars();
			// The key is the MD5 of templateId + "%#%" + vars, so identical variable sets for the
			// same template share one generated MMS file and one upload record.
			if(vars != null && !"".equals(vars)){//如果有动态参数，拼接新的彩信文件
				String key = MD5Util.getMD5(tmpId+"%#%"+vars);
				String mmsInfo = JedisUtil.get(redis_db,key);
				String mmsFileStatus ="";
				log.info(channelId+",taskId:"+sendRequest.getTaskId()+",mdn:"+mdn+",key:"+key+",value:"+mmsInfo);
				if(!StringUtil.isNullOrEmpty(mmsInfo)){
					JSONObject jsonObject = JSONObject.parseObject(mmsInfo);
					mmsFileStatus = jsonObject.getString("status");
					mmsFile = jsonObject.getString("fileUrl");
					mmsFileSize = jsonObject.getString("size");
				}
				// Status "0" means the upload is still in progress, so the request is requeued and
				// null tells sendSmsXml not to send.
				if("0".equals(mmsFileStatus)){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("channelId",channelId);
					jsonObject.put("content",transSendRequest(sendRequest));
					jsonObject.put("type","mms");
					MQFactory.getInstance().send(jsonObject.toJSONString(), "chatbot_long_sms_resent", "chatbot_long_sms_resent");
					log.info("topic:chatbot_long_sms_resent,msg:"+jsonObject.toJSONString());
					return null;//进行延迟发送，等待上传文件
				}
				// No record, no status or status "2" triggers a fresh build and upload; any other
				// status falls through and sends with the fileUrl and size read from Redis.
				if(StringUtil.isNullOrEmpty(mmsInfo)||StringUtil.isNullOrEmpty(mmsFileStatus)||"2".equals(mmsFileStatus)){
					String mmsFilePath = "";
					// Templates of up to three elements put all parts on one SMIL page; larger
					// ones get one page per element.
					if(jsonArray.size()<=3){
						mmsFilePath = createSingleMmsFile(jsonArray,vars,key);
					}else {
						mmsFilePath = createMmsFile(jsonArray,vars,key);
					}
					if(StringUtil.isNullOrEmpty(mmsFilePath)){//彩信文件生成失败
						writerSubmit(sendRequest, "1", "no mmsFile", "0",false);
						return null;
					}
					boolean flag = uploadMmsFile(mmsFilePath, chatbot, token, key);
					if(!flag){
						writerSubmit(sendRequest, "1", "mms upload fail", "0",false);
						return null;
					}
					// After a successful upload the request is requeued, so a later attempt finds
					// the upload record instead of rebuilding the file.
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("channelId",channelId);
					jsonObject.put("content",transSendRequest(sendRequest));
					jsonObject.put("type","mms");
					MQFactory.getInstance().send(jsonObject.toJSONString(), "chatbot_long_sms_resent", "chatbot_long_sms_resent");
					log.info("topic:chatbot_long_sms_resent,msg:"+jsonObject.toJSONString());
					return null;
				}
			}
			param_map.put("token", token);
			//去除签名
			mmsContent = mmsContent.replace(sign, "");
			// Only the first object of the vars array is used. For key "name" with value "Li",
			// "{$name}", "${name}" and "{name}" all become "Li"; "{name}" must be replaced last,
			// because replacing it first would turn "${name}" into "$Li".
			if(vars != null && !"".equals(vars)){//替换变量
				JSONArray tmpJson = JSONArray.parseArray(vars);
				JSONObject varValues = tmpJson.getJSONObject(0);
		        for (Map.Entry<String, Object> entry : varValues.entrySet()) {
		            String key = entry.getKey();
		            String value = entry.getValue().toString();
		            mmsContent = mmsContent.replace("{$" + key + "}",value);
		            mmsContent = mmsContent.replace("${" + key + "}",value);
		            mmsContent = mmsContent.replace("{" + key + "}",value);
		        }
			}
			StringBuilder sbxml = new StringBuilder();
			sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sbxml.append("<msg:outboundMessageRequest xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\">");
			// The first number fills the address element and each number gets its own
			// destinationAddress, all prefixed "tel:+86".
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
			// Conversation and contribution ids are fresh random UUIDs on each request.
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
			sbxml.append("<storeSupported>true</storeSupported>");
			sbxml.append("<contentType>application/vnd.gsma.botmessage.v1.0+json</contentType>");
			sbxml.append("<bodyText>");
			// The card's media fields come from the last element that is neither "txt" nor "mms"
			// and stay empty strings when no such element exists; the values are spliced into the
			// JSON text as they are.
			String bodyText = "<![CDATA[{\n" +
					"    \"message\": {\n" +
					"        \"generalPurposeCard\": {\n" +
					"            \"content\": {\n" +
					"                \"description\": \""+mmsContent+"\",\n" +
					"                \"media\": {\n" +
					"                    \"height\": \"MEDIUM_HEIGHT\",\n" +
					"                    \"thumbnailContentType\": \""+thumFileType+"\",\n" +
					"                    \"thumbnailFileSize\": \""+thumFileSize+"\",\n" +
					"                    \"thumbnailUrl\": \""+thumFile+"\",\n" +
					"                    \"mediaContentType\": \""+mediaFileType+"\",\n" +
					"                    \"mediaFileSize\": \""+mediaFileSize+"\",\n" +
					"                    \"mediaUrl\": \""+mediaFile+"\"\n" +
					"                },\n" +
					"                \"title\": \""+subject+"\"\n" +
					"            },\n" +
					"            \"layout\": {\n" +
					"                \"cardOrientation\": \"VERTICAL\",\n" +
					"                \"cardWidth\": \"MEDIUM_WIDTH\",\n" +
					"                \"imageAlignment\": \"LEFT\"\n" +
					"            }\n" +
					"        }\n" +
					"    }\n" +
					"}]]>";
			sbxml.append(bodyText);
			sbxml.append("</bodyText>");
			sbxml.append("<multimediaMessageSupported>true</multimediaMessageSupported>");
			sbxml.append("<mmsSubject>");
			sbxml.append(subject);
			sbxml.append("</mmsSubject>");
			sbxml.append("<mmsBodyText>");
			// The MMS reference is either the template's uploaded mms element or, for requests
			// with variables, the fileUrl from the upload record.
			sbxml.append("<![CDATA["+mmsFile+"]]>");
			sbxml.append("</mmsBodyText>");
			sbxml.append("<mmsContentLength>");
			sbxml.append(mmsFileSize);
			sbxml.append("</mmsContentLength>");
			sbxml.append("</outboundIMMessage>");
			sbxml.append("</msg:outboundMessageRequest>");

			String xml = sbxml.toString();
			param_map.put("xml", xml);
			// The Address header carries the single recipient, or the fixed value "00000" for
			// several recipients.
			if(mdns.length<=1){
				param_map.put("address", "tel:+86"+mdns[0]);
			}else {
				param_map.put("address", "00000");
			}
		}catch (Exception e){
			log.error("md5 password fail_"+e.getMessage(),e);
		}
		return param_map;
	}

	/**
	 * Returns "0" only when the reply's root is "msg:outboundMessageRequest", taking the first
	 * messageId as smsId. A "common:requestError" root gives "1" with the first text element as
	 * description; a null reply, another root or unparseable text gives "1" with "conn:fail" and
	 * smsId "0".
	 */
	public String processResponse(SendRequest sendRequest, String resp) {
		String result = "1";
		String smsId = "0";
		String desc = "conn:fail";
		try {
			if(resp!=null){
				ByteArrayInputStream input = new ByteArrayInputStream(resp.getBytes("UTF-8"));
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Any document containing a DOCTYPE declaration makes parse throw, and the catch
				// then records the default failure values.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(input);
				Element root = document.getDocumentElement();
				log.info("disanfangCS" +
						"P resp root element: " + root.getNodeName());
				String rootName = root.getNodeName();
				if(!StringUtil.isNullOrEmpty(rootName)){
					if(rootName.equals("msg:outboundMessageRequest")){//发送成功
						result = "0";
						NodeList messageId = document.getElementsByTagName("messageId");
						if(messageId!=null && messageId.getLength()>0 && messageId.item(0)!=null){
							smsId = messageId.item(0).getTextContent();
						}
					}else if(rootName.equals("common:requestError")){//发送失败
						result = "1";
						NodeList text = document.getElementsByTagName("text");
						if(text!=null && text.getLength()>0 && text.item(0)!=null){
							desc = text.item(0).getTextContent();
						}
					}
				}
			}
			// writerSubmit runs exactly once, here or in the catch, so every processed reply
			// leaves one record.
			writerSubmit(sendRequest, result, desc, smsId,false);
		}catch (Exception e){
			writerSubmit(sendRequest, result, desc, smsId,false);
			e.printStackTrace();
			log.error(smsId+"_"+e.getMessage(),e);
		}
		return result;
	}

	/**
	 * Returns "1" without sending when the number is empty or null, or when createRequestmap
	 * returned null.
	 */
	@Override
	public String sendSmsXml(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// If the POST throws, this JSON placeholder is passed to processResponse, where XML
			// parsing fails, so the attempt is recorded as "1" with "conn:fail".
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			String xml = param_map.get("xml");
			Map<String, String> header = new HashMap<String,String>();
			String token = param_map.get("token");
			String cpsId = param.getString("cpsId");
			String time = getCurTimestamp();
			// Authorization is Basic(cpsId + ":" + SHA-256(token + time)); the same time string
			// goes out as the Date header.
			String base = cpsId+":"+SHA256Util.getSHA256(token+time);
			String authorization = "Basic "+Base64.getEncoder().encodeToString(base.getBytes());
			//日志中不输出token
			Map<String, String> logParam = new HashMap<String,String>(param_map);
			logParam.remove("token");
			try {
				header.put("Authorization",authorization);
				header.put("Date",time);
				header.put("Address",param_map.get("address"));
				resp = HttpClientUtil.postXml(send_url, xml, charset,header);
				long duration = System.currentTimeMillis() - begin;
				log.info("sendurl:" + send_url + ",channelId:"+channelId+",param:" + logParam +
						",cpsId:"+cpsId + ",header:"+header+",resp:" + resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error("sendurl:" + send_url + ",channelId:"+channelId+",param:" + logParam +
						",cpsId:"+cpsId + ",header:"+header+",resp:" + resp + " (" + duration + "ms)");
			}
			try {
				result = processResponse(sendRequest, resp);
			}catch (Exception e){
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId+":param:" + logParam + ",processResponse:"+e.getMessage()+" (" + duration + "ms)",e);
			}
		}

		return result;
	}

	/**
	 * Returns false when a missing resource was re-uploaded with a "204" reply or already carries
	 * a "<tid>_re" marker. Missing text elements, resources that still have a Redis record and
	 * re-uploads with any other reply leave the result true; exceptions are logged and the result
	 * reached so far is returned.
	 */
	private boolean checkTemplateSource(JSONArray jsonArray,String chatbot,String token){
		boolean flag = true;
		try {
			String cpsId = param.getString("cpsId");
			Map<String, String> header = new HashMap<String,String>();
			header.put("Terminal-type","Chatbot");
			header.put("User-Agent","SP/sip:"+chatbot);
			header.put("X-3GPP-Intended-Identity","sip:"+chatbot);
			String sendUrl = param.getString("sendurl");
			sendUrl = sendUrl+"/Content";
			for(int i=0;i<jsonArray.size();i++) {
				JSONObject tmp = jsonArray.getJSONObject(i);
				String type = tmp.getString("type");
				String tid = tmp.getString("tid");
				String filePath = tmp.getString("file_path");
				String endtime = tmp.getString("endtime");
				String source = JedisUtil.get(redis_db, tid);
				if (StringUtil.isNullOrEmpty(source)) {
					// The "<tid>_re" marker lasts 600 seconds after a re-upload; while it exists
					// the upload is not repeated and the send is deferred.
					String reUploadRecord = JedisUtil.get(redis_db, tid + "_re");
					if(!StringUtil.isNullOrEmpty(reUploadRecord)){
						flag = false;
						continue;
					}
					if(!"txt".equals(type)){
						long begin = System.currentTimeMillis();
						String time = getCurTimestamp();
						String base = cpsId + ":" + SHA256Util.getSHA256(token + time);
						String authorization = "Basic " + Base64.getEncoder().encodeToString(base.getBytes());
						// Date and Authorization are recomputed for each upload because the header
						// map is reused across elements.
						header.put("Date", time);
						header.put("Authorization", authorization);
						Map<String, File> files = new HashMap<String, File>();
						files.put("File", new File(filePath));
						// Non-text, non-mms elements, such as images and video, also send their
						// thumbnail file.
						if (!"txt".equals(type)
								&& !"mms".equals(type)) {
							files.put("Thumbnail", new File(tmp.getString("thumbnail_path")));
						}
						Map<String, String> fileParam = new HashMap<String, String>();
						fileParam.put("tid", tid);
						String resp = HttpClientUtil.postFile(sendUrl, files, fileParam, header, "utf-8");
						long end = System.currentTimeMillis();
						log.info(channelId + " ,reUpload file sendUrl:" + sendUrl + ",param:" + fileParam + ",fileInfo:" + files + ",header:" + header + ",resp:" + resp + ",t:" + (end - begin) + "ms");
						if (resp.equals("204")) {
							// The tid is also added to a set in Redis database 0 named after its
							// part before the first "-", e.g. tid "abc-stm" goes into set
							// "abc_re".
							String tidPrefix = tid.split("-")[0];
							String key = tidPrefix+"_re";
							long len = JedisUtil.sadd(0, key, new String[]{tid});
							log.info("topic:"+key+",len:"+len+",data:"+tid);
							JedisUtil.set(redis_db, tid + "_re", "1");
							JedisUtil.expire(redis_db, tid + "_re",600);
							flag = false;
						}
					}
				}
			}
		}catch (Exception e){
			log.info("checkTemplateSource error!"+e.getMessage(),e);
		}
		return flag;
	}

	/**
	 * Returns false when the given "yyyy-MM-dd HH:mm:ss" time is within 12 whole hours of now in
	 * either direction, e.g. 11h59m ahead truncates to 11 hours and gives false; 12 hours or more
	 * gives true.
	 */
	private boolean checkTime(String time){
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		LocalDateTime targetTime = LocalDateTime.parse(time, formatter);
		LocalDateTime now = LocalDateTime.now();
		Duration duration = Duration.between(now, targetTime);
		long hours = Math.abs(duration.toHours());
		if (hours < 12) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the resend-queue payload, recording the channel template id as "remoteId" and passing
	 * vars as a parsed JSON array when present.
	 */
	private JSONObject transSendRequest(SendRequest sendRequest){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("size", 1);
		jsonObject.put("mdn", sendRequest.getMdn());
		jsonObject.put("callMdn",sendRequest.getCallMdn());
		jsonObject.put("source", sendRequest.getSource());
		jsonObject.put("spId", sendRequest.getSpId());
		jsonObject.put("version", "smsapp");
		jsonObject.put("content", sendRequest.getContent());
		jsonObject.put("taskId",sendRequest.getTaskId());
		jsonObject.put("remoteId",sendRequest.getChannelTemplateId());
		if(!StringUtil.isNullOrEmpty(sendRequest.getVars())){
			jsonObject.put("vars",JSONArray.parseArray(sendRequest.getVars()));
		}
		return jsonObject;
	}

	/**
	 * Builds one SMIL page of 40000 ms per non-mms element. The entry array has one slot fewer
	 * than the template, so it expects exactly one mms element and each "index" in the range 0 to
	 * size-2. Any exception, including an index outside that range, returns an empty path, which
	 * createRequestmap records as "no mmsFile".
	 */
	private String createMmsFile(JSONArray jsonArray,String varStr,String md5){
		String filePath = "";
		try {
			String smil = "<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">\n" +
					"<head>\n" +
					"<layout>\n" +
					"<root-layout width=\"300\" height=\"200\" background-color=\"transparent\"/>\n" +
					"<region id=\"Image\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
					"<region id=\"Video\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
					"<region id=\"Audio\"  height=\"0%\" width=\"0%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
					"<region id=\"Text\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
					"</layout>\n" +
					"</head>\n" +
					"<body>\n";
			Entry[] entries = new Entry[jsonArray.size()-1];
			JSONArray vars = JSONArray.parseArray(varStr);
			JSONObject varValues = vars.getJSONObject(0);
			for(int i=0;i<jsonArray.size();i++) {
				JSONObject tmp = jsonArray.getJSONObject(i);
				String type = tmp.getString("type");
				if("mms".equals(type)){
					continue;
				}
				int index = tmp.getInteger("index");
				String file_path = tmp.getString("file_path");
				// The file at file_path is read for every element, text ones included; getFileByte
				// returns null if reading fails.
				byte[] fileData = getFileByte(file_path);
				File file = new File(file_path);
				if(type.equals("txt")){
					String content = tmp.getString("content");
					String sign = ReplaceUtils.getSmsSignStr(content);
					if(!StringUtil.isNullOrEmpty(sign)){
						content = content.replace(sign, "");
					}
					for (Map.Entry<String, Object> entry : varValues.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue().toString();
						content = content.replace("{$" + key + "}",value);
						content = content.replace("${" + key + "}",value);
						content = content.replace("{" + key + "}",value);
					}
					String textSmil = "<par dur = \"40000ms\">\n" +
							"<text region = \"Text\" src = \"{param}\"/>\n" +
							"</par>\n";
					// Replacing "param" keeps the braces, so index 2 yields src = "{2}", and the
					// entry is stored at slot 2 of the array.
					textSmil = textSmil.replace("param", index+"");
					smil += textSmil;
					// Text entries are named after the MD5 key and encoded with the platform
					// default charset.
					Text textFile = new Text(md5+".txt",content.getBytes());
					entries[index] = textFile;
				}else if("video".equals(type)||"audio".equals(type)||"media".equals(type)){
					String videoSmil = "<par dur = \"40000ms\">\n" +
							"<video region = \"Video\" src = \"{param}\"/>\n" +
							"</par>\n";
					videoSmil = videoSmil.replace("param", index+"");
					smil+=videoSmil;
					Video video = new Video(file.getName(),fileData, Files.probeContentType(file.toPath()));
					entries[index] = video;
				}
				else if("image".equals(type)){
					String imageSmil = "<par dur = \"40000ms\">\n" +
							"<img region = \"Image\" src = \"{param}\"/>\n" +
							"</par>\n";
					imageSmil = imageSmil.replace("param", index+"");
					smil += imageSmil;
					Image image = new Image(file.getName(),fileData,Files.probeContentType(file.toPath()));
					entries[index] = image;
				}

			}
			smil +="</body>\n" +
					"</smil>";
			// The SMIL text and entries are turned into MMS bytes by CreateMMSFile.build and
			// written under the MD5 key.
			byte[] mms = CreateMMSFile.build(smil,entries);
			filePath = writeToMmsFile(mms,md5);
		}catch (Exception e){
			log.info("createMmsFile error! "+e.getMessage(),e);
		}
		return filePath;
	}

	/**
	 * Same as createMmsFile except that a single par wraps all elements, so they show together on
	 * one page.
	 */
	private String createSingleMmsFile(JSONArray jsonArray,String varStr,String md5){
		String filePath = "";
		try {
			String smil = "<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">\n" +
					"<head>\n" +
					"<layout>\n" +
					"<root-layout width=\"300\" height=\"200\" background-color=\"transparent\"/>\n" +
					"<region id=\"Image\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
					"<region id=\"Video\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
					"<region id=\"Audio\"  height=\"0%\" width=\"0%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
					"<region id=\"Text\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
					"</layout>\n" +
					"</head>\n" +
					"<body>\n";
			//时间目的，是的多个元素显示在同一页
			smil +="<par dur = \"40000ms\">\n";
			Entry[] entries = new Entry[jsonArray.size()-1];
			JSONArray vars = JSONArray.parseArray(varStr);
			JSONObject varValues = vars.getJSONObject(0);
			for(int i=0;i<jsonArray.size();i++) {
				JSONObject tmp = jsonArray.getJSONObject(i);
				String type = tmp.getString("type");
				if("mms".equals(type)){//跳过mms类型
					continue;
				}
				int index = tmp.getInteger("index");
				String file_path = tmp.getString("file_path");
				byte[] fileData = getFileByte(file_path);
				File file = new File(file_path);
				if(type.equals("txt")){
					String content = tmp.getString("content");
					String sign = ReplaceUtils.getSmsSignStr(content);
					if(!StringUtil.isNullOrEmpty(sign)){
						content = content.replace(sign, "");
					}
					for (Map.Entry<String, Object> entry : varValues.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue().toString();
						content = content.replace("{$" + key + "}",value);
						content = content.replace("${" + key + "}",value);
						content = content.replace("{" + key + "}",value);
					}
					String textSmil =
							"<text region = \"Text\" src = \"{param}\"/>\n";
					textSmil = textSmil.replace("param", index+"");
					smil += textSmil;
					Text textFile = new Text(md5+".txt",content.getBytes());
					entries[index] = textFile;
				}else if("video".equals(type)||"audio".equals(type)||"media".equals(type)){
					String videoSmil =
							"<video region = \"Video\" src = \"{param}\"/>\n";
					videoSmil = videoSmil.replace("param", index+"");
					smil+=videoSmil;
					Video video = new Video(file.getName(),fileData, Files.probeContentType(file.toPath()));
					entries[index] = video;
				}
				else if("image".equals(type)){
					String imageSmil =
							"<img region = \"Image\" src = \"{param}\"/>\n";
					imageSmil = imageSmil.replace("param", index+"");
					smil += imageSmil;
					Image image = new Image(file.getName(),fileData,Files.probeContentType(file.toPath()));
					entries[index] = image;
				}

			}
			smil +="</par>\n";
			smil +="</body>\n" +
					"</smil>";
			byte[] mms = CreateMMSFile.build(smil,entries);
			filePath = writeToMmsFile(mms,md5);
		}catch (Exception e){
			log.info("createMmsFile error! "+e.getMessage(),e);
		}
		return filePath;
	}

	private static String writeToMmsFile(byte[] data,String md5) {
		String fileName = md5+".mms";
		// The path is csp_file_path + "mms/" + the current yyyyMMddHH + "/" + md5 + ".mms", and
		// missing directories are created first. Write errors are only logged, and the path is
		// returned either way.
		String filePath = csp_file_path+"mms"+File.separator+fastdh.format(new Date())+File.separator+fileName;
		File file = new File(filePath);
		if(!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try (FileOutputStream fos = new FileOutputStream(filePath)) {
			// 写入字节数组
			fos.write(data);
		} catch (IOException e) {
			log.error("create mms file error!"+e.getMessage(),e);
		}
		return filePath;
	}

	private static byte[] getFileByte(String filePath) {
		byte[] fileData = null;
		File file = new File(filePath);
		// The buffer is sized from the file length cast to int; one read must fill it, otherwise
		// the IOException is logged and null returned. A missing file also gives null.
		fileData = new byte[(int) file.length()];
		try(FileInputStream fis = new FileInputStream(file)){
			// 读取整个文件到字节数组
			int bytesRead = fis.read(fileData);
			if (bytesRead != fileData.length) {
				throw new IOException("未能读取整个文件: " + bytesRead + " != " + fileData.length);
			}
			return fileData;
		}catch (IOException e){
			log.error("get file data of byte error!"+e.getMessage(),e);
		}
		return null;
	}

	/**
	 * Returns true only when the gateway answers "204". The tid is 32 hex characters followed by
	 * "-stm".
	 */
	private boolean uploadMmsFile(String mmsFilePath , String chatbot , String csptoken,String md5){
		boolean result = false;
		try {
			long t = System.currentTimeMillis();
			String tid = UUID.randomUUID().toString().replace("-", "")+"-stm";
			String sendUrl = param.getString("sendurl");
			sendUrl = sendUrl+"/Content";
			Map<String, File> files = new HashMap<String, File>();
			files.put("File",new File(mmsFilePath));
			Map<String, String> fileParam = new HashMap<String, String>();
			fileParam.put("tid", tid);
			Map<String, String> header = new HashMap<String,String>();
			header.put("Terminal-type","Chatbot");
			header.put("User-Agent","SP/sip:"+chatbot);
			header.put("X-3GPP-Intended-Identity","sip:"+chatbot);
			String time = getCurTimestamp();
			String cpsId = param.getString("cpsId");
			String base = cpsId+":"+SHA256Util.getSHA256(csptoken+time);
			String authorization = "Basic "+Base64.getEncoder().encodeToString(base.getBytes());
			header.put("Date",time);
			header.put("Authorization",authorization);
			String resp = HttpClientUtil.postFile(sendUrl, files, fileParam, header, "utf-8");
			long t2 = System.currentTimeMillis();
			log.info("disanfangCSPMms2 upload file sendUrl:"+sendUrl+",param:"+fileParam+",fileInfo:"+files+",header:"+header+",resp:"+resp+",t:"+(t2-t)+"ms");
			if(!StringUtil.isNullOrEmpty(resp)&&resp.equals("204")){
				JSONObject mmsUploadInfo = new JSONObject();
				mmsUploadInfo.put("status","0");//"0"为上传中
				mmsUploadInfo.put("tid",tid);
				mmsUploadInfo.put("filePath",mmsFilePath);
				mmsUploadInfo.put("md5",md5);
				// Stores tid to MD5 and MD5 to the upload record with status "0"; createRequestmap
				// reads the MD5 key to decide whether to wait, rebuild or send.
				JedisUtil.set(redis_db,tid, md5);//tid-md5
				JedisUtil.set(redis_db,md5, mmsUploadInfo.toJSONString());
				// Both keys expire at the next 01:00.
				long second = getS();
				JedisUtil.expire(redis_db,tid,(int) second);
				JedisUtil.expire(redis_db,md5,(int) second);
				result = true;
			}
		}catch (Exception e){
			log.error("disanfangCSPstm uploadMmsFile error!"+e.getMessage(),e);
		}
		return result;
	}

	/**
	 * Seconds until the next 01:00: at 23:30 this gives 5400, at 00:30 it gives 1800, and at
	 * exactly 01:00:00.000 it gives 0 because isAfter is false.
	 */
	private Long getS(){
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime midnight1am = now.withHour(1).withMinute(0).withSecond(0).withNano(0);
		if (now.isAfter(midnight1am)) {
			midnight1am = midnight1am.plusDays(1);
		}
		return Duration.between(now, midnight1am).getSeconds();
	}

	/**
	 * Signs sha256Hex(password) + timestamp + requestId with the RSA key and prefixes "Basic "; if
	 * signing fails, string concatenation yields "Basic null".
	 */
	public static String createAuthorization(String password, Long timestamp, String requestId , String key) throws Exception {
		String authorization = "Basic ";
		String token = DigestUtils.sha256Hex(password);
		String sign = token+timestamp+requestId;
		authorization+=SHA256withRSAPrivateKey(key,sign);
		return authorization;
	}

	public static String SHA256withRSAPrivateKey(String key,String text){
		try {
			// Base64解码私钥字符串
			byte[] privateKeyBytes = Base64.getDecoder().decode(key.getBytes());
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey);
			signature.update(text.getBytes());
			byte[] signatureBytes = signature.sign();
			return Base64.getEncoder().encodeToString(signatureBytes);
		}catch (Exception e){
			log.info("disanfangCSP SHA256withRSAPrivateKey Fail！"+e.getMessage(),e);
		}
		return null;
	}

	public static String getCurTimestamp() {
		// Formats the current time as "EEE, dd MMM yyyy HH:mm:ss z" in GMT with English names.
		// SimpleDateFormat is not thread-safe, so creating one per call keeps concurrent callers
		// independent.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}
}
