/*
 * Handles channel callbacks whose "body" field is itself a JSON string. A body with "content" is
 * an MMS material submission. For it, parseMsg builds a multipart POST to auditurl holding a Data
 * JSON part and one file part per media frame. It turns {$...} placeholders in text frames into
 * numbered $vN$ markers. It requires the text sign to map, through MMSTemplateReadThread.template,
 * to an ExtNum. On success it records MsgID and the frame variables in a template file. Any other
 * non-empty body is an audit result. Both branches report through writerNotify. replaceAllVar and
 * getAllVars share the varIndex counter.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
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
	 * Attachment root from config; the video, image and media subfolders below are joined with the
	 * report's spid to find files.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	/**
	 * Concatenated directly with "template", so a configured value needs a trailing separator.
	 */
	private static String mmsZGDX = SystemMessage.getString("mmsZGDX","/data/sms/mmsZGDX/");
	private MMSTemplateReadThread templateReadThread = null;
	/**
	 * Numbering counter shared by replaceAllVar and getAllVars; both reset it to 1 on return, so
	 * each text frame numbers from v1.
	 */
	Integer varIndex = 1;

	public void parseMsg(String msg) {
		String info = null;
		try {
			System.currentTimeMillis();
			logger.info("msg:" + msg);

			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));

			String sendurl = param.getString("auditurl");
			if (report.getString("content") != null && report.getString("content") != null) {
				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);
				}
				HttpClient httpclient = new HttpClient();
				PostMethod post = new PostMethod(sendurl);
				post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,"UTF-8");

				String content = report.getString("content");
				String ExtNum = report.getString("extNum");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				// content is itself a JSON string with subject and mmsbody; mmsbody is a JSON
				// array of frames, each with a type and a body.
				JSONObject contents =  JSONObject.parseObject(content);
				String Subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject Data = new JSONObject();
				JSONArray ContentList = new JSONArray();

				String SiID = param.getString("SiID");
				String Key = param.getString("Key");
				String  Date1 = fast2.format(new Date());
				String Authenticator = MD5Util.getMD5(SiID+Date1+Key);
				JSONObject option = new JSONObject();
				Data.put("SiID", SiID);
				Data.put("Authenticator", Authenticator);
				Data.put("Date", Date1);
				Data.put("Method", "material");
				// Provisional; replaced at the Data.put below by the ExtNum registered for the
				// sign.
				Data.put("ExtNum", ExtNum);
				Data.put("Subject", Subject);

				// one part per media frame plus one for the Data JSON
				Integer n = jsonContent.size() + 1;
				// Text frames add no file part, so for frames txt, image, txt, n is 2: the image
				// part plus the Data part.
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if ("txt".equals(contentA.getString("type"))) {
						n = n - 1;
					}
				}

				Part[] part = new Part[n];
				int num = 0;
				varIndex = 1;

				String sign = "";

				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);


					// With more than two frames the names run "1-1", "2-1", "3-1"; with one or two
					// frames they run "1-1", "1-2".
					int order = i + 1;
					String frame = "";
					if (jsonContent.size() > 2) {
						frame = order + "-1";
					} else {
						frame = "1-" + order;
					}

					if ("txt".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String txt = contentA.getString("body");
						// Both helpers number from 1, so "Hi {$name}, code {$c}" gives vars
						// "v1,v2" and text "Hi $v1$, code $v2$". option then maps this frame to
						// "v1,v2", the frame-to-names shape that SmsConnection.createRequestmap1
						// reads.
						if (contentA.getString("body").contains("{$v")) {
							String vars = getAllVars(txt);
							option.put(frame, vars);
							txt = replaceAllVar(txt);
						}

						// A later text frame with a bracketed sign overwrites the sign found in an
						// earlier one.
						if (txt.contains("【")&&txt.contains("】")) {
							sign = ReplaceSignUtil.hasSign(txt);
						}

						ContentFile.put("Frame", frame);
						ContentFile.put("Text", txt);
						ContentList.add(ContentFile);
					} else if ("video".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("Frame", frame);
						ContentFile.put("FileName", contentA.getString("body"));
						// Throws IOException if the name leaves the video folder. The outer catch
						// then logs it, and no notify is written.
						File send_file = resolveAttachment(file_video, spid, contentA.getString("body"));
						part[num] = new FilePart(send_file.getName(), send_file);
						ContentList.add(ContentFile);
						num ++;
					} else if ("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("Frame", frame);
						ContentFile.put("FileName", contentA.getString("body"));
						File send_file = resolveAttachment(file_image, spid, contentA.getString("body"));
						part[num] = new FilePart(send_file.getName(), send_file);
						ContentList.add(ContentFile);
						num ++;
					} else if ("media".equals(contentA.getString("type"))||"audio".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("Frame", frame);
						ContentFile.put("FileName", contentA.getString("body"));
						File send_file = resolveAttachment(file_media, spid, contentA.getString("body"));
						part[num] = new FilePart(send_file.getName(), send_file);
						ContentList.add(ContentFile);
						num ++;
					}
				}
				Data.put("Content", ContentList);


				// Without a sign or a registered ExtNum, a failure notify is written and nothing
				// is posted.
				if(StringUtil.isNullOrEmpty(sign)){
					writerNotify("1", "material", "模板签名为空", fdt.format(new Date()), local_template);
					return;
				}
				String str=templateReadThread.template.get(sign);
				if(StringUtil.isNullOrEmpty(str)){
					writerNotify("1", "material", "未报备签名", fdt.format(new Date()), local_template);
					return;
				}
				str=str.trim();

				Data.put("ExtNum", str);


				String data = Data.toJSONString();
				// The Data part takes the slot after the file parts, index num, which equals n-1
				// when every non-text frame is video, image, media or audio.
				part[num] = new StringPart("Data", data, "UTF-8");
				logger.info("Data" + data + "," + n);

				MultipartRequestEntity  mrp = new MultipartRequestEntity(part, post.getParams());
				post.setRequestEntity(mrp);
				httpclient.executeMethod(post);

				// The response body is decoded as UTF-8 and must be JSON with ResCode, ResMsg,
				// Method and, on success, MsgID.
				info = new String(post.getResponseBody(), "UTF-8");
				logger.info("响应："+info);

				JSONObject res = JSONObject.parseObject(info);
				String ResMsg =  res.getString("ResMsg");

				String desc = res.getString("Method");
				String result = "1";
				String time = null;
				String MsgID;
				if ("1000".equals(res.getString("ResCode"))) {

					File file = new File(mmsZGDX);
					if (!file.exists()) {
						file.mkdirs();
					}
					MsgID = res.getString("MsgID");
					File template = new File(mmsZGDX + "template");
					// The template line is written only when the raw mmsbody contains the literal
					// "{$v1}", in the form MsgID|{"1-1":"v1,v2"}. writeFile is chosen when the
					// file is missing and writeFile2 when it already exists.
					if(mmsContent.contains("{$v1}")){
						if (!template.exists()) {
							CreateFileUtil.writeFile(MsgID + "|" + option.toString()+"\n", mmsZGDX + "template");
						}else{
							CreateFileUtil.writeFile2(MsgID + "|" + option.toString()+"\n", mmsZGDX + "template");
						}
					}
					Date d = new Date();
					time = fdt.format(d);
					result = "0";
				}else{
					// On failure, the MsgID argument carries the response's ResMsg, and time stays
					// null.
					MsgID = ResMsg;
				}
				writerNotify(result, desc, MsgID, time, local_template);
			} else if(report.size() > 0){
				String reportTime = report.getString("Date");
				String MsgID = report.getString("MsgID");
				String CheckState = report.getString("CheckState");
				String Reason = report.getString("Reason");

				String new_reportTime = fdt.format(new Date());

				if (reportTime != null && !"".equals(reportTime)) {

					// Accepts either date pattern and rewrites it as yyyyMMddHHmmss; with no Date,
					// the current time is used.
					Date d = DateUtils.parseDate(reportTime, new String[] { "yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss" });
					new_reportTime = fdt.format(d);
				}

				String desc = Reason;
				String result = "1";
				if ("10".equals(CheckState)) {
					result = "2";
				} else if ("0".equals(CheckState)) {
					result = "0";
				} else {
					result = "1";
				}
				writerNotify(result, desc, MsgID, new_reportTime);
			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Compares normalized absolute paths by component. With spid "s", the name "../x" still lands
	 * under base and passes. The name "../../x" escapes base and throws.
	 */
	private static File resolveAttachment(String base, String spid, String name) throws IOException {
		File target = new File(base + spid + "/" + name);
		Path dir = new File(base).toPath().toAbsolutePath().normalize();
		if (!target.toPath().toAbsolutePath().normalize().startsWith(dir)) {
			throw new IOException("attachment path outside " + base + ": " + spid + "/" + name);
		}
		return target;
	}

	/**
	 * Copies the text, replacing each "{$...}" run through its closing "}" with "$vN$". An
	 * unclosed "{$" drops the rest of the text. Null or empty input returns "".
	 */
	public String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if (null == tempContent || "".equals(tempContent)) {
			this.varIndex = 1;
			return temp;
		}
		char[] chars = tempContent.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '{' && i + 1 < chars.length && chars[i+1] == '$') {
				falg = true;
				i = i+1;
			}
			if (falg) {
				if (isAdd) {
					temp += "$v" + this.varIndex + "$";
					isAdd = false;
					this.varIndex++;
				}
			}else {
				temp += chars[i];
			}
			if (chars[i] == '}') {
				falg = false;
				isAdd = true;
			}
		}
		this.varIndex = 1;
		return temp;
	}
	
	/**
	 * Lists one "vN" per "{$" opening, comma-separated with no trailing comma; "a{$x}b{$y}" gives
	 * "v1,v2".
	 */
	public String getAllVars(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if (null == tempContent || "".equals(tempContent)) {
			this.varIndex = 1;
			return temp;
		}
		char[] chars = tempContent.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '{' && i + 1 < chars.length && chars[i+1] == '$') {
				falg = true;
				i = i+1;
			}
			if (falg && isAdd) {
				temp = temp + "v" + this.varIndex + ",";
				isAdd = false;
				this.varIndex++;
			}
			if (chars[i] == '}') {
				falg = false;
				isAdd = true;
			}
		}
		if (temp.endsWith(","))
			temp = temp.substring(0, temp.length() - 1);
		this.varIndex = 1;
		return temp;
	}

}
