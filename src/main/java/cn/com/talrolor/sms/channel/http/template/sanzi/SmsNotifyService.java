/*
 * Handles gateway callbacks of two kinds, told apart by whether the decoded body has a content
 * field. A body with content is an MMS template to register: its text, video, image and audio
 * parts are turned into typed contents entries, the file parts are read from attachment folders
 * per spid and encoded, and the template is posted to createMmsTpl with the same HMAC headers used
 * for sending. The gateway's reply is recorded through writerNotify under local_template. Any
 * other body is an audit result, which is reduced to one status and recorded through writerNotify
 * under templateId.
 */
package cn.com.talrolor.sms.channel.http.template.sanzi;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * The attachment folders are fixed once, at class load, from the attached_path setting.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;

	private static String file_video = file + "video" + File.separator;

	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;

	private static MMSTemplateReadThread templateReadThread = null;
	Integer varIndex = 1;

	public void parseMsg(String msg) {

		try {
			logger.info("sanzi SmsNotifyService msg:" + msg);

			// The message is an envelope whose body field holds a second JSON string, so it is
			// parsed twice.
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);

			if (report.getString("content") != null) {

				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);
				}

				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");

				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");

				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);

				varIndex = 1;
				JSONArray mmsbody = new JSONArray();
				String hasVars = "0";
				String sign = "";
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);

					if ("txt".equals(contentA.getString("type"))) {

						String txtContent = contentA.getString("body");
						// When several text parts carry a sign, the last one wins. The sign is
						// removed from the text and sent separately without its 【】 brackets.
						String tmpSign = ReplaceSignUtil.hasSign(txtContent);
						if (!StringUtil.isNullOrEmpty(tmpSign)) {
							// 处理签名
							txtContent = txtContent.replace(tmpSign, "");
							sign = tmpSign;
							sign = sign.replace("【", "");
							sign = sign.replace("】", "");
						}

						// 处理变量
						if (txtContent.contains("{$v") || txtContent.contains("${v")) {
							hasVars = "1";
							txtContent = txtContent.replace("{$v", "${v");
						}
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("contentType", "text/plain");
						ContentFile.put("contentData", txtContent);
						mmsbody.add(ContentFile);

					} else if ("video".equals(contentA.getString("type"))) {
						// File parts use the part's body as a file name under <folder>/<spid>/.
						// The MIME type is the category plus the file extension, for example
						// "a.png" gives "image/png". Part types other than txt, video, image and
						// media are skipped.
						String filename = contentA.getString("body");
						String ext = getFileExt(filename);// 扩展名|后缀名

						JSONObject ContentFile = new JSONObject();
						ContentFile.put("contentType", "video/" + ext);
						ContentFile.put("contentData", ImageBase64Util.encodeImage(resolveAttachment(file_video, spid, filename)));
						mmsbody.add(ContentFile);
					} else if ("image".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						String ext = getFileExt(filename);// 扩展名|后缀名

						JSONObject ContentFile = new JSONObject();
						ContentFile.put("contentType", "image/" + ext);
						ContentFile.put("contentData", ImageBase64Util.encodeImage(resolveAttachment(file_image, spid, filename)));
						mmsbody.add(ContentFile);
					} else if ("media".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						String ext = getFileExt(filename);// 扩展名|后缀名

						JSONObject ContentFile = new JSONObject();
						ContentFile.put("contentType", "audio/" + ext);
						ContentFile.put("contentData", ImageBase64Util.encodeImage(resolveAttachment(file_media, spid, filename)));
						mmsbody.add(ContentFile);
					}
				}
				// 发送模板
				String sendurl = this.param.getString("sendurl");
				String templateUrl = sendurl + "/api/mms/createMmsTpl";

				String accessKey = this.param.getString("accessKey");
				String secretKey = this.param.getString("secretKey");

				// 发送
				JSONObject param_json = new JSONObject();
				param_json.put("title", name);
				param_json.put("templateType", hasVars);
				param_json.put("signName", sign);
				param_json.put("contents", mmsbody);

				Map<String, String> header = new HashMap<>();

				String t = System.currentTimeMillis() + "";

				String token = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretKey).hmacHex(accessKey + t);

				header.put("Access-Key", accessKey);
				header.put("Access-Token", token);
				header.put("Timestamp", t);

				long st = System.currentTimeMillis();
				String resp = HttpClientUtil.post(templateUrl, param_json, "utf-8", header);
				long et = System.currentTimeMillis();

				logger.info(channelId + "," + spid + ",sendurl:" + templateUrl + ",param:" + param_json
						+ ",resp：" + resp + "t:" + (et - st) + "ms");

				JSONObject res = JSONObject.parseObject(resp);
				String code = res.getString("code");

				String desc = "material";
				String result = "1";
				String time = fast2.format(new Date());
				String MsgID = "";

				// On success, data holds the gateway's template id. On failure, the gateway's msg
				// text is recorded in the id slot instead, with result "1".
				if ("0".equals(code)) {
					MsgID = res.getString("data");
					result = "0";
				} else {
					MsgID = res.getString("msg");
				}
				writerNotify(result, desc, MsgID, time, local_template);

			} else {
				// 模板审核结果
				String result = "1";
				String templateId = report.getString("templateId");
				String preAuditStatus = report.getString("preAuditStatus");
				String preAuditMsg = report.getString("preAuditMsg");

				JSONObject auditResult = report.getJSONObject("auditResult");
				// A carrier that is absent from auditResult counts as "2".
				String mobileStatus = "2";
				String telecomStatus = "2";
				String unicomStatus = "2";

				if (auditResult != null) {

					JSONObject mobile = auditResult.getJSONObject("mobile");
					JSONObject telecom = auditResult.getJSONObject("telecom");
					JSONObject unicom = auditResult.getJSONObject("unicom");

					if (mobile != null) {
						mobileStatus = mobile.getString("status");
					}

					if (telecom != null) {
						telecomStatus = telecom.getString("status");
					}

					if (unicom != null) {
						unicomStatus = unicom.getString("status");
					}

				}

				String reason = "";
				// This branch stamps the time as yyyyMMddHHmmss, while the template branch uses
				// fast2's dashed format.
				String notifyTime = formatter.format(new Date());
				// The outcome is "2" (passed) when pre-audit is "1" and at least one carrier
				// reports "1". It is "0", with preAuditMsg as the reason, when pre-audit is "2" or
				// every carrier is "2". Anything else is "1". For example, pre-audit "1" with all
				// carriers missing gives "0".
				if ("1".equals(preAuditStatus) && ("1".equals(mobileStatus) || "1".equals(telecomStatus)
						|| "1".equals(unicomStatus))) {

					result = "2";
					reason = "通过";

				} else if ("2".equals(preAuditStatus) || ("2".equals(mobileStatus) && "2".equals(telecomStatus)
						&& "2".equals(unicomStatus))) {
					result = "0";
					reason = preAuditMsg;
				} else {
					result = "1";
				}
				writerNotify(result, reason, templateId, notifyTime);
			}
		} catch (Exception e) {
			logger.error(channelId + ",报错" + msg + "_" + e.getMessage(), e);

		}

	}

	/**
	 * The normalised target must stay inside baseDir. For example, filename "../../x.png" resolves
	 * above the folder and throws. The un-normalised path string is what gets returned.
	 */
	private String resolveAttachment(String baseDir, String spid, String filename) {
		String path = baseDir + spid + "/" + filename;
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		if (!target.startsWith(base)) {
			throw new IllegalArgumentException("attachment path outside base folder: " + path);
		}
		return path;
	}

	private String getFileExt(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return "";
		}
		int lastDotIndex = fileName.lastIndexOf('.');
		// A leading dot or a trailing dot yields no extension: ".cfg" and "a." both give "".
		if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
			return fileName.substring(lastDotIndex + 1);
		}
		return "";
	}

}
