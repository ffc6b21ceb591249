/*
 * Handles a queued JSON message whose "body" is either a template submission or a template audit
 * callback. A body with "content" becomes a signed multipart POST to /rest/vsms/v1/tpl, with one
 * file part per video or image item from the attachment folder plus a trailing "data" part. That
 * part holds appKey, ts, title and the ordered content list. The reply's code or tplId is recorded
 * through writerNotify together with local_template. Any other non-empty body is read as an audit
 * result and recorded without the local template.
 */
package cn.com.talrolor.sms.channel.http.template.mmsShuXin;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Attachment roots: attached_path/video/ and attached_path/image/, with each item's file in a
	 * spid subfolder.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;

	public void parseMsg(String msg) {
		String info = null;
		try {
			System.currentTimeMillis();
			logger.info("msg:" + msg);

			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			String sendurl = param.getString("sendurl") + "/rest/vsms/v1/tpl";

			if (report.getString("content") != null && report.getString("content") != null) {

				// 提交发送
				HttpClient httpclient = new HttpClient();
				PostMethod post = new PostMethod(sendurl);
				post.getParams().setParameter("http.protocol.content-charset", "UTF-8");
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String Subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject Data = new JSONObject();
				JSONArray ContentList = new JSONArray();

				String appKey = param.getString("appKey");
				String appSecret = param.getString("appSecret");
				String ts = System.currentTimeMillis() + "";
				// The signature uses the same MD5 scheme as the send path, over
				// "appKey,ts,appSecret", and travels only in the x-sign header.
				String sign = cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5(String.format("%s,%s,%s", appKey, ts, appSecret));
				post.addRequestHeader("x-sign", sign);
				Data.put("appKey", appKey);
				Data.put("ts", ts);
				Data.put("title", Subject);

				// one part per media file plus the trailing "data" part
				Integer n = jsonContent.size() + 1;
				// Each item that is not video or image drops one slot: [txt, txt, image] gives n=2,
				// which is one file part plus "data".
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if (!"video".equals(contentA.getString("type")) && !"image".equals(contentA.getString("type"))) {
						n = n - 1;
					}
				}
				// The array length must equal the number of file parts plus one, because the
				// "data" part goes into the slot left after the last file.
				Part[] part = new Part[n];
				int num = 0;
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					// orderBy is the 1-based position in mmsbody, so an item of an unknown type
					// leaves a gap in the numbering.
					int order = i + 1;
					if ("txt".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String txt = contentA.getString("body");
						// Placeholders such as "{$v1}" are rewritten into the "#p_1#" form by
						// replaceAllVar.
						if (contentA.getString("body").contains("{$v")) {
							txt = replaceAllVar(txt);
						}
						ContentFile.put("orderBy", order);
						ContentFile.put("frameIndex", 1);
						// extType 1 marks text and 2 marks media. For media, text carries the file
						// name that is also uploaded as a part.
						ContentFile.put("extType", 1);
						ContentFile.put("text", txt);
						ContentList.add(ContentFile);
					} else if ("video".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("orderBy", order);
						ContentFile.put("frameIndex", 1);
						ContentFile.put("extType", 2);
						ContentFile.put("text", contentA.getString("body"));
						// attachedFile throws if the name resolves outside the folder. parseMsg's
						// catch then logs it and sends nothing.
						File send_file = attachedFile(file_video, spid, contentA.getString("body"));
						part[num] = new FilePart(send_file.getName(), send_file);
						ContentList.add(ContentFile);
						num++;
					} else if ("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("orderBy", order);
						ContentFile.put("frameIndex", 1);
						ContentFile.put("extType", 2);
						ContentFile.put("text", contentA.getString("body"));
						File send_file = attachedFile(file_image, spid, contentA.getString("body"));
						part[num] = new FilePart(send_file.getName(), send_file);
						ContentList.add(ContentFile);
						num++;
					}
				}
				Data.put("content", ContentList);
				String data = Data.toJSONString();

				part[num] = new StringPart("data", data, "UTF-8");
				logger.info("data" + data);

				MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
				post.setRequestEntity(mrp);
				httpclient.executeMethod(post);

				info = new String(post.getResponseBody(), "UTF-8");
				logger.info("响应：" + info);

				JSONObject res = JSONObject.parseObject(info);
				// The description is always "material". On failure the gateway code takes the
				// MsgID slot, since there is no tplId.
				String MsgID = null, desc = "material", result = "1", time = null;

				if ("success".equals(res.getString("code"))) {
					MsgID = res.getString("tplId");
					result = "0";
				} else {
					MsgID = res.getString("code");
				}

				Date d = new Date();
				time = fdt.format(d);
				writerNotify(result, desc, MsgID, time, local_template);
			} else {
				if (report.size() > 0) {
					String reportTime = "";
					String MsgID = report.getString("tplId");
					String CheckState = report.getString("state");
					String Reason = report.getString("reason");

					// 回执时间统一为yyyyMMddHHmmss
					String new_reportTime = fdt.format(new Date());
					if (reportTime != null && !"".equals(reportTime)) {
						Date d = DateUtils.parseDate(reportTime, new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
						new_reportTime = fdt.format(d);
					}
					String desc = Reason;
					String result = "1";
					// State "200" maps to result "2", "400" to "0", and anything else to "1". The
					// reason text becomes the description.
					if ("200".equals(CheckState)) {
						result = "2";
					} else if ("400".equals(CheckState)) {
						result = "0";
					} else {
						result = "1";
					}

					writerNotify(result, desc, MsgID, new_reportTime);

				}

			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Both paths are canonicalised before the check, and Path.startsWith compares whole name
	 * elements, so a sibling such as /att/imageX does not pass for /att/image. With spid "7" and
	 * name "../../x", the target resolves above the base and is rejected. The returned File is the
	 * uncanonicalised path.
	 */
	private static File attachedFile(String baseDir, String spid, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(baseDir + spid + "/" + name);
		if (!target.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("file outside attachment folder: " + target.getPath());
		}
		return target;
	}

	/**
	 * Returns "" for null or empty input. Otherwise it copies characters, and on "{$" it emits one
	 * "#p_…#" token and skips input up to the closing '}'.
	 */
	public String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;

		if (null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {

				if (chars[i] == '{') {
					if (chars[i + 1] == '$') {
						falg = true;
						i++;
					}
				}

				if (falg) {
					if (isAdd) {
						// The token takes the text from two characters after '$' up to the next
						// '}'. For "Hi {$v1} ok", '$' sits at 4, so substring(6, 7) is "1", giving
						// "Hi #p_1# ok". With no closing '}', exactly one character is taken.
						temp += "#p_" + tempContent.substring(i + 2, Math.max(i + 3, tempContent.indexOf('}', i))) + "#";
						isAdd = false;
					}

				} else {
					temp += chars[i];
				}

				if (chars[i] == '}') {
					falg = false;
					isAdd = true;
				}

			}
		}

		return temp;
	}

}
