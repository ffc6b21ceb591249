/*
 * Handles incoming JSON messages of two kinds. A template submission is turned into an MMS
 * template creation request that is posted to the channel. A status report about a template is
 * recorded through writerNotify. For a submission, text parts are first written to files in a
 * fresh per-spid, per-timestamp folder under mmsFile. Each part's file is then converted with
 * ImageBase64Util.fileToHexString, with media taken from the video, image and media subfolders of
 * attached_path. Every composed path goes through checkedPath, which keeps it inside its base
 * folder, and replaceAllVar rewrites variable placeholders in text before it is stored.
 */
package cn.com.talrolor.sms.channel.http.template.mmsAngwang;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsZGDX3New2.CreateFileUtil;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Base attachment folder from the "attached_path" setting. The trailing separator is needed
	 * because later paths are built by plain concatenation.
	 */
	private static String file = SystemMessage.getString("attached_path")+File.separator;
	/**
	 * Working folder for generated text files, with the second argument as the fallback path.
	 */
	private static String mmsFile = SystemMessage.getString("Aangwang","/data/sms/Aangwang")+File.separator;
	/**
	 * Media files are looked up as spid/filename inside these subfolders.
	 */
	private static String file_video =  file+"video"+File.separator;
	private static String file_image =  file+"image"+File.separator;
	private static String file_media =  file+"media"+File.separator;
	public void parseMsg(String msg) {
		try {
			logger.info("msg:"+msg);
			JSONObject body = JSONObject.parseObject(msg);
			String send_url=this.param.getString("sendurl");
			String account=this.param.getString("account");
			String pswd=this.param.getString("pswd");
			String push_url = this.param.getString("push_url");
			// The current time in milliseconds names the working folder, so each submission writes
			// its text parts into a new folder such as mmsFile + "s1/<millis>/".
			Long timestamp = System.currentTimeMillis();
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			// A message is treated as a submission when it has a body and the raw message text
			// contains "content" anywhere. Everything else is handled as a status report.
			if(body.getString("body") != null && body.getString("body") != null &&msg.contains("content")){
				String content = report.getString("content");
				report.getString("extNum");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				send_url=send_url+"/mms_create.ashx";
				
				JSONArray jsonContent =JSONArray.parseArray(mmsContent);
				
				JSONArray mmsbody = new JSONArray();
				JSONObject json = new JSONObject();
				json.put("account", account);
				json.put("pswd", pswd);
				json.put("push_url", push_url);
				json.put("title", subject);
				
				// order numbers the parts from 1. It advances for every element, including those
				// with an unrecognised type, so the ids can skip numbers.
				int order=1;	
				// checkedPath throws IOException when spid leads outside mmsFile. The whole
				// message then ends in the catch block and nothing is posted.
				File mmsSpId = new File(checkedPath(mmsFile, spid));  
				if  (!mmsSpId.exists()  && !mmsSpId.isDirectory())      
				{       
				    mmsSpId.mkdirs();    
				}
				File mmsTemId = new File(checkedPath(mmsFile, spid+"/"+timestamp));  
				if  (!mmsTemId.exists()  && !mmsTemId.isDirectory())      
				{       
					mmsTemId.mkdirs();    
				}
				for(int i=0;i<jsonContent.size();i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if("txt".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String txtContent = contentA.getString("body");
						
						// Only text containing "{$v" is rewritten, and the request is then flagged
						// with isvar "1".
						if(txtContent.contains("{$v")) {
							txtContent = replaceAllVar(txtContent);
							json.put("isvar", "1");
						}
						// The name embeds the part number, so order 2 gives "att020.txt" and order
						// 10 gives "att0100.txt".
						String filename = "att"+"0"+order+"0.txt";
						File txt = new File(mmsFile+spid+"/"+timestamp+"/"+filename);
						// An existing file is left as it is, and its contents are what gets sent.
						if (txt.exists()) {
						} else {
							CreateFileUtil.writeFile(txtContent, mmsFile+spid+"/"+timestamp+"/"+filename);
						}
						String send_file = ImageBase64Util.fileToHexString(mmsFile+spid+"/"+timestamp+"/"+filename);
						// Each text part overwrites "sign", so the last text part decides the
						// value.
						String singTxt=ReplaceSignUtil.hasSign(txtContent);
						json.put("sign", singTxt);
						// "index" is always "1". "id" carries the part number.
						ContentFile.put("index", "1");
						ContentFile.put("id", order+"");
						ContentFile.put("content_type", "text/plain");
						ContentFile.put("content", send_file);
						mmsbody.add(ContentFile);
					}else if("video".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						String send_file = ImageBase64Util.fileToHexString(checkedPath(file_video, spid+"/"+filename));
						ContentFile.put("index", "1");
						ContentFile.put("id", order+"");
						ContentFile.put("content", send_file);
						// content_type is set only for the listed extensions. A file with any
						// other extension is sent without a content_type key.
						if (filename.endsWith(".mp4")) {
							ContentFile.put("content_type", "video/mp4");
						} else if (filename.endsWith(".3gp")) {
							ContentFile.put("content_type", "video/3gp");
						}
						mmsbody.add(ContentFile);
					}else if("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						String send_file = ImageBase64Util.fileToHexString(checkedPath(file_image, spid+"/"+filename));
						ContentFile.put("index", "1");
						ContentFile.put("id", order+"");
						ContentFile.put("content", send_file);
						if (filename.endsWith(".png")) {
							ContentFile.put("content_type", "image/png");
						} else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
							ContentFile.put("content_type", "image/jpeg");
						} else if (filename.endsWith(".gif")) {
							ContentFile.put("content_type", "image/gif");
						}
						mmsbody.add(ContentFile);
					}else if("media".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						String send_file = ImageBase64Util.fileToHexString(checkedPath(file_media, spid+"/"+filename));
						ContentFile.put("index", "1");
						ContentFile.put("id", order+"");
						ContentFile.put("content", send_file);
						if (filename.endsWith(".mp3")) {
							ContentFile.put("content_type", "audio/mp3");
						} else if (filename.endsWith(".amr")) {
							ContentFile.put("content_type", "audio/amr");
						}else if (filename.endsWith(".aac")) {
							ContentFile.put("content_type", "audio/aac");
						}
						mmsbody.add(ContentFile);
					}
					order++;
				}
				json.put("files", mmsbody);
				String resp =  HttpClientUtil.post(send_url, json,"utf-8");
				// The log uses a copy with "pswd" removed, so the password does not reach the log
				// while the posted json keeps it.
				JSONObject logJson = (JSONObject) json.clone();
				logJson.remove("pswd");
				logger.info("响应："+resp+",url:"+send_url+",param:"+logJson);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("status");
				
				String desc = "material";
				
				String MsgID;
				String result = "1";
				String time = null;
				// A "code" of "0" means success. "mms_id" becomes the message id, time is now in
				// fast2 format, and result is "0". Otherwise the "status" text is recorded as the
				// id, result stays "1" and time stays null.
				if("0".equals(res.getString("code"))) {
					MsgID = res.getString("mms_id");
					Date d = new Date();
					time = fast2.format(d);
					result = "0";
				}else {
					MsgID = ResMsg;
				}
				// The five-argument writerNotify also records local_template for the submission.
				writerNotify(result,desc,MsgID,time,local_template);
			}else {
				// An empty report object writes nothing.
				if(report.size()>0) {
					String reportTime = report.getString("timestamp");
					String MsgID = report.getString("mms_id");
					String CheckState = report.getString("code");
					String Reason = report.getString("status");
					// The report time defaults to now. A "timestamp" in either pattern is parsed
					// and reformatted to yyyyMMddHHmmss.
					String new_reportTime = fdt.format(new Date());
					if(reportTime!=null && !"".equals(reportTime)) {
						Date d = DateUtils.parseDate(reportTime,new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
						new_reportTime = fdt.format(d);
					}
					String desc = Reason;
					String result = "1";
					// A report "code" of "0" is recorded as "2". Any other code, including a
					// missing one, is recorded as "0".
					if("0".equals(CheckState)) {
						result = "2";
					}else {
						result = "0";
					}
					writerNotify(result,desc,MsgID,new_reportTime);
				}
			}
			
		} catch (Exception e) {
			logger.error("报错"+msg+"_"+e.getMessage(), e);
		}
	}

	/**
	 * Resolves both the base and base + child to canonical files, which removes ".." and follows
	 * links. It throws when the target is not under the base. For example, child "s1/../../x"
	 * escapes and is rejected. It returns the plain concatenation, not the canonical path.
	 */
	private static String checkedPath(String base, String child) throws IOException {
		File dir = new File(base).getCanonicalFile();
		File target = new File(base + child).getCanonicalFile();
		if (!target.toPath().startsWith(dir.toPath())) {
			throw new IOException("path outside base folder: " + child);
		}
		return base + child;
	}

	/**
	 * Copies the text but turns each "{$" placeholder into "{v" followed by the text from two
	 * characters after "$" up to the closing "}". The characters inside are skipped while falg is
	 * set. Trace: "a{$v1}b" becomes "a{v1}b". Math.max makes the substring end at least one
	 * character past its start.
	 */
	public static String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if(null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for(int i=0;i<chars.length;i++) {
				if(chars[i] == '{' && chars[i+1] == '$') {
					falg = true;
					i++;
				}
				if(falg) {
					if(isAdd) {
						temp += "{v" + tempContent.substring(i+2, Math.max(i+3, tempContent.indexOf('}', i)))+ "}";
						isAdd = false;
					}
				}else {
					temp +=chars[i] ;
				}
				if(chars[i] == '}') {
					falg = false;
					isAdd = true;
				}
			}
		}
		return temp;
	}
}
