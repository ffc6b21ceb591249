/*
 * Turns an inbound rich-message request into an upload to the provider and records the outcome.
 * parseMsg reads the nested report and turns each text, video, image or media part into a Base64
 * payload with a content type. It posts the parts as one encoded message to the configured url
 * plus "/http/uploadSuperSms". On success it stores the returned productid against the channel id
 * in the "yuefan" hash through JedisUtil; SmsRecvService later reads that hash. In every completed
 * case it ends with writerNotify.
 */
package cn.com.talrolor.sms.channel.http.template.yuefan;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Root folder for attachments, read from the "attached_path" setting, with a trailing
	 * separator so the subfolder names below can be appended directly.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	
	/**
	 * Returns base + spid + "/" + filename only when its canonical form stays under the canonical
	 * base folder. A name such as "../../x" that resolves elsewhere throws IOException, which ends
	 * parseMsg in its catch before anything is posted or written. The returned string is the
	 * uncanonicalised path.
	 */
	private static String resolveInside(String base, String spid, String filename) throws IOException {
		String path = base + spid + "/" + filename;
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("File path outside of attached folder: " + path);
		}
		return path;
	}

	/**
	 * Encodes the UTF-8 bytes of str as standard Base64; if the encoding step throws, the stack
	 * trace is printed and "" is returned. A null str throws NullPointerException.
	 */
	public static String Base64(String str) {
		String base = "";
		try {
			base = Base64.getEncoder().encodeToString(str.toString().getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;
	}

	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			// The raw message is a JSON object whose "body" field holds a second JSON document
			// with channelid, content, spid and local_template.
			JSONObject body = JSONObject.parseObject(msg);
			String url = param.getString("url");
			String account = param.getString("account");
			String password = param.getString("password");
			
			// Without a "body" field nothing is posted and no notify is written.
			if (body.getString("body")!=null && body.getString("body")!=null) {
				JSONObject report = JSONObject.parseObject(body.getString("body"));
				// Only the MD5 of the configured password goes into the request, under "password".
				String passwordMD5 = MD5Util.getMD5(password);
				url = url + "/http/uploadSuperSms";
				
				String channelId = report.getString("channelid");
				String content = report.getString("content");
			
				String spid = report.getString("spid");
				
				String local_template = report.getString("local_template");
				// content is itself JSON: "subject" becomes the title and "mmsbody" is a JSON
				// array of parts, each with a "type" and a "body".
				JSONObject contents = JSONObject.parseObject(content);
				String subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				Map<String, String> param_map = new HashMap<String, String>();
				JSONArray mmsbody = new JSONArray();
				JSONObject messageJson = new JSONObject();
				messageJson.put("title", subject);
				messageJson.put("template", "1");
				// Parts keep their array order. A part whose type is not txt, video, image or
				// media is skipped. A file with an unlisted extension is still added, but without
				// content_type.
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if ("txt".equals(contentA.getString("type"))) {

						JSONObject ContentFile = new JSONObject();
						// For text parts the body is the text itself, Base64-encoded here.
						ContentFile.put("content_data", Base64(contentA.getString("body")));
						ContentFile.put("content_type", "text/plain");
						mmsbody.add(ContentFile);
					} else if ("video".equals(contentA.getString("type"))) {

						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						// For file parts the body is a file name under the type's folder and the
						// spid subfolder, e.g. file_image + spid + "/" + name.
						String send_file = ImageBase64Util.encodeImage(resolveInside(file_video, spid, filename));
						
						ContentFile.put("content_data", send_file);
						if (filename.endsWith(".mp4")) {
							ContentFile.put("content_type", "video/mp4");
						} else if (filename.endsWith(".3gp")) {
							ContentFile.put("content_type", "video/3gp");
						}
						mmsbody.add(ContentFile);
					} else if ("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						String send_file = ImageBase64Util.encodeImage(resolveInside(file_image, spid, filename));
						
						ContentFile.put("content_data", send_file);
						if (filename.endsWith(".png")) {
							ContentFile.put("content_type", "image/png");
						} else if (filename.endsWith(".jpg")) {
							ContentFile.put("content_type", "image/jpeg");
						} else if (filename.endsWith(".gif")) {
							ContentFile.put("content_type", "image/gif");
						}
						mmsbody.add(ContentFile);
					}else if ("media".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						String send_file = ImageBase64Util.encodeImage(resolveInside(file_media, spid, filename));
						
						ContentFile.put("content_data", send_file);
						if (filename.endsWith(".mp3")) {
							ContentFile.put("content_type", "audio/mp3");
						} else if (filename.endsWith(".amr")) {
							ContentFile.put("content_type", "audio/amr");
						} else if (filename.endsWith(".aac")) {
							ContentFile.put("content_type", "audio/aac");
						}
						mmsbody.add(ContentFile);
					}
				}
				messageJson.put("body", mmsbody);
				// The whole message object, with title, template and parts, is encoded by
				// Base64Self and sent as the single "message" form field.
				String messageStrBase64 = Base64Self.encodeBase64(messageJson);
				param_map.put("account", account);
				param_map.put("password", passwordMD5);
				param_map.put("message", messageStrBase64);
				String resp = HttpClientUtil.post(url, param_map, "utf-8");
				logger.info("响应：" + resp + ",url:" + url);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("msg");

				JSONObject data = res.getJSONObject("data");
				// Defaults describe a failed upload: result "1" and no time. They are changed only
				// when the provider returns code "0".
				String desc = "material";
				String result = "1";
				String time = null;
				String MsgID ;
				if ("0".equals(res.getString("code"))) {
					
					// The productid is mapped to this channel id in the "yuefan" hash, so
					// SmsRecvService polls its audit status only for the matching channel. An
					// empty productid is not stored.
					MsgID = data.getString("productid");
					if (MsgID.length() > 0) {
						Map<String, String> tem = new HashMap<String, String>();
						tem.put(MsgID, channelId);
						JedisUtil.hmset("yuefan", tem);
					}
					Date d = new Date();
					time = fast2.format(d);
					result = "0";
				}
				else{
					// On failure the provider's msg text is passed where the message id would go.
					MsgID = ResMsg;
				}
				// Reports the upload result, with local_template carried through from the request.
				writerNotify(result, desc, MsgID, time,local_template);
			}
			
			
			

		} catch (Exception e) {
			// Parse errors, rejected paths, HTTP failures and a missing data object all end here.
			// The raw message is logged and nothing is reported.
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}

	}
}
