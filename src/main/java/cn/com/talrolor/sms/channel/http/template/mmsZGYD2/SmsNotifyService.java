/*
 * Handles callback messages about multimedia templates. parseMsg unwraps the JSON string under
 * body. When it carries content, it is a template-creation request: each text, video, image or
 * media part is converted to the provider's mmsbody format, with file parts read from the
 * attached_path folders and Base64-encoded. The signed request is posted to addMode, and the
 * result is written through the five-argument writerNotify. Otherwise the message is a template
 * review status, mapped from ydStatus and written through the four-argument writerNotify.
 * replaceAllVar renumbers text variables using the varIndex counter it shares with parseMsg.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);

	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	/**
	 * Used only for the status-branch time, which is compact yyyyMMddHHmmss, while the creation
	 * branch formats with fast2.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Media folders are resolved once at class load from the attached_path setting; each file is
	 * looked up as folder/spid/filename.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	/**
	 * Counter for #p_N# placeholders, advanced by replaceAllVar and reset by parseMsg, so
	 * numbering continues across all text parts of one template.
	 */
	Integer varIndex = 1;

	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			if (report.getString("content") != null) {

				String sendurl = param.getString("sendurl");
				String appKey = param.getString("appKey");
				String secret = param.getString("secret");
				String notifyUrl = param.getString("notifyUrl");
				sendurl = sendurl + "/addMode";
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");

				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);

				JSONObject param_json = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				JSONObject contentJson = new JSONObject();
				contentJson.put("subject", name);
				// Reset before the parts loop so a template's placeholders start at 1: a first
				// text "Hi {$v1}" and a second "{$v2} ok" become "Hi #p_1#" and "#p_2# ok".
				varIndex = 1;
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					// Parts of any other type are skipped and do not appear in mmsbody.
					if ("txt".equals(contentA.getString("type"))) {
						String txtContent = contentA.getString("body");
						if (contentA.getString("body").contains("{$v")) {
							txtContent = replaceAllVar(txtContent);
						}
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("type", "text");
						ContentFile.put("extType", "txt");
						ContentFile.put("body", txtContent);
						mmsbody.add(ContentFile);
					} else if ("video".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						ContentFile.put("type", "video");
						// extType comes from a case-sensitive suffix test; an unlisted suffix
						// leaves extType unset.
						if (filename.endsWith(".mp4")) {
							ContentFile.put("extType", "mp4");
						} else if (filename.endsWith(".3gp")) {
							ContentFile.put("extType", "3gp");
						}
						ContentFile.put("bodyType", "0");
						// resolveFilePath throws for a path outside the folder, and the outer
						// catch then drops the whole message.
						String send_file = ImageBase64Util.encodeImage(resolveFilePath(file_video, spid, filename));
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					} else if ("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						ContentFile.put("type", "image");
						if (filename.endsWith(".png")) {
							ContentFile.put("extType", "png");
						} else if (filename.endsWith(".jpeg")) {
							ContentFile.put("extType", "jpeg");
						} else if (filename.endsWith(".gif")) {
							ContentFile.put("extType", "gif");
						} else if (filename.endsWith(".jpg")) {
							ContentFile.put("extType", "jpg");
						} else if (filename.endsWith(".bmp")) {
							ContentFile.put("extType", "bmp");
						}
						ContentFile.put("bodyType", "0");
						String send_file = ImageBase64Util.encodeImage(resolveFilePath(file_image, spid, filename));
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					} else if ("media".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						// Parts typed media are sent to the provider as audio.
						ContentFile.put("type", "audio");
						if (filename.endsWith(".mp3")) {
							ContentFile.put("extType", "mp3");
						} else if (filename.endsWith(".wmv")) {
							ContentFile.put("extType", "wmv");
						} else if (filename.endsWith(".aac")) {
							ContentFile.put("extType", "aac");
						}
						ContentFile.put("bodyType", "0");
						String send_file = ImageBase64Util.encodeImage(resolveFilePath(file_media, spid, filename));
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					}
				}
				// Reset again so no leftover count remains after this template.
				varIndex = 1;
				contentJson.put("mmsbody", mmsbody);
				// Subject and mmsbody are serialized once, and this exact string is both sent as
				// content and used in the signature.
				String content1 = JSONObject.toJSONString(contentJson);
				String ts = Long.toString(System.currentTimeMillis() / 1000);
				// Signature input is name+content1+ts+appKey+secret, URL-encoded and MD5-hashed,
				// the same scheme as the send request but over the template instead of modeId.
				String sign = URLEncoder.encode(name + content1 + ts + appKey + secret, "UTF-8");
				param_json.put("appKey", appKey);
				param_json.put("name", name);
				param_json.put("content", content1);
				param_json.put("notifyUrl", notifyUrl);
				param_json.put("ts", ts);
				param_json.put("sign", MD5Util.getMD5(sign));

				String resp = HttpClientUtil.post(sendurl, param_json, "utf-8");

				logger.info("响应：" + resp + ",sendurl:" + sendurl);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("msg");
				JSONObject rets = res.getJSONObject("rets");
				String desc = "material";
				String result = "1";
				String time = null;
				String MsgID = null;
				if ("0".equals(res.getString("code"))) {
					MsgID = rets.getString("modeId");
					result = "0";
				} else {
					// On failure the provider's msg text is written in place of a template id.
					MsgID = ResMsg;
				}
				Date d = new Date();
				time = fast2.format(d);
				writerNotify(result, desc, MsgID, time, local_template);

			} else {

				String result = "1";
				String templetId = report.getString("modeId");
				String ydStatus = report.getString("ydStatus");
				String ydReason = report.getString("ydReason");

				String notifyTime = formatter.format(new Date());

				// ydStatus "4" maps to success 0, "2" maps to 2, and anything else, including a
				// missing value, maps to failure 1.
				if ("2".equals(ydStatus)) {
					result = "2";
				} else if ("4".equals(ydStatus)) {
					result = "0";
				} else {
					result = "1";
				}

				writerNotify(result, ydReason, templetId, notifyTime);

			}
		} catch (Exception e) {
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}
	}

	// 拼接素材文件路径，并确认其位于对应的素材目录之下
	private static String resolveFilePath(String baseDir, String spid, String filename) throws IOException {
		// The raw joined string is what gets returned; canonical forms are used only for the
		// containment test.
		String path = baseDir + spid + "/" + filename;
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// Canonical paths resolve .. first: with spid 12, file "../x" ends at base/x and passes,
		// while "../../x" leaves base and is rejected.
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("文件路径超出素材目录范围: " + path);
		}
		return path;
	}

	// 将 {$vN} 形式的变量依次替换为 #p_序号# 占位符
	public String replaceAllVar(String tempContent) {
		// Null or empty input returns the empty string.
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if (null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// A "{$" pair starts a variable and i steps past the '$'; a '{' not followed by
				// '$' is copied like any other character.
				if (chars[i] == '{' && i + 1 < chars.length && chars[i + 1] == '$') {
					falg = true;
					i++;
				}
				// Inside a variable one placeholder is emitted and every character is dropped, so
				// "a{$v1}b" becomes "a#p_1#b"; an unclosed "{$" drops the rest of the text.
				if (falg) {
					if (isAdd) {
						temp = temp + "#p_" + varIndex + "#";
						isAdd = false;
						varIndex++;
					}
				} else {
					temp = temp + chars[i];
				}
				// The closing brace ends the variable and rearms isAdd for the next one; a brace
				// outside a variable is copied and has no other effect.
				if (chars[i] == '}') {
					falg = false;
					isAdd = true;
				}
			}
		}
		return temp;
	}

}
