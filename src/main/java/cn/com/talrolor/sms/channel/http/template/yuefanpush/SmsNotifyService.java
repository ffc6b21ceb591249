/*
 * Handles callbacks for rich-message templates. A message whose JSON has a body field and that
 * mentions content is treated as a template to upload. Its text, video, image and media parts are
 * turned into Base64 frames and posted to the channel's upload endpoint, and the answer is
 * recorded through writerNotify with the local template id. Any other parsed message is treated as
 * a review result for a product id and recorded with a mapped status. Attachments are read from
 * folders under the configured attached_path, keyed by spid.
 */
package cn.com.talrolor.sms.channel.http.template.yuefanpush;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.http.template.yuefan.Base64Self;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * Formats the upload time written on success; fdt gives the compact form used for review
	 * results.
	 */
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");

	/**
	 * Base folder for attachments, resolved once from the attached_path setting when the class
	 * loads. Each media kind has its own subfolder below it.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	
	public static String Base64(String content) {
		  // Falls back to an empty string when UTF-8 is unavailable, and that empty string then
		  // becomes the frame's content_data.
		  String url = "";
		  try {
		   url = Base64.getEncoder().encodeToString(content.toString().getBytes("UTF-8"));
		  }catch (UnsupportedEncodingException e) {
			   e.printStackTrace();
		  }
		  return url;
	    }
	
	private static String attachmentPath(String base, String spid, String filename) throws IOException {
		// Joins base, spid and filename, then compares the normalized absolute paths. With base
		// ".../image/", spid "12" and filename "../../x.png", the target normalizes to the folder
		// above image and fails startsWith. That raises an IOException, which aborts the whole
		// upload in parseMsg's catch.
		String path = base + spid + "/" + filename;
		Path basePath = new File(base).getAbsoluteFile().toPath().normalize();
		Path target = new File(path).getAbsoluteFile().toPath().normalize();
		if (!target.startsWith(basePath)) {
			throw new IOException("attachment path outside base folder: " + path);
		}
		return path;
	}
	

	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			
			String url = param.getString("url");
			String account = param.getString("account");
			String password = param.getString("password");
			

			// The check uses the raw message text, so "content" anywhere in it, not only as a key
			// of the nested body, selects the upload branch.
			if(body.getString("body")!=null && msg.contains("content")){
				JSONObject report = JSONObject.parseObject(body.getString("body"));
				
				String passwordMD5 = MD5Util.getMD5(password);
		
				// The upload path is appended to the configured base url; url is not changed in
				// the review branch.
				url += "/http/uploadSuperSms";
		
				String channelId = report.getString("channelid");
				String content = report.getString("content");
				
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");

				JSONObject contents = JSONObject.parseObject(content);
				String subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				// mmsbody holds the parts as a JSON array string. Each part's type picks the
				// branch below, and its body is either text or an attachment file name.
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				
				
				
				Map<String, String> param_map = new HashMap<>();
	
				JSONArray templateparam = new JSONArray();
				JSONObject messageJson = new JSONObject();
				messageJson.put("title", subject);
				messageJson.put("template","0");
				JSONArray frames = new JSONArray();
				// Each recognized part becomes one frame whose index is its position in mmsbody
				// and whose position is 0. Parts of any other type are skipped, so [txt, unknown,
				// image] gives frames with index 0 and 2.
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					JSONArray bodys = new JSONArray();
					JSONObject frame = new JSONObject();
					if("txt".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String txtContent = contentA.getString("body");
						// Text containing "{$v" placeholders is rewritten to the {N} form, and the
						// message is flagged as a template with template "1". Plain text keeps
						// template "0".
						if(contentA.getString("body").contains("{$v")) {
							txtContent = replaceAllVar(txtContent);
							messageJson.put("template","1");
						}
						ContentFile.put("content_data", Base64(txtContent));
						ContentFile.put("content_type","text/plain");
						bodys.add(ContentFile);
						frame.put("index", i);
						frame.put("position", 0);
						frame.put("body", bodys);
						frames.add(frame);
					}else if ("video".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						
						String send_file = ImageBase64Util.encodeImage(attachmentPath(file_video, spid, filename));
						ContentFile.put("content_data", send_file);
						
						// The MIME type comes only from the file extension; an extension not
						// listed here adds no content_type to the part.
						if(filename.endsWith(".mp4")){
							ContentFile.put("content_type","video/mp4");
						}else if(filename.endsWith(".3gp")){
							ContentFile.put("content_type","video/3gp");
						}
						
						bodys.add(ContentFile);
						frame.put("index", i);
						frame.put("position", 0);
						frame.put("body", bodys);
						frames.add(frame);
					} else if("image".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						
						String send_file = ImageBase64Util.encodeImage(attachmentPath(file_image, spid, filename));
						ContentFile.put("content_data", send_file);
						
						if(filename.endsWith(".png")){
							ContentFile.put("content_type","image/png");
						}else if(filename.endsWith(".jpg") || filename.endsWith(".jpeg")){
							ContentFile.put("content_type","image/jpeg");
						}else if(filename.endsWith(".gif")){
							ContentFile.put("content_type","image/gif");
						}
						bodys.add(ContentFile);
						frame.put("index", i);
						frame.put("position", 0);
						frame.put("body", bodys);
						frames.add(frame);
					}else if("media".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						
						String send_file = ImageBase64Util.encodeImage(attachmentPath(file_media, spid, filename));
						ContentFile.put("content_data", send_file);
						
						if(filename.endsWith(".mp3")){
							ContentFile.put("content_type","audio/mp3");
						}else if(filename.endsWith(".amr")){
							ContentFile.put("content_type","audio/amr");
						}else if(filename.endsWith(".aac")){
							ContentFile.put("content_type","audio/aac");
						}
						
						bodys.add(ContentFile);
						frame.put("index", i);
						frame.put("position", 0);
						frame.put("body", bodys);
						frames.add(frame);
					}
				}
				
				messageJson.put("frames", frames);
				
				// The finished message JSON is Base64-encoded with Base64Self and sent as a form
				// field along with the account and the MD5 password.
				String messageStrBase64 = Base64Self.encodeBase64(messageJson);
				
				
				param_map.put("account", account);
				param_map.put("password", passwordMD5);
				param_map.put("message", messageStrBase64);
				
				
				logger.info("body:" + messageJson);
				String resp = HttpClientUtil.post(url, param_map, "utf-8");
				logger.info("param:" + param_map + ",响应：" + resp + ",url:" + url);
				
				JSONObject res = JSONObject.parseObject(resp);
				
				String ResMsg = res.getString("msg");
				
				JSONObject data = res.getJSONObject("data");
				
				// desc is always "material" for uploads. Result "0" marks an accepted upload and
				// "1" a rejected one.
				String result = "1";
				
				String desc = "material";
				String MsgID = null;
				String time = null;
				// On code "0", the returned productid becomes the recorded id along with the
				// current time. Otherwise the server's msg text is recorded as the id and time
				// stays null.
				if ("0".equals(res.getString("code"))) {
					MsgID = data.getString("productid");
					if (MsgID.length() > 0) {
						Map<String, String> tem = new HashMap<>();
						tem.put(MsgID, channelId);
					}
					Date d = new Date();
					time = fast2.format(d);
					result = "0";
				} else {
					MsgID = ResMsg;
				}
				writerNotify(result, desc, MsgID, time, local_template);
			}else if (body != null) {
				String result = "1";
				String MsgID = body.getString("productid");
				String stat = body.getString("nstat");
				String desc = body.getString("errcode");
				String new_reportTime = fdt.format(new Date());
				if ("0".equals(stat)) {
					result = "2";
				} else {
					result = "0";
				}
				writerNotify(result, desc, MsgID, new_reportTime);
			}
			
			
	
		} catch (Exception e) {
			// Any failure, including a rejected attachment path or an unparsable reply, ends here
			// with a log entry and no notify record.
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * 将{$vN}形式的变量替换为{N}，其余内容保留
	 * @param tempContent
	 * @return
	 */
	public String replaceAllVar(String tempContent){
		// Walks the characters once. On "{$" it sets falg, steps past "{", and copies the
		// characters from two positions after "$" up to "}" into a new "{...}". It then drops all
		// input until that "}" resets both flags. For example, "Hi {$v1}!" becomes "Hi {1}!". Null
		// or empty input returns "".
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if(null != tempContent && !"".equals(tempContent)){
			char[] chars = tempContent.toCharArray();
			
			for(int i = 0;i<chars.length;i++){
				if(chars[i] == '{'&& i + 1 < chars.length && chars[i+1]=='$'){
					falg = true;
					i++;
				}
				if(falg){
					if(isAdd){
						temp += "{";
						for(int j = i + 2; j < chars.length && chars[j] != '}'; j++){
							temp += chars[j];
						}
						temp += "}";
						isAdd = false;
					}
				}else{
					temp +=chars[i];
				}
				if(chars[i] == '}'){
					falg = false;
					isAdd = true;
				}	
			}		
		}	
		return temp;
	}

}
