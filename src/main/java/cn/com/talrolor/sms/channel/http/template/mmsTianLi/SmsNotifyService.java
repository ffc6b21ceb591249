/*
 * Handles two kinds of JSON message whose "body" field holds a nested JSON string. A message with
 * a "content" field is a multimedia template to register: parseMsg turns its frames into text,
 * video, image and audio parts and rewrites {$...} variables through replaceAllVar. It embeds
 * attachments as Base64 after resolveAttachment checks their paths, signs the request, posts it to
 * sendurl plus "/ps/api/addTemplate" and records the outcome with writerNotify. A message without
 * that field is an audit result whose three status fields fold into one notify result. varIndex
 * and templateReadThread persist between calls.
 */
package cn.com.talrolor.sms.channel.http.template.mmsTianLi;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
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
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * The attachment roots are attached_path followed by video, image or media, and files sit one
	 * level further under the spid directory.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	// 附件路径
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;

	/**
	 * Created once from the channelid of the first template message and reused for every later
	 * message on this instance.
	 */
	private MMSTemplateReadThread templateReadThread = null;
	/**
	 * Running placeholder number shared by all text frames of one template. parseMsg resets it to
	 * 1 before and after the frame loop, so numbering restarts for each template.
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
				String channelId = report.getString("channelid");

				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);
				}

				String sendurl = param.getString("sendurl");
				String appKey = param.getString("appKey");
				String secret = param.getString("secret");
				String type = param.getString("type1");

				sendurl = sendurl + "/ps/api/addTemplate";

				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");

				JSONArray jsonContent = JSONArray.parseArray(mmsContent);

				JSONObject param_json = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				JSONObject contentJson= new JSONObject();
				contentJson.put("subject", name);
				
				varIndex = 1;
				
				String signtxt = null;
				// Frames are processed in order, and a frame with an unrecognised type adds
				// nothing to mmsbody.
				for (int i = 0; i < jsonContent.size(); i++) {

					JSONObject contentA = jsonContent.getJSONObject(i);
					if ("txt".equals(contentA.getString("type"))) {

						String txtContent = contentA.getString("body");
						// Only text containing "{$" is rewritten.
						if (contentA.getString("body").contains("{$")) {
							txtContent = replaceAllVar(txtContent);
						}
						
						// The signature comes from the first text frame for which
						// ReplaceSignUtil.hasSign returns a non-empty value; later frames do not
						// replace it.
						if (signtxt == null || "".equals(signtxt)) {
							signtxt = ReplaceSignUtil.hasSign(txtContent);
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
						// Suffix checks are case-sensitive. An unlisted suffix leaves extType
						// unset, but the frame is still added.
						if (filename.endsWith(".mp4")) {
							ContentFile.put("extType", "mp4");
						} else if (filename.endsWith(".3gp")) {
							ContentFile.put("extType", "3gp");
						}
						ContentFile.put("bodyType", "0");
						// An attachment path outside its spid directory throws IOException. The
						// outer catch logs it, so no notify record is written for that template.
						String send_file = ImageBase64Util.encodeImage(resolveAttachment(file_video, spid, filename));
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
						String send_file = ImageBase64Util.encodeImage(resolveAttachment(file_image, spid, filename));
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);

					} else if ("media".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();

						String filename = contentA.getString("body");
						ContentFile.put("type", "audio");
						if (filename.endsWith(".mp3")) {
							ContentFile.put("extType", "mp3");
						} else if (filename.endsWith(".wmv")) {
							ContentFile.put("extType", "wmv");
						} else if (filename.endsWith(".aac")) {
							ContentFile.put("extType", "aac");
						}
						ContentFile.put("bodyType", "0");
						String send_file = ImageBase64Util.encodeImage(resolveAttachment(file_media, spid, filename));
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					}

				}
				
				varIndex = 1;

				contentJson.put("mmsbody",mmsbody);
				// content1 is serialised once, and the same string goes into both the sign and the
				// content field, so the two always match.
				String content1 = JSONObject.toJSONString(contentJson);
				
				String ts = Long.toString(System.currentTimeMillis()/1000);
				// The sign is the uppercase MD5 of the URL-encoded concatenation of name,
				// content1, ts, appKey and secret, in that order, with ts in whole seconds.
				String sign = URLEncoder.encode(name + content1 + ts + appKey + secret,"UTF-8") ;
				
				// If no signature was found, or it is absent from the template map, a failed
				// "material" notify is recorded and the upload is skipped.
				String msgSign = signtxt == null ? null : templateReadThread.template.get(signtxt);
				if (msgSign == null) {
					writerNotify("1", "material", "msgSign not found: " + signtxt, fast2.format(new Date()), local_template);
					return;
				}
				msgSign = msgSign.trim();
				
				param_json.put("appKey", appKey);
				param_json.put("name", name);
				param_json.put("content", content1);
				param_json.put("ts", ts);
				param_json.put("sign", MD5Util.getMD5(sign).toUpperCase());
				param_json.put("msgSign", msgSign);
				param_json.put("type", type);

				String resp = HttpClientUtil.post(sendurl, param_json, "utf-8");
				logger.info("响应：" + resp  +",sendurl:"+ sendurl);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("msg");
				JSONObject rets = res.getJSONObject("rets");
				String desc = "material";
				String result = "1";
				String time=null;
				String MsgID;
				// On code "0", MsgID is the returned modeId with result "0". Otherwise the reply's
				// msg text is stored in the MsgID position with result "1".
				if ("0".equals(res.getString("code"))) { // 成功
					MsgID= rets.getString("modeId");
					result = "0";
				}else{
					MsgID=ResMsg;
				}
				Date d=new Date();
				time=fast2.format(d);
						
				writerNotify(result, desc, MsgID, time,local_template);
			} else {
				String result="1";
				String templetId = report.getString("modeId");
				String ydStatus = report.getString("ydStatus");
				String ltStatus = report.getString("ltStatus");
				String dxStatus = report.getString("dxStatus");
				// String concatenation turns a missing reason into the text "null", so the three
				// parts always produce a string.
				String ydReason = report.getString("ydreason") + report.getString("ltreason") + report.getString("dxreason");
				String notifyTime = formatter.format(new Date());

				// A "2" from any of the three statuses wins. Otherwise only ydStatus "4" gives
				// "0", so ltStatus or dxStatus alone never yields success. For example, ydStatus
				// "4" with dxStatus "2" gives "2".
				if ("2".equals(ydStatus) || "2".equals(ltStatus) || "2".equals(dxStatus)) {
					result = "2";
				} else if ("4".equals(ydStatus)) {
					result = "0";
				} else {
					result="1";
				}

				// This writerNotify call uses the four-argument form, without local_template.
				writerNotify(result, ydReason, templetId, notifyTime);
			}
		} catch (Exception e) {
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}

	}
	
	/**
	 * 拼接附件路径，并确认其位于对应附件目录之内
	 */
	private static String resolveAttachment(String base, String spid, String filename) throws IOException {
		// All three paths are canonicalised, so ".." segments and links are resolved before
		// comparison. With spid "a", filename "../b/x.png" lands in base/b and is rejected.
		File baseDir = new File(base).getCanonicalFile();
		File spidDir = new File(base + spid).getCanonicalFile();
		File target = new File(base + spid + "/" + filename).getCanonicalFile();
		// Path.startsWith compares whole name elements, so base/ab does not count as inside
		// base/a. The equality test rejects an empty filename, which would name the spid directory
		// itself.
		if (!spidDir.toPath().startsWith(baseDir.toPath()) || !target.toPath().startsWith(spidDir.toPath())
				|| target.equals(spidDir)) {
			throw new IOException("invalid attachment path: " + spid + "/" + filename);
		}
		// The returned string is the uncanonicalised path that passed the check.
		return base + spid + "/" + filename;
	}

	/**
	 * 替换所有变量
	 */
	public String replaceAllVar(String tempContent) {
		// Copies the characters outside each {$...} span and replaces each span, braces included,
		// with #p_N# taken from varIndex. "Hi {$name}, {$code}" with varIndex 1 gives "Hi #p_1#,
		// #p_2#" and leaves varIndex at 3. Null or empty input returns "".
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if (null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '{' && chars[i + 1] == '$') {
					falg = true;
					// Skipping the '$' means the placeholder is emitted while the '{' is current,
					// and nothing inside the span is copied.
					i++;
				}

				if (falg) {
					if (isAdd) {// 添加
						temp += "#p_" + varIndex + "#";
						isAdd = false;
						varIndex++;
					}
				} else {
					temp += chars[i];
				}

				// The closing brace is checked after the copy step, so it is dropped and copying
				// resumes with the next character.
				if (chars[i] == '}') {
					falg = false;
					isAdd = true;
				}
			}
		}
		return temp;
	}

}
