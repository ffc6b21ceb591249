/*
 * Handles two kinds of notify messages, both carried as a JSON string under the outer "body" key.
 * A body with content uploads a multimedia model. Each mmsbody item becomes a 5000 dur frame with
 * one attachment: text is Base64-encoded in GBK after its placeholders are rewritten, and video,
 * image or media files are read from per-spid folders under attached_path. The text's sign is
 * looked up in the template reader to get the productid, the model is posted to SaveMmsModel.do,
 * and the outcome goes to writerNotify along with local_template. Any other non-empty body is a
 * status callback, mapped to a result and written through writerNotify. Any exception is logged
 * and ends the handling.
 */
package cn.com.talrolor.sms.channel.http.template.hezhonghuchuang;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser{

	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat  fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat  fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Fixed once at class load from attached_path, and each folder path ends in a separator so
	 * spid can be appended directly.
	 */
	private static String file = SystemMessage.getString("attached_path")+File.separator;
	private static String file_video = file+"video"+File.separator;
	private static String file_image = file+"image"+File.separator;
	private static String file_media = file+"media"+File.separator;
	/**
	 * Built from this parser's channelId on its first template.
	 */
	private   MMSTemplateReadThread  templateReadThread = null;
	private Map<String, String> template = new HashMap<String, String>();

	public void parseMsg(String msg) {
		try {
				logger.info("shujuniuMmsV2 SmsNotifyService msg:"+msg);
				JSONObject body = JSONObject.parseObject(msg);
				JSONObject report = JSONObject.parseObject(body.getString("body"));
				if(report.getString("content")!=null && report.getString("content") !=null){
					
					if(templateReadThread==null) {
						templateReadThread = new MMSTemplateReadThread(channelId); 
					}
					String userid = param.getString("userid");
					String username = param.getString("username");
					String password = param.getString("password");
					param.getString("productid");
					String send_url = param.getString("sendurl");
					String local_template = report.getString("local_template");
					String spid = report.getString("spid");
					String content = report.getString("content");
					JSONObject contents = JSONObject.parseObject(content);
					String subject = contents.getString("subject");
					String mmsContent = contents.getString("mmsbody");
					JSONArray jsonContent = JSONArray.parseArray(mmsContent);
					JSONArray frames = new JSONArray();
					String sign = "";
					for (int i = 0; i < jsonContent.size(); i++) {
						JSONObject jsonObject = jsonContent.getJSONObject(i);
						String type = jsonObject.getString("type");
						JSONObject frame = new JSONObject();
						frame.put("dur", "5000");
						JSONArray attachments = new JSONArray();
						frame.put("attachments", attachments);
						JSONObject attachment = new JSONObject();
						// Items of any other type still add a frame, with an attachment that has
						// neither fileName nor base64str.
						if(("txt").equals(type)) {
							attachment.put("fileName", "text.txt");
							String text=jsonObject.getString("body");
							// With several text items the last one's sign wins; with none, sign
							// stays "".
							sign= ReplaceSignUtil.hasSign(text);
							// "{$v1}" becomes "${Text1}", matching the Text-prefixed keys that
							// transVar in SmsConnection sends for variable tasks.
							if(text!=null&&text.contains("{$v")){
								text = text.replace("{$v","${Text");
							}
							attachment.put("base64str", Base64(text, "GBK"));
						}else if(("video").equals(type)){
							String filename = jsonObject.getString("body");
							// attachmentPath throws when the name resolves outside the folder, and
							// that aborts the whole message into the catch.
							String send_file = ImageBase64Util.encodeImage(attachmentPath(file_video, spid, filename));
							attachment.put("fileName", filename);
							attachment.put("base64str", send_file);
							 
						}else if(("image").equals(type)){
							String filename = jsonObject.getString("body");
							String send_file = ImageBase64Util.encodeImage(attachmentPath(file_image, spid, filename));
							attachment.put("fileName", filename);
							attachment.put("base64str", send_file);
						}else if(("media").equals(type)){
							String filename = jsonObject.getString("body");
							String send_file = ImageBase64Util.encodeImage(attachmentPath(file_media, spid, filename));
							attachment.put("fileName", filename);
							attachment.put("base64str", send_file);
						}
						attachments.add(attachment);
						frames.add(frame);
					}
					// A sign with no entry or a blank entry is only logged, and the upload goes on
					// with an empty productid.
					String signId = StringUtils.trimToEmpty(templateReadThread.template.get(sign));
					if(StringUtil.isNullOrEmpty(signId)){
						logger.info("hezhonghuchuang SmsNotifyService signId is null!");
					}
					JSONObject param = new JSONObject();
					param.put("userid", userid);
					param.put("username", username);
					param.put("password", password);
					param.put("productid", signId);
					// The subject is sent as hex of its UTF-8 bytes: "Hi" becomes "4869". A null
					// subject throws into the catch.
					param.put("subject", Hex.encodeHexString(subject.getBytes("UTF-8")));
					param.put("frames", frames);
					send_url = send_url + "/mms/api/SaveMmsModel.do";
					String resp = HttpClientUtil.post(send_url, param.toJSONString(), "utf-8",false,"application/json");
					// copy for logging with the password hidden
					JSONObject log_param = new JSONObject(new HashMap<String, Object>(param));
					log_param.put("password", "******");
					logger.info("hezhonghuchuang SmsNotifyService param:"+log_param+",resp："+resp +",url:"+ send_url);
					JSONObject res = JSONObject.parseObject(resp); 
					String code = res.getString("code");
					String message = res.getString("message");
					String mmsid = res.getString("mmsid");
					String result = "1";
					String time = null;
					String desc = "material";
					String  MsgID;
					// On success MsgID is the returned mmsid and time is now in yyyy-MM-dd
					// HH:mm:ss. On failure MsgID carries the message text and time stays null.
					// desc is "material" either way.
					if("0".equals(code)){
						  MsgID = mmsid;
						Date d = new Date();
						  time = fast2.format(d);
						  result = "0";
					}else{
						 MsgID = message;
					}
					writerNotify(result, desc, MsgID, time, local_template);
				}else if(report.size()>0){
					logger.info("hezhonghuchuang SmsNotifyService："+report.toJSONString());
					report.getString("username");// 账号
					String mmsid = report.getString("mmsid");
					String status = report.getString("status");
					String message = report.getString("message");
					report.getString("type");
					String new_reportTime = null;
					String result;
					new_reportTime = fdt.format(new Date());
					if("1".equals(status)){
						result = "2";
					} else if("2".equals(status)){
						result = "0";
					}else{
						result = "1";
					}
					writerNotify(result, message, mmsid,new_reportTime);
				}
		} catch (Exception e) {
			logger.error("报错信息："+msg +"_"+e.getMessage(),e);
		}
		
	}
	
	/**
	 * 得到sign
	 * 
	 * @param requestMap
	 * @return
	 * @throws Exception
	 */
	public static String getSign(TreeMap<String, Object> requestMap) throws Exception {
		// Joins entries as key=value with "&" in the TreeMap's ascending key order, so {b=2, a=1}
		// gives "a=1&b=2", then returns MD5Util.getMD5 of that string. A null value throws.
		String sign = "";
		for (Iterator<Map.Entry<String, Object>> iterator = requestMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> next = iterator.next();
			if (StringUtils.isBlank(sign)) {
				sign = next.getKey() + "=" + next.getValue().toString();
			} else {
				sign += "&" + next.getKey() + "=" + next.getValue().toString();
			}
		}
		logger.info("++++++sign:" + sign);
		sign = MD5Util.getMD5(sign);
		return sign;
	}
	
	/**
	 * Builds base + spid + "/" + filename, canonicalizes both it and base, and throws unless the
	 * target lies inside base; a name like "../x.png" that climbs out is rejected. It returns the
	 * path as built, not the canonical form. A null spid becomes the text "null" in the path.
	 */
	private static String attachmentPath(String base, String spid, String filename) throws IOException {
		String path = base + spid + "/" + filename;
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("attachment path outside " + base + ": " + path);
		}
		return path;
	}

	/**
	 * Encodes the bytes of st in the given charset. An unsupported charset prints the stack trace
	 * and returns "". A null st throws.
	 */
	public static String Base64(String st ,String charset){
		String base ="";
		try {
			base = Base64.getEncoder().encodeToString(st.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;	
	}

}
