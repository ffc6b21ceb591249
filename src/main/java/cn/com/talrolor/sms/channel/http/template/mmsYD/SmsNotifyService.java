/*
 * Handles notify messages whose "body" text takes one of two shapes. A body containing "content"
 * is a template or material submission. Each mmsbody part (txt, video, image, media) is rebuilt as
 * a typed gateway part, the signature text is mapped to a signature id through the
 * MMSTemplateReadThread cache, and the signed request is posted to "/mms/model/submit", with the
 * outcome written by writerNotify under local_template. Any other non-blank body is a JSON array
 * of template review statuses, each written by writerNotify. The instance field varIndex is shared
 * between parseMsg and replaceAllVar and numbers the placeholders.
 */
package cn.com.talrolor.sms.channel.http.template.mmsYD;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClient3Util;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Produces the compact 14-digit time used for status notifications; submission results use
	 * fast2 instead.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Resolved once at class load from "attached_path". Attachments live under
	 * <base>/<video|image|media>/<spid>/<filename>.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;// 视频
	private static String file_image = file + "image" + File.separator;// 图片
	private static String file_media = file + "media" + File.separator;// 音频
	/**
	 * Created lazily from the channelid of the first submission message; later messages reuse that
	 * same cache.
	 */
	private MMSTemplateReadThread templateReadThread = null;

	@Override
	public void parseMsg(String msg) {

		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");

			// The test is a substring check on the raw body string, not on a parsed key.
			if (bodyStr.contains("content")) {// 如果有content的话说明是短信模板提交或者素材提交
				JSONObject report = JSONObject.parseObject(bodyStr);
				String channelId = report.getString("channelid");
				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);
				}
				String sendurl = param.getString("sendurl");
				String acc = param.getString("acc");
				String pwd = param.getString("pwd");
				sendurl += "/mms/model/submit";
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");//本地模板号 主要用于回调
				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject param_json = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				// Reset so that each template's placeholders start again at ${v1}.
				varIndex = 1;
				String signtxt = null;
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					// 文本类型
					if ("txt".equals(contentA.getString("type"))) {
						String txtContent = contentA.getString("body");
						// Rewrites variables into numbered placeholders, e.g. "Hi {$vname}"
						// becomes "Hi ${v1}", and flags the template as variable with var=1.
						if(contentA.getString("body").contains("{$v")) {
							txtContent = replaceAllVar(txtContent);
							param_json.put("var", "1");
						}
						// Only the first text part for which hasSign returns a non-empty value
						// supplies the signature text.
						if(signtxt==null||"".equals(signtxt)) {
							signtxt = ReplaceSignUtil.hasSign(txtContent);
						}
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("type", "1");
						ContentFile.put("ext", "txt");
						// Text parts are URL-encoded here, while file parts are sent
						// Base64-encoded. Type codes: 1 text, 2 image, 3 video, 4 audio.
						ContentFile.put("body", URLEncoder.encode(txtContent, "UTF-8"));
						mmsbody.add(ContentFile);
					}
					// 视频类型
					else if ("video".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						ContentFile.put("type", "3");

						// 若为mp4格式
						if (filename.endsWith(".mp4")) {
							ContentFile.put("ext", "mp4");
						} else if (filename.endsWith(".3gp")) {// 若为3gp格式
							ContentFile.put("ext", "3gp");
						}
						// Fails with IOException when the name resolves outside the video folder;
						// the catch block then reports the failure.
						String send_file = ImageBase64Util.encodeImage(resolveAttachedFile(file_video, spid, filename));
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					}
					// 图片类型
					else if ("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						ContentFile.put("type", "2");

						// 若为png格式
						if (filename.endsWith(".png")) {
							ContentFile.put("ext", "png");
						} else if (filename.endsWith(".jpeg")) {// 若为jpeg格式
							ContentFile.put("ext", "jpeg");
						} else if (filename.endsWith(".gif")) {// 若为gif格式
							ContentFile.put("ext", "gif");
						} else if (filename.endsWith(".jpg")) {
							ContentFile.put("ext", "jpg");
						}
						else if (filename.endsWith(".bmp")) {
							ContentFile.put("ext", "bmp");
						}
						String send_file = ImageBase64Util.encodeImage(resolveAttachedFile(file_image, spid, filename));
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					}
					// 音频类型
					else if ("media".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						ContentFile.put("type", "4");

						// 若为mp3格式
						if (filename.endsWith(".mp3")) {
							ContentFile.put("ext", "mp3");
						} else if (filename.endsWith(".wmv")) {// 若为wmv格式
							ContentFile.put("ext", "wmv");
						} else if (filename.endsWith(".aac")) {
							ContentFile.put("ext", "aac");
						}
						String send_file = ImageBase64Util.encodeImage(resolveAttachedFile(file_media, spid, filename));
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					}
				}
				// 签名内容
				varIndex = 1;
				String msgSign = "";
				// If the cache lookup yields no value, trim() throws and the catch block sends the
				// "提交失败" notice; a blank id is handled just below, without any HTTP call.
				msgSign = templateReadThread.template.get(signtxt).trim();
				if (StringUtils.isBlank(msgSign)) {
					String result = "1";
					String desc = "material";
					String MsgID = "未找到签名id，请配置或等待缓存";
					String time = null;
					Date d = new Date();
					time = fast2.format(d);

					writerNotify(result, desc, MsgID, time, local_template);
					return;
				}
				String ts = Long.toString(System.currentTimeMillis());// 获取时间戳
				// Unlike a plain message submit, the signature id is part of the hashed string:
				// "acc=..&ts=..&sign=<id>|||pwd=..".
				String sign = MD5Util.getMD5("acc=" + acc + "&ts=" + ts + "&sign=" + msgSign + "|||" + "pwd=" + pwd, "UTF-8");
				String title = URLEncoder.encode(name,"UTF-8");
				param_json.put("acc", acc);
				param_json.put("ts", ts);
				param_json.put("sign", msgSign);
				param_json.put("title", title);
				// The parts array is sent as a serialized JSON string, not as a nested array.
				param_json.put("content", mmsbody.toJSONString());
				param_json.put("token", sign);
				String resp = HttpClient3Util.post(sendurl, param_json, "utf-8");
				logger.info("param:" + param_json.toJSONString() + ",响应：" + resp + ",sendurl:" + sendurl);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("msg");
				String desc = "material";
				String result = "1";
				String MsgID = "";
				String time = null;
				// On "000", the gateway's template id ("mid") is reported. Otherwise the gateway's
				// message text goes into the same MsgID slot.
				if ("000".equals(res.getString("code"))) {// 发送成功
					MsgID = res.getString("mid");
					result = "0";
				} else {
					MsgID = ResMsg;
				}

				Date d = new Date();
				time = fast2.format(d);
				writerNotify(result, desc, MsgID, time, local_template);
			} else if (StringUtils.isNotBlank(bodyStr)) {// 彩信状态返回
				JSONArray array = JSONArray.parseArray(bodyStr);
				for (int i = 0; i < array.size(); i++) {
					JSONObject report = array.getJSONObject(i);
					String result = "1";
					String templetId = report.getString("mid");
					String code = report.getString("status");
					String desc = report.getString("info");
					String notifyTime = formatter.format(new Date());
					if ("1".equals(code)) {
						result = "2";
					} else if ("2".equals(code)) {
						result = "0";
					} else {
						result = "1";
					}

					writerNotify(result, desc, templetId, notifyTime);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("报错：" + e.getMessage() + e.getLocalizedMessage() + e.getStackTrace(), e);
			logger.error("报错" + msg + "_" + e.getMessage(), e);
			// Re-reads msg to recover local_template. Only submission messages get a failure
			// notice; status-array failures are only logged.
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			if (bodyStr.contains("content")) {// 如果有content的话说明是短信模板提交或者素材提交
				JSONObject report = JSONObject.parseObject(bodyStr);
				String local_template = report.getString("local_template");//本地模板号 主要用于回调
				String result = "1";
				String desc = "material";
				String MsgID = "提交失败请检查签名id或等待缓存";
				String time = null;
				Date d = new Date();
				time = fast2.format(d);
				writerNotify(result, desc, MsgID, time, local_template);
				return;
			}
		}
	}
	/**
	 * Running placeholder counter; replaceAllVar increments it once per variable.
	 */
	Integer varIndex = 1;

	/**
	 * Builds base + spid + "/" + filename, canonicalizes both that path and base, and throws
	 * IOException when the target does not lie under base, e.g. a filename of "../../x". The path
	 * is returned as originally built, not in canonical form.
	 */
	private static String resolveAttachedFile(String base, String spid, String filename) throws IOException {
		String path = base + spid + "/" + filename;
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("file outside attachment folder: " + path);
		}
		return path;
	}
	
	/**
	 * Scans the text character by character. "{$" opens a variable, and every character from there
	 * up to and including the next '}' is replaced by a single "${vN}", with N taken from
	 * varIndex. Tracing "a{$x}b" with varIndex 1 gives "a${v1}b" and leaves varIndex at 2. Null or
	 * empty input returns "". An unclosed "{$" swallows the rest of the text.
	 */
	public String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if (null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for(int i = 0;i < chars.length ;i++) {
				if(chars[i] == '{' && i + 1 < chars.length && chars[i + 1] == '$') {
					falg = true;
					i ++;
				}
				if(falg) {
					if(isAdd) {
						temp+= "${v"+ varIndex + "}";
						isAdd = false;
						varIndex ++;
					}
				} else {
					temp+= chars[i];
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
