/*
 * Handles two kinds of channel messages about MMS templates: a message whose inner body carries
 * content submits a new template for audit, and one without content is an audit result to record.
 * For a submission, parseMsg walks the mmsbody parts. Text parts become frame entries, with the
 * signature stripped and {$...} variables rewritten by replaceAllVar, and media parts become file
 * parts resolved by resolveAttachment. It then finds a signature id, signs the request, posts it
 * as multipart form data and records the reply through writerNotify. The varIndex field numbers
 * variables across all text parts of one submission and is reset at its start and end.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Attachments live under attached_path, split into video, image and media folders, with one
	 * subfolder per spid.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	/**
	 * Created from the channelid of the first submission this instance handles, and reused for
	 * every later one.
	 */
	private MMSTemplateReadThread templateReadThread = null;
	/**
	 * Next placeholder number for replaceAllVar; it carries over between the text parts of one
	 * template.
	 */
	Integer varIndex = 1;

	public void parseMsg(String msg) {
		String info = null;
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			// The presence of content separates a template submission from an audit result.
			if (report.getString("content") != null) {
				String channelId = report.getString("channelid");
				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);
				}
				HttpClient httpclient = new HttpClient();

				String sendurl = param.getString("sendurl");
				sendurl = sendurl + "/api/mms/auditSubmit";
				PostMethod post = new PostMethod(sendurl);
				post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");

				String appKey = param.getString("appKey");
				String secret = param.getString("secret");
				String sync = param.getString("sync");

				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");

				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);

				JSONObject param_json = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				List<Part> list = new ArrayList<Part>();
				String sign = null;
				// Reset so each template's placeholders start from #p_1#.
				varIndex = 1;
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					int v = i + 1;
					if ("txt".equals(contentA.getString("type"))) {
						String txtContent = contentA.getString("body");
						if (txtContent.contains("【")) {
							// The sign is the text from the first 【 through the first 】, so
							// "【Shop】Hi" yields sign "【Shop】" and text "Hi"; every occurrence of
							// the sign is removed from the text.
							sign = txtContent.substring(txtContent.indexOf("【"), txtContent.indexOf("】") + 1);
							txtContent = txtContent.replace(sign, "");
							logger.info("+++++sign:" + sign);
						}
						if (contentA.getString("body").contains("{$v")) {// 变量替换
							txtContent = replaceAllVar(txtContent);
						}
						JSONObject ContentFile = new JSONObject();
						// Frame example: three parts get "1-1", "2-1" and "3-1", while two parts
						// get "1-1" and "1-2".
						if (jsonContent.size() > 2) {// 超过两部分时每部分单独一帧
							ContentFile.put("frame", v + "-1");
						} else {// 否则所有部分同在第一帧
							ContentFile.put("frame", "1-" + v);
						}
						ContentFile.put("text", txtContent);
						mmsbody.add(ContentFile);

					} else if ("video".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");

						if (jsonContent.size() > 2) {// 超过两部分时每部分单独一帧
							ContentFile.put("frame", v + "-1");
						} else {// 否则所有部分同在第一帧
							ContentFile.put("frame", "1-" + v);
						}
						ContentFile.put("fileName", filename);

						File send_file = resolveAttachment(file_video, spid, filename);
						// Each file part is named after its file and added in content order, ahead
						// of the Data part appended later.
						list.add(new FilePart(send_file.getName(), send_file));

						// Video entries also carry the File object under body, which image and
						// media entries do not.
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					} else if ("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");

						if (jsonContent.size() > 2) {// 超过两部分时每部分单独一帧
							ContentFile.put("frame", v + "-1");
						} else {// 否则所有部分同在第一帧
							ContentFile.put("frame", "1-" + v);
						}
						ContentFile.put("fileName", filename);

						File send_file = resolveAttachment(file_image, spid, filename);
						list.add(new FilePart(send_file.getName(), send_file));
						mmsbody.add(ContentFile);
					} else if ("media".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");

						if (jsonContent.size() > 2) {// 超过两部分时每部分单独一帧
							ContentFile.put("frame", v + "-1");
						} else {// 否则所有部分同在第一帧
							ContentFile.put("frame", "1-" + v);
						}

						ContentFile.put("fileName", filename);
						File send_file = resolveAttachment(file_media, spid, filename);
						list.add(new FilePart(send_file.getName(), send_file));
						mmsbody.add(ContentFile);
					}
				}
				varIndex = 1;

				Long ts = System.currentTimeMillis();
				// The signature id comes from the content's signId, then from the template
				// reader's map keyed by the stripped sign, then from the Redis hash mms_pass_sign
				// under sign + "_" + channelId.
				String signId = contents.getString("signId");
				if (StringUtils.isBlank(signId)) {
					signId = StringUtils.trim(templateReadThread.template.get(sign));
					if (StringUtils.isBlank(signId)) {
						signId = JedisUtil.hget("mms_pass_sign", sign + "_" + channelId);
					}
				}
				if (StringUtils.isBlank(signId)) {//空远程签名报错
					logger.error("mmsZGLT SmsNotifyService:" + sign + "：远程签名id为空");
					// A missing id ends processing here: nothing is posted and writerNotify is not
					// called.
					return;
				}
				String authenticator = MD5Util.getMD5(appKey + ts + secret);//MD5
				param_json.put("appKey", appKey);
				param_json.put("authenticator", authenticator);
				param_json.put("ts", ts + "");

				param_json.put("title", name);
				param_json.put("signId", signId);
				param_json.put("sync", sync);
				param_json.put("content", mmsbody);
				// The JSON metadata is sent as a string part named Data, after all the file parts.
				list.add(new StringPart("Data", param_json.toJSONString(), "UTF-8"));
				Part[] part = new Part[list.size()];
				for (int i = 0; i < list.size(); i++) {
					part[i] = list.get(i);
				}
				MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
				post.setRequestEntity(mrp);
				httpclient.executeMethod(post);
				info = new String(post.getResponseBody(), "UTF-8");

				logger.info("Data" + param_json + ",响应：" + info + ",sendurl:" + sendurl);
				JSONObject res = JSONObject.parseObject(info);
				String ResMsg = res.getString("msg");
				String desc = "material";

				String MsgID;
				String result = "1";
				String time = null;
				// On code "0000" the reply's mmsId is recorded with result "0"; otherwise the
				// result is "1" and the reply's msg takes the id's place.
				if ("0000".equals(res.getString("code"))) {
					MsgID = res.getString("mmsId");
					result = "0";
				} else {
					MsgID = ResMsg;
				}
				Date d = new Date();
				time = fast2.format(d);
				// The recorded time is when the reply was handled, in yyyy-MM-dd HH:mm:ss.
				writerNotify(result, desc, MsgID, time, local_template);
			} else {
				String result = "1";

				String templetId = report.getString("mmsId");
				String status = report.getString("state");
				String reason = report.getString("reason");
				String notifyTime = formatter.format(new Date());
				// Audit state mapping: "80" gives result "2", "99" or "60" give "0", and any other
				// state gives "1".
				if ("80".equals(status)) {
					result = "2";
				} else if ("99".equals(status) || "60".equals(status)) {
					result = "0";
				} else {
					result = "1";
				}
				writerNotify(result, reason, templetId, notifyTime);
			}
		} catch (Exception e) {
			// Any failure, including a rejected attachment path or an unreadable reply, ends up
			// here and is only logged.
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Builds base + spid + "/" + filename and throws IOException unless the canonical spid folder
	 * lies inside the canonical base and the canonical target lies inside that spid folder, so a
	 * spid or filename whose ".." segments or links resolve outside is rejected; the File returned
	 * is the uncanonicalised path.
	 */
	private static File resolveAttachment(String base, String spid, String filename) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File spidDir = new File(base + spid).getCanonicalFile();
		File target = new File(base + spid + "/" + filename);
		File canonical = target.getCanonicalFile();
		if (!spidDir.toPath().startsWith(baseDir.toPath()) || !canonical.toPath().startsWith(spidDir.toPath())) {
			throw new IOException("file path outside attachment directory: " + spid + "/" + filename);
		}
		return target;
	}

	/**
	 * Replaces each {$...} span with #p_N#, taking N from varIndex and advancing it: with varIndex
	 * 1, "Hi {$v1}, code {$v2}" becomes "Hi #p_1#, code #p_2#". Null or empty input returns "".
	 */
	public String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if (null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// On "{$" the loop steps past the "$" and enters a span; the placeholder is
				// emitted at once, and every later char up to and including the closing "}" is
				// dropped.
				if (chars[i] == '{' && chars[i + 1] == '$') {// 找到第一个{
					falg = true;
					i++;
				}
				if (falg) {
					if (isAdd) {
						temp += "#p_" + varIndex + "#";
						isAdd = false;
						varIndex++;
					}
				} else {
					temp += chars[i];
				}
				// A "}" ends the span so the next span emits a new placeholder; a "}" outside any
				// span is kept as text.
				if (chars[i] == '}') {// 找到第一个}
					falg = false;
					isAdd = true;
				}
			}
		}
		return temp;
	}
}
