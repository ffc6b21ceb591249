/*
 * Forwards queued requests to a remote rich-message endpoint, either as uploads of media material
 * or as template submissions, and reports the outcome. For a "resource" request, each content item
 * is downloaded to a temp folder and posted as multipart with a one-time MD5 password. Each
 * upload's file id and URL are pushed onto the Redis list aim_resource_report, and the first
 * failure is reported through writerNotifyAim and ends the message. Any other request is treated
 * as a template. Its image and video src values are swapped for file URLs looked up in Redis, or
 * in the in-memory map of AimTemplateResourceFileUrlThread. Sign and parameter names are
 * normalized, the template is posted as JSON, and the reply is reported through writerNotifyAim.
 */
package cn.com.talrolor.sms.channel.http.template.baiwuAim;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.AimTemplateResourceFileUrlThread;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * Timestamp format for the report time written by the template branch.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Short timestamp used in downloaded file names, so a name repeats only within the same
	 * second.
	 */
	private static FastDateFormat fdt2 = FastDateFormat.getInstance("MMddHHmmss");
	/**
	 * Report-time format used when the resource branch writes a failure.
	 */
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	/**
	 * Downloads land in the aim_tmp subfolder under attached_path; downloadFile creates it when
	 * missing.
	 */
	private static String tmp_file = file + "aim_tmp" + File.separator;

	/**
	 * Redis list that receives one JSON record per uploaded file; SmsRPTService pushes updated
	 * records to the same list.
	 */
	private static String aim_resource_report = "aim_resource_report";

	/**
	 * Created on the first message and shared by all later ones; its template map is the fallback
	 * source of file URLs when Redis has none.
	 */
	private static AimTemplateResourceFileUrlThread aimTemplateResourceFileUrlThread;

	/**
	 * The message is JSON whose "body" field is itself a JSON string carrying opType, spid,
	 * channelid, local_template, name and content. Any exception, such as a missing opType or
	 * malformed content, is only logged, so no report is written for that message.
	 */
	@Override
	public void parseMsg(String msg) {

		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			if (aimTemplateResourceFileUrlThread == null) {
				aimTemplateResourceFileUrlThread = new AimTemplateResourceFileUrlThread();
			}
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			String reportType = report.getString("opType");

			String spid = report.getString("spid");

			String channelid = report.getString("channelid");

			String local_template = report.getString("local_template");
			String title = report.getString("name");

			String content = report.getString("content");

			if (reportType.equals("resource")) {

				// param comes from LogParser and must supply resourceurl, acc and pwd for this
				// branch.
				String sendUrl = param.getString("resourceurl");

				String app_id = param.getString("acc");
				String appSecret = param.getString("pwd");

				// Here content must be a JSON array of items, each with type, name (the source
				// URL), md5 and an optional imageRate.
				JSONArray contents = JSONArray.parseArray(content);
				logger.info("contents:" + contents);
				// Items are handled in order; a failure returns at once, so later items are never
				// uploaded while records for earlier successes are already pushed.
				for (int i = 0; i < contents.size(); i++) {
					long b = System.currentTimeMillis();

					JSONObject item = contents.getJSONObject(i);

					String type = item.getString("type");
					String source = item.getString("name");
					String imageRate = item.getString("imageRate");
					String md5 = item.getString("md5");
					if (StringUtil.isNullOrEmpty(imageRate)) {
						imageRate = "oneToOne";
					}

					JSONObject json_param = new JSONObject();

					json_param.put("resourceType", type);
					json_param.put("fileUrl", source);
					if (type.equalsIgnoreCase("image")) {
						json_param.put("imageRate", imageRate);
					}

					// A fresh 32-hex-digit transaction id per file makes the MD5 of account,
					// secret and id a one-time password.
					String uuid = UUID.randomUUID().toString().replace("-", "");

					String token = MD5Util.getMD5(app_id + appSecret + uuid);

					Map<String, File> fileMap = new HashMap<>();
					// downloadFile returns an empty path on any error, and the upload still goes
					// ahead with that File.
					String filePath = downloadFile(source);
					fileMap.put("file", new File(filePath));

					Map<String, String> param_map = new HashMap<>();
					param_map.put("transactionId", uuid);
					param_map.put("account", app_id);
					param_map.put("password", token);
					param_map.put("msgType", "50");
					Map<String, String> header = new HashMap<>();
					header.put("Content-Type", "multipart/form-data");

					List<File> fileList = new ArrayList<>();
					fileList.add(new File(filePath));
					// Posts the downloaded file as the "file" part, with param_map sent as form
					// fields.
					String resp = HttpClientUtil.postFile(sendUrl, fileMap, param_map, new HashMap<>(), "utf-8");
					long e = System.currentTimeMillis();

					logger.info(spid + "," + channelId + ",sendurl:" + sendUrl + ",param:" + param_map + ",resp:" + resp
							+ ",t:" + (e - b) + "ms");

					// An empty reply is reported as status "2" with a fixed reason, and the
					// remaining items are skipped.
					if (StringUtil.isNullOrEmpty(resp)) {
						writerNotifyAim("2", "material", "素材报备返回为空", fast2.format(new Date()), local_template);
						return;
					} else {

						JSONObject resp_json = JSONObject.parseObject(resp);

						String code = resp_json.getString("code");
						String message = resp_json.getString("msg");
						// Only code "00000" counts as success; otherwise the provider's msg
						// becomes the failure reason.
						if (!"00000".equals(code)) {
							writerNotifyAim("2", "material", message, fast2.format(new Date()), local_template);
							return;
						} else {
							JSONObject jsonObject = resp_json.getJSONObject("data");
							JSONArray jsonArray = jsonObject.getJSONArray("aimPlusFileEntityList");

							// Only the first entry of aimPlusFileEntityList is used; its fileId
							// fills both multimediaId and fodderId.
							JSONObject respUploadInfo = jsonArray.getJSONObject(0);
							String fileId = respUploadInfo.getString("fileId");
							String fileUrl = respUploadInfo.getString("fileUrl");

							JSONObject uploadInfo = new JSONObject();
							uploadInfo.put("status", 1);
							uploadInfo.put("multimediaId", fileId);
							uploadInfo.put("fodderId", fileId);
							uploadInfo.put("template", local_template);
							uploadInfo.put("md5", md5);
							// channelid here is the one from the request body, while logging and
							// the template branch's Redis keys use the inherited channelId.
							uploadInfo.put("channelId", channelid);
							uploadInfo.put("fileUrl", fileUrl);
							uploadInfo.put("reason", message);
							JedisUtil.lpush(aim_resource_report, new String[] { uploadInfo.toJSONString() });
							logger.info(channelId + ",topic:" + aim_resource_report + ",data:"
									+ uploadInfo.toJSONString());
						}

					}
				}
			} else {

				// For templates, content is a JSON object holding tplName, cardId, params and
				// pages.
				JSONObject contents = JSONObject.parseObject(content);

				String relText = report.getString("relText");
				// A sign found in relText has its full-width brackets removed, e.g. "【Abc】"
				// becomes "Abc", and replaces any smsSigns already present.
				String sign = ReplaceSignUtil.hasSign(relText);
				if (!StringUtil.isNullOrEmpty(sign)) {
					sign = sign.replace("【", "");
					sign = sign.replace("】", "");

					JSONArray jsonArray = new JSONArray();
					jsonArray.add(sign);
					contents.put("smsSigns", jsonArray);
				}

				logger.info("contents:" + contents);

				String sendUrl = param.getString("templateurl");

				String acc = param.getString("acc");
				String pwd = param.getString("pwd");
				// 模板标题
				String tplName = contents.getString("tplName");
				String cardId = contents.getString("cardId");
				String fileUrls = "";

				JSONArray params = contents.getJSONArray("params");

				JSONArray pages = contents.getJSONArray("pages");

				long b = System.currentTimeMillis();

				// Walks every content item of every page; pages and each page's contents must be
				// present, or the exception ends the message unreported.
				for (int i = 0; i < pages.size(); i++) {
					JSONObject page = pages.getJSONObject(i);
					JSONArray page_contents = page.getJSONArray("contents");
					for (int j = 0; j < page_contents.size(); j++) {
						JSONObject page_content_item = page_contents.getJSONObject(j);

						String actionType = page_content_item.getString("actionType");

						// An OPEN_APP packageName given as a plain string is wrapped into a
						// one-element array, e.g. "a.b" becomes ["a.b"]; a value already starting
						// with "[" is left alone.
						if (!StringUtil.isNullOrEmpty(actionType) && actionType.equals("OPEN_APP")) {
							JSONObject action = page_content_item.getJSONObject("action");
							String packageName = action.getString("packageName");
							if (!packageName.startsWith("[")) {
								JSONArray tmp = new JSONArray();
								tmp.add(packageName);
								action.put("packageName", tmp);
							}
						}

						String type = page_content_item.getString("type");
						// Only image and video items are rewritten. The key combines template,
						// inherited channel id and the MD5 of the original src, e.g. template T1
						// on channel 5 gives "url_T1_5_<md5>".
						if (type.equals("image") || type.equals("video")) {
							int srcType = page_content_item.getInteger("srcType");
							String src = page_content_item.getString("src");
							String md5 = MD5Util.getMD5(src);

							String key = "url_" + local_template + "_" + channelId + "_" + md5;

							String fileUrl = JedisUtil.get(key);
							logger.info("topic:" + key + ",data:" + fileUrl);

							// fall back to the in-memory cache when the redis value is missing
							if (StringUtil.isNullOrEmpty(fileUrl) || "null".equals(fileUrl)) {
								fileUrl = (String) aimTemplateResourceFileUrlThread.template
										.get(local_template + "_" + channelId + "_" + md5);
							}
							fileUrls += fileUrl + ",";

							logger.info("执行替换：fileUrl" + fileUrl + ",key:url_" + local_template + "_" + channelId + "_"
									+ md5);
							// After the swap, src holds the resolved URL, srcType is forced to 1
							// and imageRate is dropped.
							page_content_item.put("srcType", 1);
							page_content_item.put("src", fileUrl);
							page_content_item.remove("imageRate");
						}

					}

				}

				// The first sign is also copied into smsTemplate.
				JSONArray smsSigns = contents.getJSONArray("smsSigns");
				if (smsSigns != null && smsSigns.size() > 0) {
					contents.put("smsTemplate", smsSigns.get(0));
				}

				// The request's name overrides any tplName inside the template content.
				contents.put("tplName", title);

				JSONObject json_param = new JSONObject();

				String uuid = UUID.randomUUID().toString().replace("-", "");

				// Unlike the upload branch, the password hash is lower-cased here.
				String token = MD5Util.getMD5(acc + pwd + uuid).toLowerCase();
				json_param.put("transactionId", uuid);
				json_param.put("account", acc);
				json_param.put("password", token);
				json_param.put("msgType", "50");
				json_param.put("modelName", title);

				if (params != null && params.size() > 0) {
					for (int i = 0; i < params.size(); i++) {
						JSONObject param_item = params.getJSONObject(i);
						String param_name = param_item.getString("name");

						// Wraps a name only when it neither starts with "${" nor ends with "}",
						// e.g. "code" becomes "${code}" while "${code" stays as is; any params at
						// all mark the template dynamic.
						if (!param_name.startsWith("${") && !param_name.endsWith("}")) {
							param_name = "${" + param_name + "}";
							param_item.put("name", param_name);
						}
					}
					json_param.put("isDynamic", "1");
				} else {
					json_param.put("isDynamic", "0");
				}

				json_param.put("contentType", getContentType(cardId));

				// Drops the trailing separator, e.g. "u1,u2," becomes "u1,u2".
				if (fileUrls.endsWith(",")) {
					fileUrls = fileUrls.substring(0, fileUrls.length() - 1);
				}

				json_param.put("contentFileUrls", fileUrls);
				// Serialized only after all the rewrites above, so swapped URLs, signs and wrapped
				// names are what gets sent.
				json_param.put("content", contents.toJSONString());

				String resp = HttpClientUtil.post(sendUrl, json_param.toJSONString(), "utf-8");
				long e = System.currentTimeMillis();

				logger.info(spid + "," + channelId + ", sendurl:" + sendUrl + ",param:" + json_param.toJSONString()
						+ ",resp:" + resp + ",t:" + (e - b) + "ms");

				String desc = "material";
				String msgId = "";
				String result = "0";
				String new_reportTime = fdt.format(new Date());

				// An empty reply becomes an empty object whose null code takes the failure path
				// with a fixed reason; on success the reply's data is reported as the message id
				// with result "0".
				JSONObject jsonObject = StringUtil.isNullOrEmpty(resp) ? new JSONObject() : JSONObject.parseObject(resp);
				String code = jsonObject.getString("code");
				if ("00000".equals(code)) {
					msgId = jsonObject.getString("data");
					result = "0";
				} else {
					result = "2";
					msgId = StringUtil.isNullOrEmpty(resp) ? "模板报备返回为空" : jsonObject.getString("msg");
				}
				writerNotifyAim(result, desc, msgId, new_reportTime, local_template);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}

	}

	/**
	 * 下载文件
	 */
	private String downloadFile(String fileSrc) {
		// Accepts only http and https URLs. The file is saved as MD5(url)_MMddHHmmss plus the
		// path's extension, overwriting any file of the same name, and its absolute path is
		// returned; any error yields "".
		try {
			URL url = new URL(fileSrc);
			String protocol = url.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				throw new IOException("unsupported protocol: " + protocol);
			}
			Path path = Paths.get(tmp_file);
			if (!Files.exists(path)) {
				Files.createDirectories(path);
			}
			String urlMd5 = MD5Util.getMD5(fileSrc);
			String timestamp = fdt2.format(new Date());
			String extension = "";
			String urlPath = url.getPath();
			int lastDotIndex = urlPath.lastIndexOf('.');
			// An extension is taken only when the last dot follows the last slash, e.g.
			// "/img/a.png" gives ".png", but in "/v1.2/file" the dot (3) precedes the slash (5),
			// so none.
			if (lastDotIndex > urlPath.lastIndexOf('/')) {
				extension = urlPath.substring(lastDotIndex);
			}

			String fileName = urlMd5 + "_" + timestamp + extension;
			// 拼接完整的文件路径
			Path localPath = path.resolve(fileName);
			// 使用Java I/O库下载文件
			try (InputStream in = url.openStream()) {
				Files.copy(in, localPath, StandardCopyOption.REPLACE_EXISTING);
			}

			logger.info("fileSrc:" + fileSrc + ",local file：" + localPath.toAbsolutePath().toString());
			return localPath.toAbsolutePath().toString();
		} catch (Exception e) {
			logger.error("baiwuAim downloadFile error！" + e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Maps a cardId to the provider content-type code by exact, case-sensitive match. Some types
	 * share a code, and notificationplus as well as any unknown type give "". A null cardId
	 * throws, and parseMsg catches it.
	 */
	private String getContentType(String type) {

		if (type.equals("com.hbm.video")) {// 视频
			return "65";
		}
		if (type.equals("com.hbm.imageandtext")) { // 图文
			return "60";
		}
		if (type.equals("com.hbm.standardimageandtext")) {// 标准图文
			return "61";
		}
		if (type.equals("com.hbm.videoimageandtext")) { // 视频图文
			return "72";
		}
		if (type.equals("com.hbm.videoimageandtext2")) {// 视频图文
			return "73";
		}
		if (type.equals("com.hbm.carouse")) {// 轮播
			return "63";
		}
		if (type.equals("com.hbm.carouseltitle")) { // 标题轮播
			return "64";
		}
		if (type.equals("com.hbm.carouselImageSixteenToNine")) {// 16：9轮播
			return "70";
		}
		if (type.equals("com.hbm.carouselQuareImage")) { // 1：1轮播
			return "69";
		}
		if (type.equals("com.hbm.carouselVerticalImage")) { // 竖图轮播
			return "71";
		}
		if (type.equals("com.hbm.pureText")) { // 纯文本
			return "66";
		}
		if (type.equals("com.hbm.notification")) { // 通知类
			return "82";
		}
		if (type.equals("com.hbm.notificationplus")) { // 通知类
			return "";
		}
		if (type.equals("com.hbm.trip")) { // 行程单
			return "83";
		}
		if (type.equals("com.hbm.redpacket")) { // 红包
			return "61";
		}
		if (type.equals("com.hbm.redpacketPersonal")) { // 红包
			return "77";
		}
		if (type.equals("com.hbm.ecimageandtext")) { // 电商图文
			return "74";
		}
		if (type.equals("com.hbm.ecommerce")) { // 商城
			return "76";
		}
		if (type.equals("com.hbm.cardVoucher")) { // 卡券
			return "79";
		}
		if (type.equals("com.hbm.cardVouchers")) { // 卡券
			return "80";
		}

		return "";

	}

}
