/*
 * Handles one queued channel request at a time. It either uploads media resources or submits a
 * rich-message template to the HTTP API, whose URLs and credentials come from the inherited param.
 * Resource items are posted one by one: successes are cached in Redis under the returned
 * multimediaId for 24 hours, and failures are pushed straight onto the aim_resource_report list.
 * For templates, each image or video item's src and cover are replaced with fodder ids found in
 * Redis or in the shared AimTemplateResourceThread map. Signs, package names, tplName and cardId
 * are normalised, then the whole template is posted and the outcome is reported through
 * writerNotifyAim. Every request carries signed headers built by geChuanglantHeader.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglanAim2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.AimTemplateResourceThread;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {

	// HTTP日志打印
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * Used only for the report time handed to writerNotifyAim in the template branch.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	/**
	 * Redis list that receives resource outcomes as JSON; SmsRPTService pushes its audit results
	 * onto the same list.
	 */
	private static String aim_resource_report = "aim_resource_report";
	/**
	 * Shared across all instances and created on the first parsed message; its template map is the
	 * fallback source of fodder ids when Redis has none.
	 */
	private static AimTemplateResourceThread aimTemplateResourceThread;

	/**
	 * Expects msg to be a JSON object whose body field is itself a JSON string holding opType,
	 * spid, channelid, local_template, name and content. Any exception is caught and logged with
	 * the raw message, so a failure midway through the resource loop leaves earlier items already
	 * reported and later ones unprocessed.
	 */
	public void parseMsg(String msg) {
		try {

			logger.info("msg:" + msg);

			JSONObject body = JSONObject.parseObject(msg);
			if (aimTemplateResourceThread == null)
				aimTemplateResourceThread = new AimTemplateResourceThread();
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			String reportType = report.getString("opType");
			String spid = report.getString("spid");
			String channelid = report.getString("channelid");
			String local_template = report.getString("local_template");
			String title = report.getString("name");
			String content = report.getString("content");

			// Any opType other than resource takes the template path; a missing opType throws here
			// and ends in the catch block.
			if (reportType.equals("resource")) {

				String sendUrl = param.getString("resourceurl"); 
				// For resources, content is a JSON array whose elements carry type, name (sent as
				// the file URL), an optional imageRate and md5.
				JSONArray contents = JSONArray.parseArray(content);
				logger.info("contents:" + contents);
				
				for (int i = 0; i < contents.size(); i++) {
					long b = System.currentTimeMillis();
					JSONObject item = contents.getJSONObject(i);
					String type = item.getString("type");
					String source = item.getString("name");
					String imageRate = item.getString("imageRate");
					String md5 = item.getString("md5");
					// Items without an imageRate default to oneToOne, but the ratio is sent only
					// for image items.
					if (StringUtil.isNullOrEmpty(imageRate))
						imageRate = "oneToOne";			
	                
					JSONObject json_param = new JSONObject();
					json_param.put("resourceType", type);
				    json_param.put("fileUrl", source);
					
					if (type.equalsIgnoreCase("image")) {
						json_param.put("imageRate", imageRate);
					}
					// Headers are rebuilt for each item, so every upload gets a fresh nonce,
					// timestamp and signature.
					String resp= HttpClientUtil.post(sendUrl, json_param,"utf-8",geChuanglantHeader());
					long e = System.currentTimeMillis();
					logger.info(spid + "," + channelId + ",sendurl:" + sendUrl + ",param:" + json_param +",resp:"+resp+",t:"+(e-b)+"ms");
					// An empty reply is reported at once as status 2 with no reason, and the loop
					// moves on to the next item.
					if (StringUtil.isNullOrEmpty(resp)) {
						JSONObject uploadInfo = new JSONObject();
						uploadInfo.put("template", local_template);
						uploadInfo.put("channelId", channelid);
						uploadInfo.put("md5", md5);
						uploadInfo.put("status", 2);
						JedisUtil.lpush(aim_resource_report, uploadInfo.toJSONString());
						logger.info(spid + "," + channelId + ",topic:" + aim_resource_report + ",data:"
								+ uploadInfo.toJSONString());
						continue;
					}
					JSONObject resp_json=JSONObject.parseObject(resp);
					// A response without subCode is a failed item.
					Integer subCode=resp_json.getInteger("subCode");
					String message=resp_json.getString("message");
					// Success is not final here: the record is parked in Redis under the
					// multimediaId and expires after 86400 seconds (24 * 60 * 60). That gives the
					// later resource audit report, which SmsRPTService looks up by its data field,
					// a day to arrive.
					if(subCode!=null && subCode==0) {
						JSONObject data=resp_json.getJSONObject("data");
						String multimediaId=data.getString("multimediaId");
					    String fodderId=data.getString("fodderId");
					    JSONObject uploadInfo = new JSONObject();
						uploadInfo.put("multimediaId", multimediaId);
						uploadInfo.put("fodderId", fodderId);
						uploadInfo.put("template", local_template);
						uploadInfo.put("md5", md5);
						uploadInfo.put("channelId", channelid);
						JedisUtil.set(multimediaId, uploadInfo.toJSONString());
						JedisUtil.expire(multimediaId, 24 * 60 * 60);
						logger.info(channelid+ ",topic:" + multimediaId + ",data:" + uploadInfo.toJSONString());
					}else {
						// Any non-zero subCode fails the item with status 2, using the API message
						// as the reason.
						JSONObject uploadInfo = new JSONObject();
						uploadInfo.put("template", local_template);
						uploadInfo.put("channelId", channelid);
						uploadInfo.put("md5", md5);
						uploadInfo.put("status", 2);
						uploadInfo.put("reason", message);
						JedisUtil.lpush(aim_resource_report, uploadInfo.toJSONString());
						logger.info(channelid + ",topic:" + aim_resource_report + ",data:"
								+ uploadInfo.toJSONString());
					}
				}
			} else {
				// For templates, content is the JSON body that is finally posted; every edit below
				// changes it in place.
				JSONObject contents = JSONObject.parseObject(content);
				String relText=report.getString("relText");
				// When relText carries a sign, the 【 】 brackets are stripped and the sign is sent
				// as a one-element smsSigns array, replacing any smsSigns already in content; e.g.
				// 【Shop】 becomes ["Shop"].
				String sign=ReplaceSignUtil.hasSign(relText);
				if(!StringUtil.isNullOrEmpty(sign)) {                           
					sign=sign.replace("【", "");
					sign=sign.replace("】", "");
					JSONArray jsonArray=new JSONArray();
					jsonArray.add(sign);
					contents.put("smsSigns", jsonArray);
				}
				logger.info("contents:" + contents);
				String sendUrl = param.getString("templateurl");

				String tplName = contents.getString("tplName");
				JSONArray pages = contents.getJSONArray("pages");
				// Timing starts before the page loop, so the logged t covers the fodder lookups as
				// well as the request.
				long b =System.currentTimeMillis();
				for (int i = 0; i < pages.size(); i++) {
					JSONObject page = pages.getJSONObject(i);
					JSONArray page_contents= page.getJSONArray("contents");
					
					for (int j=0;j<page_contents.size();j++) {
					JSONObject page_content_item=page_contents.getJSONObject(j);  
					
					String actionType=page_content_item.getString("actionType");

					// OPEN_APP actions need packageName as an array. A plain string is wrapped in
					// a one-element array, while a value whose text already starts with [ is left
					// alone. An OPEN_APP item without action or packageName throws.
					if(!StringUtil.isNullOrEmpty(actionType) && actionType.equals("OPEN_APP"))
					{
                          JSONObject action=page_content_item.getJSONObject("action");
                          String packageName=action.getString("packageName");
                          if(!packageName.startsWith("[")) {
   					         JSONArray tmp=new JSONArray();
                             tmp.add(packageName);
                             action.put("packageName", tmp);
                            }
					}

					String type=page_content_item.getString("type");
					// Every content item must have a type; image and video items get their media
					// swapped for uploaded fodder ids.
					if(type.equals("image") || type.equals("video")) {
						int srcType=page_content_item.getInteger("srcType");
						String src=page_content_item.getString("src");
						         String cover=page_content_item.getString("cover");
                                // The cover URL, if present, is replaced in the same way as src
                                // below. The key uses the inherited channelId, not the channelid
                                // read from the report.
                                if(!StringUtil.isNullOrEmpty(cover)) {
								 String md5=MD5Util.getMD5(cover);
					            // The key joins local_template, channelId and the MD5 of the URL
					            // with underscores. Redis is checked first, then the in-memory
					            // map; if neither holds the key, cover becomes null.
					            String key=local_template+"_"+channelId+"_"+md5;
					            String fodderId =JedisUtil.get(key);
								if(StringUtil.isNullOrEmpty(fodderId))
								     fodderId=(String) aimTemplateResourceThread.template.get(local_template+"_"+channelId+"_"+md5);

								page_content_item.put("cover", fodderId);
								logger.info("cover执行替换：fodderId:"+fodderId+",key:"+local_template+"_"+channelId+"_"+md5);

								}
                                // src is always replaced and srcType forced to 1, even when no
                                // fodder id was found, in which case src is set to null.
                                String md5=MD5Util.getMD5(src);
					            String key=local_template+"_"+channelId+"_"+md5;
					            String fodderId =JedisUtil.get(key);
								if(StringUtil.isNullOrEmpty(fodderId))
							     fodderId=(String) aimTemplateResourceThread.template.get(local_template+"_"+channelId+"_"+md5);
								
								logger.info("执行替换：fodderId:"+fodderId+",key:"+local_template+"_"+channelId+"_"+md5);
								page_content_item.put("srcType", 1);				
								page_content_item.put("src", fodderId);					
							
					}
					
					}
					
				}
			
				
				// The report name fills tplName only when content has none of its own.
				if (!StringUtil.isNullOrEmpty(title) && StringUtil.isNullOrEmpty(tplName)) {
					contents.put("tplName", title);
				}
				// A cardId not in CARDID_LIST is retried in lower case and replaced only if that
				// matches, e.g. com.hbm.Video becomes com.hbm.video. Entries with capitals, such
				// as com.hbm.pureText, match only when sent exactly. A missing cardId throws here.
				String cardId = contents.getString("cardId");
				if(!CARDID_LIST.contains(cardId)) {
					cardId=cardId.toLowerCase();
					if(CARDID_LIST.contains(cardId))
						contents.put("cardId",cardId);
				}
				String resp = HttpClientUtil.post(sendUrl, contents.toJSONString(),"utf-8",geChuanglantHeader());
				long e = System.currentTimeMillis();
				logger.info(spid + "," + channelId + ", sendurl:" + sendUrl + ",param:" + contents +",resp:"+resp+",t:"+(e-b)+"ms");
				// desc is always material for template submissions, and one report is written per
				// request whatever the page count.
				String desc = "material";
				String msgId = "";
				String result = "0";
				String new_reportTime = fdt.format(new java.util.Date());
				JSONObject jsonObject=JSONObject.parseObject(resp);
				// Result "0" carries the returned tplId; any other or missing subCode gives "2"
				// with the error message, if any, in place of the id.
				Integer subCode=jsonObject==null?null:jsonObject.getInteger("subCode");
				if(subCode!=null && subCode==0) {
					JSONObject data=jsonObject.getJSONObject("data");
					msgId=data.getString("tplId");
					result="0";
				}else {
					result="2";
					 msgId=jsonObject==null?"":jsonObject.getString("message");
				}
				writerNotifyAim(result, desc,msgId, new_reportTime,local_template);
	}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Puts appId (acc), a nonce (32 hex chars from a dash-free UUID) and a Unix timestamp in
	 * seconds into a TreeMap. Its key order (appId, nonce, timestamp) fixes the concatenation, so
	 * signature is the SHA-256 hex of pwd + appId + nonce + timestamp. signature and Content-Type
	 * are added after signing, so they are not part of the signed text.
	 */
	private Map<String, String> geChuanglantHeader(){
		Map<String, String> treeMap = new TreeMap<String, String>();
		String nonce = UUID.randomUUID().toString().replace("-", "");
		String timestamp=(System.currentTimeMillis()/1000)+""; 
		String app_id=param.getString("acc");
		String appSecret=param.getString("pwd");
		treeMap.put("nonce", nonce);
		treeMap.put("timestamp", timestamp);
		treeMap.put("appId", app_id);
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = treeMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String value=entry.getValue();
			sb.append(value);
		}
		String sign=getSHA256(appSecret + sb.toString());
		
		treeMap.put("signature", sign);
		treeMap.put("Content-Type", "application/json;charset=utf-8");
		logger.info("初始化请求头: header:"+treeMap);
		return treeMap;
	}
	
	/**
	 * Returns the lowercase hex SHA-256 of the UTF-8 text; it returns null only if the JVM lacks
	 * SHA-256, which every Java platform must provide.
	 */
	private String getSHA256(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes(StandardCharsets.UTF_8));
            return toHex(md.digest());
        }catch(NoSuchAlgorithmException ex) {
            return null;
        }
    }
	
	/**
	 * Integer.toHexString sign-extends negative bytes to eight digits, so only the last two are
	 * kept (e.g. -1 gives ffffffff, then ff). One-digit results get a leading 0 (e.g. 10 gives a,
	 * then 0a), so each byte yields exactly two characters.
	 */
	private String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        	for(byte b : data){
        	    String hex = Integer.toHexString(b);
        	    // 前补0
        	    if (hex.length() == 1) {
        	        sb.append(0);
        	    }else if(hex.length() ==8) {
        	    	hex = hex.substring(6);
        	    }
        	    sb.append(hex);
        	}
        return sb.toString().toLowerCase(Locale.getDefault());
    }
   
	 /**
	  * Card ids accepted as they stand; the template branch of parseMsg checks cardId against them
	  * before and after lower-casing.
	  */
	 private static List<String> CARDID_LIST=new ArrayList<String>();
	 static {
		 		CARDID_LIST.add("com.hbm.video");
		 		CARDID_LIST.add("com.hbm.imageandtext");
		 		CARDID_LIST.add("com.hbm.standardimageandtext");
		 		CARDID_LIST.add("com.hbm.videoimageandtext");
		 		CARDID_LIST.add("com.hbm.videoimageandtext2");
		 		CARDID_LIST.add("com.hbm.carouse");
		 		CARDID_LIST.add("com.hbm.carouseltitle");
		 		CARDID_LIST.add("com.hbm.carouselImageSixteenToNine");
		 		CARDID_LIST.add("com.hbm.carouselQuareImage");
		 		CARDID_LIST.add("com.hbm.carouselVerticalImage");
		 		CARDID_LIST.add("com.hbm.pureText");
				CARDID_LIST.add("com.hbm.notification");
				CARDID_LIST.add("com.hbm.notificationplus");
		 		CARDID_LIST.add("com.hbm.trip");
		 		CARDID_LIST.add("com.hbm.redpacket");
		 		CARDID_LIST.add("com.hbm.redpacketPersonal");
		 		CARDID_LIST.add("com.hbm.ecimageandtext");
				CARDID_LIST.add("com.hbm.ecommerce");
		 		CARDID_LIST.add("com.hbm.cardVoucher");
		 		CARDID_LIST.add("com.hbm.cardVouchers");
	 }

}
