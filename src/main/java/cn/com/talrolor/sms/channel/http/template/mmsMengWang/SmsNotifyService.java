/*
 * Handles template callbacks for one channel. If the raw "body" string contains "content", it
 * uploads a template: each mmsbody item becomes a reslist entry. Text has its {$vN} placeholders
 * rewritten. Files are read from the attachment folders under spid and Base64-encoded. The request
 * is signed with MD5 and posted, and the outcome is written by writerNotify under local_template.
 * Any other body is read as audit receipts, whose "tplsts" entries are each mapped to a result
 * code and written by writerNotify. The instance formatter supplies the 10-digit timestamp for
 * both branches.
 */
package cn.com.talrolor.sms.channel.http.template.mmsMengWang;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板上传及审核状态解析回调监听类
 */
public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Gives a 10-digit "MMddHHmmss" value; the upload branch puts the same value into pwd, sign
	 * and the request, and the receipt branch uses it as the notify time.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss");
	/** 附件存放根目录 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	/**
	 * Each subfolder holds per-spid folders, so a file resolves to e.g.
	 * <attached_path>/image/<spid>/<filename>.
	 */
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	private static String mmsFile = SystemMessage.getString("miguMms", "/data/sms/yuque") + File.separator;


	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			// The branch is chosen by a plain substring test on the raw text, not by the presence
			// of a "content" key.
			if (bodyStr.contains("content")) {
				// 模版上传
				JSONObject report = JSONObject.parseObject(bodyStr);
				String channelid = report.getString("channelid");
				// The endpoint is the auditurl setting with the upload path appended below.
				String sendurl = param.getString("auditurl");
				String userid = param.getString("userid");
				String password = param.getString("password");
				sendurl = sendurl + "/rms/v3/std/tpl/tpl_upload";
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject param_json = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				String timestamp = formatter.format(new Date());
				// pwd is the MD5 of the upper-cased userid, the fixed "00000000", password and the
				// timestamp; the server can only match it against the timestamp sent in the same
				// request.
				String pwd = MD5Util.getMD5(
						userid.toUpperCase() + "00000000" + password + timestamp);
				String signtxt = null;
				// Items whose type is none of txt, video, image, media or audio add nothing to
				// reslist.
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if ("txt".equals(contentA.getString("type"))) {
						String txtContent = contentA.getString("body");
						// Only text holding "{$v" is rewritten, so "a{$v1}b" is sent as "a#p_1#b".
						if (txtContent.contains("{$v")) {
							txtContent = replaceAllVar(txtContent);
						}
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("type", "txt");
						ContentFile.put("source", "txt");
						ContentFile.put("content", txtContent);
						mmsbody.add(ContentFile);
					} else if ("video".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						// The file type is what follows the last dot: "clip.mp4" gives "mp4",
						// while a name with no dot gives the whole name, since lastIndexOf returns
						// -1.
						String send_file = ImageBase64Util.encodeImage(attachmentPath(file_video, spid, filename));
						ContentFile.put("type", filename.substring(filename.lastIndexOf(".") + 1));
						ContentFile.put("source", "file");
						ContentFile.put("content", send_file);
						mmsbody.add(ContentFile);
					} else if ("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						String send_file = ImageBase64Util.encodeImage(attachmentPath(file_image, spid, filename));
						ContentFile.put("type", filename.substring(filename.lastIndexOf(".") + 1));
						ContentFile.put("source", "file");
						ContentFile.put("content", send_file);
						mmsbody.add(ContentFile);
					} else if ("media".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						String send_file = ImageBase64Util.encodeImage(attachmentPath(file_media, spid, filename));
						ContentFile.put("type", filename.substring(filename.lastIndexOf(".") + 1));
						ContentFile.put("source", "file");
						ContentFile.put("content", send_file);
						mmsbody.add(ContentFile);
					} else if ("audio".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						// Audio files are read from the media folder, not from a folder of their
						// own.
						String send_file = ImageBase64Util.encodeImage(attachmentPath(file_media, spid, filename));
						ContentFile.put("type", filename.substring(filename.lastIndexOf(".") + 1));
						ContentFile.put("source", "file");
						ContentFile.put("content", send_file);
						mmsbody.add(ContentFile);
					}
				}
				// sign=md5（模板过期时长expire+模板标题name+模板描述name+userid+password+timestamp+reslist）
				String sign = MD5Util.getMD5(
						"365" + name + name + userid + password + timestamp + mmsbody);
				// mmsbody enters the sign as its JSON text, so reslist and expire must stay
				// exactly as they were when signed.
				param_json.put("userid", userid);
				param_json.put("pwd", pwd);
				param_json.put("timestamp", timestamp);
				param_json.put("expire", "365");
				param_json.put("name", name);
				param_json.put("title", name);
				param_json.put("reslist", mmsbody);
				param_json.put("sign", sign);
				String resp = HttpClientUtil.post(sendurl, param_json, "utf-8");
				logger.info("param:" + param_json + ",响应：" + resp +",sendurl:"+sendurl);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("desc");
				String desc = "material";
				String result = "1";
				String MsgID;
				String rtime = null;
				// On result "0" the returned tplid becomes the message id with result "0";
				// otherwise result stays "1" and the server's desc takes the id's place.
				if ("0".equals(res.getString("result"))) {
					MsgID = res.getString("tplid");
					result = "0";
				} else {
					MsgID = ResMsg;
				}
				Date d = new Date();
				rtime = fast2.format(d);
				// Unlike the receipt branch, this call also passes local_template and uses the
				// "yyyy-MM-dd HH:mm:ss" time.
				writerNotify(result, desc, MsgID, rtime, local_template);

			} else {
				String result = "1";
				// 有状态回执
				JSONObject report = JSONObject.parseObject(bodyStr);
				JSONArray tplsts = JSONArray.parseArray(report.getString(("tplsts")));
				for (int i = 0; i < tplsts.size(); i++) {
					JSONObject json = tplsts.getJSONObject(i);
					String templetId = json.getString("tplid");
					String status = json.getString("status");
					String reason = json.getString("desc");
					String notifyTime = formatter.format(new Date());
					// Status "0" maps to result "2", statuses "2" to "5" map to "0", and anything
					// else, such as "1" or null, maps to "1".
					if ("0".equals(status)) {
						result = "2";
					} else if ("2".equals(status) || "3".equals(status) || "4".equals(status) || "5".equals(status)){
						result = "0";
					} else {
						result = "1";
					}
					writerNotify(result, reason, templetId, notifyTime);
				}
			}
		} catch (Exception e) {
			// Errors are logged with the raw message and not rethrown; notifications already
			// written for earlier tplsts entries remain.
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}

	}

	/**
	 * 拼接附件路径，并确认其位于附件目录之内
	 * */
	private static String attachmentPath(String baseDir, String spid, String filename) throws IOException {
		// The canonical forms resolve ".." and links. With baseDir "/att/image/", the name
		// "../../x" resolves to "/att/x", outside the base, so this throws. parseMsg then catches
		// it, and no notify is written for that upload. The path returned is the uncanonicalized
		// one.
		String path = baseDir + spid + "/" + filename;
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("附件路径不在附件目录内:" + path);
		}
		return path;
	}

	/**
	 * 模板替换
	 * */
	public static String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;// 变量开始标识
		boolean isAdd = true;// 保证循环中追加一次

		// Null or empty input returns "".
		if (null == tempContent || "".equals(tempContent)) {
			return temp;
		}
		char[] chars = tempContent.toCharArray();

		for (int i = 0; i < chars.length; i++) {

			// At "{$" the index moves onto '$', so i + 2 is the character after 'v'. The text from
			// there up to "}" is kept: "{$v1}" gives "#p_1#", and "{$v12}" gives "#p_12#".
			if (chars[i] == '{' && chars[i + 1] == '$') {
				falg = true;
				i += 1;
			}
			if (falg) {
				if (isAdd) {
					// The end index is at least i + 3, so one character is taken even when no '}'
					// follows.
					temp += "#p_" + tempContent.substring(i + 2, Math.max(i + 3, tempContent.indexOf('}', i))) + "#";
					isAdd = false;
				}
			} else {
				temp += chars[i];
			}
			// Characters inside a variable, up to and including '}', are dropped; clearing isAdd
			// here lets the next variable emit its marker once.
			if (chars[i] == '}') {
				falg = false;
				isAdd = true;
			}
		}
		return temp;
	}
}
