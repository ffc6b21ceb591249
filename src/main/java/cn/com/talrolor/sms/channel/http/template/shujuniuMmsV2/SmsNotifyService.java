/*
 * Handles template callbacks in two forms. If the body carries content, the template parts become
 * a word array: text is Base64-encoded, and video, image or media files are read from disk and
 * encoded. That array is uploaded with the subject and an optional signature to
 * sendurl/UpModel_Base64, and the answer is recorded against local_template. Any other non-empty
 * body is a review notice, whose Type decides the recorded result. Any failure is only logged, so
 * no notify record follows it.
 */
package cn.com.talrolor.sms.channel.http.template.shujuniuMmsV2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory
			.getLogger(SmsNotifyService.class);

	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyyMMddHHmmss");

	public static FastDateFormat fast2 = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Attachments are looked up as <attached_path>/<video|image|media>/<spid>/<filename>.
	 */
	private static String file = SystemMessage.getString("attached_path")
			+ File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;

	private Map<String, String> template = new HashMap<String, String>();

	public void parseMsg(String msg) {
		try {
			logger.info("shujuniuMmsV2|SmsNotifyService msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			// 1、有模板内容时上传彩信模板
			if (report.getString("content") != null
					&& report.getString("content") != null) {
				// Credentials and the base URL come from the channel settings. The local param
				// built below is a separate object that shadows that field.
				String uid = this.param.getString("uid");
				String password = this.param.getString("password");
				String send_url = this.param.getString("sendurl");

				String local_template = report.getString("local_template");
				String spid = report.getString("spid");
				String content = report.getString("content");
				JSONObject contents = JSONObject.parseObject(content);
				String subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONArray word = new JSONArray();
				String sign = "";
				// Parts keep their order in word. A part whose type is none of txt, video, image
				// or media is still added, as an empty object.
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject jsonObject = jsonContent.getJSONObject(i);
					String type = jsonObject.getString("type");
					JSONObject wordInfo = new JSONObject();
					if ("txt".equals(type)) {
						wordInfo.put("fileType", "txt");
						String text = jsonObject.getString("body");

						// Placeholders are rewritten only when "{$" occurs, and then every "}"
						// becomes "$", so "Hi {$name}" turns into "Hi $name$".
						if (text != null && text.contains("{$")) {
							text = text.replace("{$", "$");
							text = text.replace("}", "$");
						}

						wordInfo.put("fileBase64", Base64(text));
						// 从模板内容里获取签名
						String frameSign = ReplaceUtils.getSmsSignStr(jsonObject.getString("body"));
						// The signature is taken from the unmodified body, with its first and last
						// characters dropped. If several text parts carry one, the last one wins.
						if (!StringUtil.isNullOrEmpty(frameSign)) {
							// 去掉前后的【】
							sign = frameSign.substring(1, frameSign.length() - 1);
						}
					} else if ("video".equals(type)) {
						String filename = jsonObject.getString("body");
						String fileType = jsonObject.getString("extType");

						// resolveAttachedFile throws for names outside the type folder, and that
						// aborts the whole upload.
						String send_file = ImageBase64Util
								.encodeImage(resolveAttachedFile(file_video, spid, filename));
						wordInfo.put("fileType", fileType);
						wordInfo.put("fileBase64", send_file);
					} else if ("image".equals(type)) {
						String filename = jsonObject.getString("body");
						String fileType = jsonObject.getString("extType");

						String send_file = ImageBase64Util
								.encodeImage(resolveAttachedFile(file_image, spid, filename));
						wordInfo.put("fileType", fileType);
						wordInfo.put("fileBase64", send_file);
					} else if ("media".equals(type)) {
						String filename = jsonObject.getString("body");
						String fileType = jsonObject.getString("extType");

						String send_file = ImageBase64Util
								.encodeImage(resolveAttachedFile(file_media, spid, filename));
						wordInfo.put("fileType", fileType);
						wordInfo.put("fileBase64", send_file);
					}
					word.add(wordInfo);
				}

				JSONObject param = new JSONObject();
				// tm is sent as time and also appended to the password before hashing, so both
				// come from this one value.
				String tm = fast2.format(new Date());

				param.put("uid", uid);

				param.put("pwd", MD5Util.getMD5(password + tm));
				param.put("time", tm);
				param.put("text", subject);
				if (!StringUtil.isNullOrEmpty(sign)) {
					param.put("sign", sign);
				}
				param.put("word", word);
				send_url=send_url+"/UpModel_Base64";
				logger.info("template param:" + param.toJSONString());
				String resp = HttpClientUtil.post(send_url, param.toJSONString(),
						"utf-8", false, "application/json");
				logger.info("shujuniuMmsV2|SmsNotifyService|响应：" + resp + ",url:"
						+ send_url);
				JSONObject res = JSONObject.parseObject(resp);
				String status = res.getString("status");
				String error = res.getString("error");
				String mid = res.getString("mid");
				String result = "1";
				String time = null;
				String desc = "material";
				String MsgID = null;
				// On D0012, result is "0", the message id is the provider mid and the time is now.
				// Otherwise result stays "1", time stays null and the error text takes the id's
				// place.
				if ("D0012".equals(status)) {
					MsgID = mid;
					Date d = new Date();
					time = fast2.format(d);
					result = "0";
				} else {
					MsgID = error;
				}
				this.writerNotify(result, desc, MsgID, time, local_template);
			} else if (report.size() > 0) {
				logger.info("shujuniuMmsV2|SmsNotifyService|模板审核通知："
						+ report.toJSONString());
				report.getString("Uid");
				String Mid = report.getString("Mid");
				report.getString("Operators");
				String Type = report.getString("Type");
				String error = report.getString("error");
				String new_reportTime = fdt.format(new Date());
				String desc = error;
				String result = "1";
				// Type "3" records result "2"; every other Type, a missing one included, records
				// "0". The error field becomes the description.
				if ("3".equals(Type)) {
					result = "2";

				} else {
					result = "0";
				}
				this.writerNotify(result, desc, Mid, new_reportTime);
			}
		} catch (Exception e) {
			logger.error("报错信息：" + msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 签名
	 */
	public static String getSign(TreeMap<String, Object> requestMap)
			throws Exception {
		// Joins the entries in the TreeMap's ascending key order, so {b=2, a=1} gives "a=1&b=2",
		// then returns the MD5 of that string. A null value throws.
		String sign = "";
		// 迭代器
		Iterator<Map.Entry<String, Object>> iterator = requestMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			if (StringUtils.isBlank(sign)) {
				sign = next.getKey() + "=" + next.getValue().toString();
			} else {
				sign = sign + "&" + next.getKey() + "="
						+ next.getValue().toString();
			}
		}
		logger.info("++++++sign:" + sign);
		sign = MD5Util.getMD5(sign);
		return sign;
	}

	private static String resolveAttachedFile(String base, String spid,
			String filename) throws IOException {
		String path = base + spid + "/" + filename;
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// Both paths are canonicalised so ".." is resolved: base /data/image/ with spid "7" and
		// filename "../../x" becomes /data/x and is rejected. The check is against the type
		// folder, not the spid folder, the folder itself is rejected, and the joined path is what
		// gets returned.
		if (target.equals(baseDir)
				|| !target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("file not in attached folder: " + spid
					+ "/" + filename);
		}
		return path;
	}

	public static String Base64(String st) {
		String base = "";
		try {
			// Encodes the UTF-8 bytes with the standard Base64 alphabet. A null input throws a
			// NullPointerException, which this catch does not handle.
			base = Base64.getEncoder().encodeToString(
					st.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;
	}
}
