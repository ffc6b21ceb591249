/*
 * Handles asynchronous callbacks for multimedia template registration. parseMsg unwraps a JSON
 * envelope whose "body" string holds the report. A report carrying "content" becomes a template
 * submission to the provider's addTemplate endpoint, and the returned template id or error goes to
 * writerNotify with the local template key. A report without "content" is a review-status callback
 * and is mapped to a result code for writerNotify. The sign lookup table is loaded lazily into
 * templateReadThread and kept for later messages; any exception is logged and nothing is written.
 */
package cn.com.talrolor.sms.channel.http.template.chuangrui;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创瑞 彩信通知
 */
public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	/**
	 * Created once, on the first message with content, using this parser's channelId.
	 */
	private MMSTemplateReadThread templateReadThread = null;
	Integer varIndex = 1;

	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);

			if (report.getString("content") != null) {
				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);// 加载平台签名-签名ID
				}
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				// content is itself JSON: subject names the template, and mmsbody is an array of
				// parts, each with a type and a body.
				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				varIndex = 1;
				String signId = "";
				String fileUrl = param.getString("fileUrl");
				String url = null;
				String filename = null;
				JSONObject ContentFile = null;
				JSONArray mmsbody = new JSONArray();
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					// Parts are converted in order; types other than txt, video, image and media
					// are dropped.
					if ("txt".equals(contentA.getString("type"))) {
						String txtContent = contentA.getString("body");
						String sign = ReplaceSignUtil.hasSign(txtContent);
						// A sign found in the text is cut out and looked up in the loaded table;
						// when several text parts carry one, the last lookup sets signId.
						if (!StringUtil.isNullOrEmpty(sign)) {
							txtContent = txtContent.replace(sign, "");
							signId = templateReadThread.template.get(sign);
							if (!StringUtil.isNullOrEmpty(signId)) {
								signId = signId.trim();
							}
						}
						// Placeholders become hash-delimited: "Hi ${v1}" turns into "Hi #1}" and
						// then "Hi #1#". Once a placeholder is present, every closing brace in the
						// part is replaced.
						if (txtContent.contains("{$v") || txtContent.contains("${v")) {
							txtContent = txtContent.replace("{$v", "#");
							txtContent = txtContent.replace("${v", "#");
							txtContent = txtContent.replace("}", "#");
						}
						ContentFile = new JSONObject();
						ContentFile.put("type", "text");
						ContentFile.put("content", txtContent);
						mmsbody.add(ContentFile);
					} else if ("video".equals(contentA.getString("type"))) {
						filename = contentA.getString("body");
						url = fileUrl + "/attached/video/" + spid + "/" + filename;
						ContentFile = new JSONObject();
						ContentFile.put("type", "video");
						ContentFile.put("content", url);
						mmsbody.add(ContentFile);
					} else if ("image".equals(contentA.getString("type"))) {
						filename = contentA.getString("body");
						url = fileUrl + "/attached/image/" + spid + "/" + filename;
						ContentFile = new JSONObject();
						ContentFile.put("type", "image");
						ContentFile.put("content", url);
						mmsbody.add(ContentFile);
					} else if ("media".equals(contentA.getString("type"))) {
						filename = contentA.getString("body");
						url = fileUrl + "/attached/media/" + spid + "/" + filename;
						ContentFile = new JSONObject();
						// Media parts are sent with type audio.
						ContentFile.put("type", "audio");
						ContentFile.put("content", url);
						mmsbody.add(ContentFile);
					}
				}
				String sendurl = param.getString("sendurl");
				String templateUrl = sendurl + "/video/api/addTemplate";
				String accesskey = param.getString("accesskey");
				String secret = param.getString("secret");
				String Operator = param.getString("Operator");
				Map<String, String> param_map = new HashMap<>();
				param_map.put("accesskey", accesskey);
				param_map.put("secret", secret);
				param_map.put("templateName", name);
				param_map.put("template", mmsbody.toJSONString());
				param_map.put("title", name);
				param_map.put("operator", Operator);
				// signId is sent only when a sign was found and mapped to a non-empty id.
				if (!StringUtil.isNullOrEmpty(signId)) {
					param_map.put("signId", signId);
				}
				long st = System.currentTimeMillis();
				String resp = HttpClientUtil.post(templateUrl, param_map, "utf-8");
				long et = System.currentTimeMillis();
				// logged copy without the secret
				Map<String, String> log_map = new HashMap<>(param_map);
				log_map.remove("secret");
				logger.info("param:" + log_map + ",resp：" + resp + ",sendurl:" + templateUrl + "t:" + (et - st) + "ms");
				// Code "0" yields result "0" with the new templateId from data. Otherwise result
				// stays "1" and the provider's msg is reported in place of the id. A failed post
				// throws and skips the notification.
				JSONObject res = JSONObject.parseObject(resp);
				String code = res.getString("code");
				String desc = "material";
				String result = "1";
				String time = fast2.format(new Date());
				String MsgID;
				if ("0".equals(code)) {
					JSONObject data = res.getJSONObject("data");
					MsgID = data.getString("templateId");
					result = "0";
				} else {
					MsgID = res.getString("msg");
				}
                writerNotify(result, desc, MsgID, time, local_template);
			} else {
				String result = "1";
				String templateId = report.getString("templateId");
				String status = report.getString("status");
				String comment = report.getString("comment");
				report.getString("operator");
				report.getString("mobileStatus");
				report.getString("unicomStatus");
				report.getString("telecomStatus");
				String reason = "";
				String notifyTime = formatter.format(new Date());
				// Status "2" maps to result "2" with a fixed approval reason, and status "3" to
				// result "0" with the provider's comment. Any other status maps to "1" with an
				// empty reason. The timestamp is the time of receipt in yyyyMMddHHmmss.
				if ("2".equals(status)) {
					result = "2";
					reason = "通过";
				} else if ("3".equals(status)) {
					result = "0";
					reason = comment;
				} else {
					result = "1";

				}
				writerNotify(result, reason, templateId, notifyTime);
			}
		} catch (Exception e) {
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}
	}
}
