/*
 * Handles the same two kinds of incoming message as the other notify parser, but sends a template
 * submission as a multipart POST. Each part's real file is attached as a FilePart. The "files"
 * JSON field describes each part, with its content set to the hex of the file name. Text parts are
 * stored under spid/local_template, so a later submission of the same template reuses the stored
 * text files. Status reports are recorded through writerNotify as "2" for code "0" and "1" for
 * anything else. checkedPath keeps every composed path inside its base folder, and
 * bytesToHexString produces the hex names.
 */
package cn.com.talrolor.sms.channel.http.template.mmsAngwang;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsZGDX3New2.CreateFileUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService3 extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService3.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Formats the notify time for status reports in the compact pattern.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	private static String file = SystemMessage.getString("attached_path")+File.separator;
	private static String mmsFile = SystemMessage.getString("Aangwang","/data/sms/Aangwang")+File.separator;
	private static String file_video =  file+"video"+File.separator;
	private static String file_image =  file+"image"+File.separator;
	private static String file_media =  file+"media"+File.separator;
	public void parseMsg(String msg) {
		// Raw response text, decoded as UTF-8 after the POST.
		String info = null;
		try {
			logger.info("msg:"+msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			// Unlike the other parser, this checks the parsed body for a "content" field rather
			// than searching the raw text.
			if (report.getString("content") != null) {
				report.getString("channelid");
				HttpClient httpclient = new HttpClient();
				String sendurl = this.param.getString("sendurl");
				sendurl += "/mms_create.ashx";
				PostMethod post = new PostMethod(sendurl);
				// Sets the charset used for the multipart parts.
				post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");

				String account=this.param.getString("account");
				String pswd=this.param.getString("pswd");
				String push_url = this.param.getString("push_url");
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent =JSONArray.parseArray(mmsContent);
				JSONObject param_json = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				List<Part> list = new ArrayList<Part>();
				String isVable = "0";
				String sign = null;
				int order=1;
				File mmsSpId = new File(checkedPath(mmsFile, spid));  
				if  (!mmsSpId.exists()  && !mmsSpId.isDirectory())      
				{       
				    mmsSpId.mkdirs();    
				}
				// The folder is named after local_template, so every submission of the same
				// template shares it.
				File mmsTemId = new File(checkedPath(mmsFile, spid+"/"+local_template));  
				if  (!mmsTemId.exists()  && !mmsTemId.isDirectory())      
				{       
					mmsTemId.mkdirs();    
				}
				for(int i=0;i<jsonContent.size();i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if("txt".equals(contentA.getString("type"))) {
						String txtContent = contentA.getString("body");
						// The original body decides whether placeholders are rewritten and isvar
						// is set.
						if(contentA.getString("body").contains("{$v")) {
							txtContent = replaceAllVar(txtContent);
							param_json.put("isvar", "1");
						}
						// The sign is taken after replacement. The last text part overwrites it.
						String singTxt=ReplaceSignUtil.hasSign(txtContent);
						param_json.put("sign", singTxt);
						String filename = "att"+"0"+order+"0.txt";
						// A file left by an earlier submission of the same template is reused
						// unchanged.
						File txt = new File(mmsFile+spid+"/"+local_template+"/"+filename);
						if (txt.exists()) {
						} else {
							CreateFileUtil.writeFile(txtContent, mmsFile+spid+"/"+local_template+"/"+filename);
						}
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("index", "1");
						ContentFile.put("id", order+"");
						ContentFile.put("content_type", "text/plain");
						// content is the hex of the file name's bytes, not of the file. For
						// example, "att010.txt" gives "6174743031302E747874".
						ContentFile.put("content", bytesToHexString(filename.getBytes()));
						// The stored text file itself is attached under its own name.
						list.add(new FilePart(txt.getName(), txt));
						mmsbody.add(ContentFile);
					}else if("video".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						ContentFile.put("index", "1");
						ContentFile.put("id", order+"");
						ContentFile.put("content", bytesToHexString(filename.getBytes()));
						if (filename.endsWith(".mp4")) {
							ContentFile.put("content_type", "video/mp4");
						} else if (filename.endsWith(".3gp")) {
							ContentFile.put("content_type", "video/3gp");
						}
						// For commons-httpclient, a FilePart for a missing file throws
						// FileNotFoundException, which ends in the catch block.
						File send_file = new File(checkedPath(file_video, spid+"/"+filename));
						list.add(new FilePart(filename, send_file));
						mmsbody.add(ContentFile);
					}else if("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						ContentFile.put("index", "1");
						ContentFile.put("id", order+"");
						ContentFile.put("content", bytesToHexString(filename.getBytes()));
						if (filename.endsWith(".png")) {
							ContentFile.put("content_type", "image/png");
						} else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
							ContentFile.put("content_type", "image/jpeg");
						} else if (filename.endsWith(".gif")) {
							ContentFile.put("content_type", "image/gif");
						}
						File send_file = new File(checkedPath(file_image, spid+"/"+filename));
						list.add(new FilePart(filename, send_file));
						mmsbody.add(ContentFile);
					}else if("media".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						ContentFile.put("index", "1");
						ContentFile.put("id", order+"");
						ContentFile.put("content", bytesToHexString(filename.getBytes()));
						if (filename.endsWith(".mp3")) {
							ContentFile.put("content_type", "audio/mp3");
						} else if (filename.endsWith(".amr")) {
							ContentFile.put("content_type", "audio/amr");
						}else if (filename.endsWith(".aac")) {
							ContentFile.put("content_type", "audio/aac");
						}
						File send_file = new File(checkedPath(file_media, spid+"/"+filename));
						list.add(new FilePart(filename, send_file));
						mmsbody.add(ContentFile);
					}
					order++;
				}
				// param_json mirrors the posted fields and is used here only for the log line.
				param_json.put("account", account);
				param_json.put("pswd", pswd);
				param_json.put("title", name);
				param_json.put("files", mmsbody);
				param_json.put("push_url", push_url);
				
				
				// Only account and title are given UTF-8 explicitly. The other string parts use
				// StringPart's default charset. File parts come first in the list, then these
				// fields.
				list.add(new StringPart("account", account, "UTF-8"));
				list.add(new StringPart("pswd", pswd));
				list.add(new StringPart("title", name, "UTF-8"));
				list.add(new StringPart("files", mmsbody.toJSONString()));
				list.add(new StringPart("push_url", push_url));
				
				Part[] part = new Part[list.size()];
				for(int i=0;i<list.size();i++) {
					part[i] = list.get(i);
				}
				// The entity takes the method's params, so the UTF-8 setting above applies to the
				// parts.
				MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
				post.setRequestEntity(mrp);
                // The HTTP status code is not checked. The body is read and parsed whatever the
                // status.
                httpclient.executeMethod(post);
                info = new String(post.getResponseBody(), "UTF-8");
                JSONObject logJson = (JSONObject) param_json.clone();
                logJson.remove("pswd");
                logger.info("content:"+logJson+",响应："+info+",sendurl:"+sendurl);
				// This endpoint's reply uses "msg" and "mmsId", unlike the keys read in the other
				// parser.
				JSONObject res = JSONObject.parseObject(info);
				String ResMsg = res.getString("msg");
				String desc = "material";
				
				String MsgID;
				String result = "1";
				String time = null;
				if("0".equals(res.getString("code"))) {
					MsgID = res.getString("mmsId");
					result = "0";
				}else {
					MsgID = ResMsg;
				}
				// The time is set for both outcomes here, unlike the other parser.
				Date d = new Date();
				time = fast2.format(d);
				writerNotify(result,desc,MsgID,time,local_template);
			}else {
				// Any message without "content" is treated as a status report. An empty report is
				// still written, and the time is now rather than a time from the report.
				String result = "1";
				String templetId = report.getString("mms_id");
				String status = report.getString("code");
				String reason = report.getString("status");
				String notifyTime = formatter.format(new Date());
				if("0".equals(status)) {
					result = "2";
				}else {
					result = "1";
				}
				writerNotify(result,reason,templetId,notifyTime);
			}
		} catch (Exception e) {
			logger.error("报错"+msg+"_"+e.getMessage(), e);
		}
	}
	
	/**
	 * Same placeholder rewrite as in the other parser: "a{$v1}b" becomes "a{v1}b".
	 */
	public String replaceAllVar(String tempContent) {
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
	
	/**
	 * Wraps each element in its own one-element array, so [a,b] becomes [[a],[b]]. An element that
	 * is not a JSONObject throws ClassCastException.
	 */
	public JSONArray getFrames(JSONArray json) {
		JSONArray res = new JSONArray();
		for(int i=0;i<json.size();i++) {
			JSONArray frame = new JSONArray();
			JSONObject f = (JSONObject) json.get(i);
			frame.add(f);
			res.add(frame);
		}
		return res;
	}
	
	/**
	 * Rejects a child whose canonical path falls outside the canonical base and returns the plain
	 * concatenation. The base must end with a separator, as the fields do.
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
	 * Writes two uppercase hex digits per byte. The 0xFF mask turns -1 into "FF", and padding
	 * turns 10 into "0A".
	 */
	private static String bytesToHexString(byte[] bArray) {
	    StringBuffer sb = new StringBuffer(bArray.length);
	    String sTemp;
	    for (int i = 0; i < bArray.length; i++) {
	            sTemp = Integer.toHexString(0xFF & bArray[i]);
	            if (sTemp.length() < 2)
	                    sb.append(0);
	            sb.append(sTemp.toUpperCase());
	    }
	    return sb.toString();
	}
	/**
	 * Standalone demo that prints {"123":1}.
	 */
	public static void main(String[] args) {
		JSONObject json = new JSONObject();
		json.put("123", 1);
		
		System.out.println(json.toJSONString());
	}
}
