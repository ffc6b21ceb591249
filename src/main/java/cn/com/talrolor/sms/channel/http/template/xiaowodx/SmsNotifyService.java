/*
 * Handles gateway callbacks for multimedia templates in two ways. When the callback body carries
 * content, it rebuilds the template as pages of text and media, uploads it with the media files as
 * a signed multipart request, and records the returned id or error through writerNotify. Without
 * content, it is a review-status callback that is mapped to a result code and a description. The
 * varIndex field is state shared between parseMsg and replaceAllVar, so placeholder numbering runs
 * across all text items of one message; it is reset to 1 around each upload.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowodx;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	public static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Second-resolution timestamp used both for the upload signature and for review callback
	 * times.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Media files are looked up under attached_path, in a video, image or media folder and then in
	 * the sender's spid folder.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	/**
	 * Next placeholder number for replaceAllVar; parseMsg resets it to 1 before and after building
	 * each template.
	 */
	Integer varIndex = 1;


	@Override
	public void parseMsg(String msg) {
		String result;
		String desc;
		String msgID;
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = body.getJSONObject("body");

			// A content field marks a material upload; its absence marks a review-status callback.
			if (report.getString("content") != null) {
				String sendurl = param.getString("sendurl") + "/mms/api/upload.jhtml";
				HttpPost post = new HttpPost(sendurl);
				MultipartEntityBuilder b = MultipartEntityBuilder.create();
				ContentType ct = ContentType.create("text/plain", "utf-8");
				String spId = param.getString("spIdp");
				String ext = param.getString("ext");
				String key = param.getString("key");
				String content = report.getString("content");
				String spid = report.getString("spid");
				String channelid = report.getString("channelId");
				// Same daily per-channel token cache as the send path, filled on a miss.
				String token = TokenUtil.token.get(fdt.format(new Date()) + channelid);
				if (token == null || "".equals(token)) {
					TokenUtil.getTokens(spId, key, channelid);
					token = TokenUtil.token.get(fdt.format(new Date()) + channelid);
				}
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String title = contents.getString("subject");
				JSONArray jsonContent = contents.getJSONArray("mmsbody");
				JSONObject contentA = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				// mmsbody is a list of pages; the first page exists from the start so that a
				// leading media item has a page to go into.
				JSONArray pArray = new JSONArray();
				mmsbody.add(pArray);
				varIndex = 1;

				for (Integer i = 0; i < jsonContent.size(); i++) {
					contentA = jsonContent.getJSONObject(i);

					JSONObject ContentFile = new JSONObject();
					if ("txt".equals(contentA.getString("type"))) {
						// Each text item after the first item opens a new page, so a page is a
						// text followed by the media after it, e.g. txt, image, txt, video gives
						// [[text,png],[text,mp4]].
						if(i!=0){
							pArray = new JSONArray();
							mmsbody.add(pArray);
						}

						ContentFile.put("type", "text");
						String txtContent = contentA.getString("body");
						// 将{$...}占位符替换为${varN}
						if (contentA.getString("body").contains("{$")) {
							txtContent = replaceAllVar(txtContent);
						}
						ContentFile.put("content", txtContent);

						pArray.add(ContentFile);
					} else if ("video".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						// resolveFile rejects names that would leave the video folder, e.g.
						// through "../"; the exception ends parseMsg in the outer catch.
						File send_file = resolveFile(file_video, spid, contentA.getString("body"));
						if (filename.endsWith(".mp4")) {
							ContentFile.put("type", "mp4");
						} else if (filename.endsWith(".3gp")) {
							ContentFile.put("type", "3gp");
						}
						ContentFile.put("content", filename);
						pArray.add(ContentFile);
						b.addBinaryBody("files", send_file);
					} else if ("image".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						// Both .jpeg and .jpg map to jpg; an extension not listed leaves the item
						// without a type.
						if (filename.endsWith(".png")) {
							ContentFile.put("type", "png");
						} else if (filename.endsWith(".jpeg")) {
							ContentFile.put("type", "jpg");
						} else if (filename.endsWith(".gif")) {
							ContentFile.put("type", "gif");
						} else if (filename.endsWith(".jpg")) {
							ContentFile.put("type", "jpg");
						}
						File send_file = resolveFile(file_image, spid, contentA.getString("body"));
						ContentFile.put("content", filename);
						pArray.add(ContentFile);
						b.addBinaryBody("files", send_file);
					} else if ("media".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						// Every audio item is labelled mp3 whatever its extension.
						ContentFile.put("type", "mp3");
						File send_file = resolveFile(file_media, spid, contentA.getString("body"));
						ContentFile.put("content", filename);
						pArray.add(ContentFile);
						b.addBinaryBody("files", send_file);
					}
				}
				varIndex = 1;
				// The serialized pages are used both as the content field and inside the
				// signature, so both must use this same string.
				String list = JSONObject.toJSONString(mmsbody);
				String timestamp = formatter.format(new Date());
				// The signature covers the fields in alphabetical order with the key appended
				// last, hashed with MD5 and uppercased; ext is signed only when it is also sent.
				String sign = MD5Util.getMD5("content=" + list + "&spId=" + spId + "&timestamp=" + timestamp
						+ "&title=" + title + "&token=" + token + "&key=" + key).toUpperCase();

				b.addTextBody("spId", spId, ct);
				b.addTextBody("token", token, ct);
				b.addTextBody("title", title, ct);
				b.addTextBody("content", list, ct);
				b.addTextBody("timestamp", timestamp, ct);
				if (ext != null && !"".equals(ext)) {
					b.addTextBody("ext", ext, ct);
					sign = MD5Util.getMD5("content=" + list + "&ext=" + ext + "&spId=" + spId + "&timestamp="
							+ timestamp + "&title=" + title + "&token=" + token + "&key=" + key).toUpperCase();
				}

				b.addTextBody("sign", sign, ct);

				post.setEntity(b.build());
				HttpClient client = HttpClientBuilder.create().build();
				HttpResponse response = client.execute(post);
				StringBuffer resp = new StringBuffer();
				// The whole reply is read line by line before the connection is released, then
				// parsed as JSON.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				while ((line = reader.readLine()) != null) {
					resp.append(line + "\n");
				}
				reader.close();
				post.releaseConnection();
				logger.info("响应：" + resp + "参数：" + mmsbody.toJSONString() + ",sendurl:" + sendurl);
				JSONObject res = JSONObject.parseObject(resp.toString());
				String resCode = res.getString("code");
				msgID = "";
				desc = "material";
				result = "1";
				String time = null;
				// Success stores the gateway's msgId; on failure the error text msg goes into the
				// same slot, with result "1".
				if ("0".equals(resCode)) {
					msgID = res.getString("msgId");
					result = "0";
				} else {
					msgID = res.getString("msg");
				}
				Date d = new Date();
				time = fast2.format(d);
				writerNotify(result, desc, msgID, time, local_template);
			} else {
				// 模板状态回调
				result = "1";
				desc = "";
				msgID = report.getString("msgId");
				String status = report.getString("dxStatus");
				String notifyTime = formatter.format(new Date());
				// dxStatus "1" is approval (result "2"); otherwise contentStatus "2" is rejection
				// (result "0"); anything else is still under review (result "1").
				if ("1".equals(status)) {
					result = "2";
					desc = "审核通过";
				} else if ("2".equals(report.getString("contentStatus"))) {
					result = "0";
					desc = "审核失败";
				} else {
					result = "1";
					desc = "审核中";
				}
				writerNotify(result, desc, msgID, notifyTime);
			}
		} catch (Exception e) {
			// Failures, including a rejected file path, are logged with the raw message, and no
			// notify record is written.
			logger.info("报错" + msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Builds base + spid + "/" + name, resolves both that path and base to canonical paths, and
	 * throws unless the target stays inside base; spid and name come from the callback.
	 */
	private static File resolveFile(String base, String spid, String name) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(base + spid + "/" + name).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("file path outside base folder: " + name);
		}
		return target;
	}

	/**
	 * Rewrites each {$...} placeholder as ${varN}, numbering from the shared varIndex and
	 * advancing it once per placeholder. A {$ sets falg and skips the $, the marker is emitted on
	 * the $, the rest up to } is dropped, and } clears both flags. With varIndex 1, "Hi {$name},
	 * code {$c}" becomes "Hi ${var1}, code ${var2}" and leaves varIndex at 3. A } outside a
	 * placeholder is kept, and null or empty input returns an empty string.
	 */
	public String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if (null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '{' && i + 1 < chars.length && chars[i + 1] == '$') {
					falg = true;
					i += 1;
				}
				if (falg) {
					if (isAdd) {
						temp += "${var" + varIndex + "}";
						isAdd = false;
						varIndex ++;
					}
				} else {
					temp += chars[i];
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
