/*
 * Turns channel template messages into template audit records. When the inner body carries
 * local_template, parseMsg builds a signed request from the subject and the mmsbody parts, posts
 * it, and writes the reply through writerNotify. Otherwise it maps a status callback to the
 * record's status codes. Text parts go through replaceAllVar. Media parts are read from per-spid
 * folders under the configured attachment root, and resolveAttachment checks each path before it
 * is Base64-encoded. Any exception, including a rejected path, ends the message in one logged
 * error, so nothing is written for it.
 */
package cn.com.talrolor.sms.channel.http.template.rcs;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles template notifications. A body with "local_template" is submitted to the template audit
 * API and the result is written. Any other non-empty body is treated as an audit status callback.
 */
public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * Used to normalise callback timestamps to 14 digits, such as 20240101083000.
	 */
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	
	/**
	 * Attachment root read once from the "attached_path" setting when the class loads. The video,
	 * image and media folders below are fixed subfolders of it, and each one is then split by
	 * spid.
	 */
	private  static String file = SystemMessage.getString("attached_path") + File.separator;
	private  static String file_video = file + "video" + File.separator;
	private  static String file_image = file + "image" + File.separator;
	private  static String file_media = file + "media" + File.separator;
	
	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String send_url = param.getString("sendurl");
			String auditurl = param.getString("auditurl");
			String userName = param.getString("userName");
			String password = param.getString("password");
			//验证MD5校验
			Long timestamp = System.currentTimeMillis();
			//2.获取body层数据
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			// The presence of local_template is what marks a submission rather than a status
			// callback. Its value is passed on as the last argument of writerNotify, so the audit
			// reply can be tied back to the local record.
			if(null!=report.getString("local_template")){
				//如果上行,content字段包含某json串
				String content = report.getString("content");
				JSONObject contents = JSONObject.parseObject(content);
				String title = contents.getString("subject");
				// The signature is MD5 of userName, subject and the millisecond timestamp,
				// followed by the MD5 of the password. The same timestamp value is sent in the
				// body, so the two must stay in step.
				String sign = MD5Util.getMD5(userName+title+timestamp+MD5Util.getMD5(password));
				// A dedicated audit URL replaces the derived one completely. Only when it is blank
				// is the addTemplate path appended to sendurl.
				if (StringUtils.isBlank(auditurl)) {
					send_url = send_url+"/sms/api/rcs/addTemplate";
				}else {
					send_url = auditurl;
				}
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				String subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent =  JSONArray.parseArray(mmsContent);
				JSONArray mmsbody = new JSONArray();
				JSONObject json = new JSONObject();
				json.put("title", subject);
				json.put("userName", userName);
				json.put("timestamp", timestamp);
				json.put("sign", sign);
				// Each part becomes one entry of the form {data, contentType}. A part whose type
				// is not txt, video, image or media adds nothing.
				for (int i = 0; i < jsonContent.size(); i++) {
					logger.info("i"+i);
					JSONObject contentA = jsonContent.getJSONObject(i);
					if ("txt".equals(contentA.getString("type"))) {
						String txtContent = contentA.getString("body");
						if(txtContent.contains("{$v")){
							//处理模板特殊变量
							txtContent = replaceAllVar(txtContent);
						}
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("data", txtContent);
						ContentFile.put("contentType", "text/plain");
						mmsbody.add(ContentFile);
					}
					else if ("video".equals(contentA.getString("type"))||"image".equals(contentA.getString("type"))||"media".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename;
						String send_file;
						if ("video".equals(contentA.getString("type"))) {
							filename = contentA.getString("body");
							// The file is looked up as <video folder><spid>/<body>. A spid or name
							// that leads outside that folder makes resolveAttachment throw, and
							// the whole template is dropped.
							send_file =ImageBase64Util.encodeImage(resolveAttachment(file_video, spid, filename));
							ContentFile.put("data", send_file);
							// An extension not listed here leaves contentType unset, but the
							// encoded data is still sent. The same holds for the image and media
							// branches below.
							if (filename.endsWith(".mp4")) {
								ContentFile.put("contentType", "video/mp4");
							} else if (filename.endsWith(".3gp")) {
								ContentFile.put("contentType", "video/3gp");
							}
						}
						else if ("image".equals(contentA.getString("type"))) {
							filename = contentA.getString("body");
							send_file = ImageBase64Util.encodeImage(resolveAttachment(file_image, spid, filename));
							ContentFile.put("data", send_file);
							if (filename.endsWith(".png")) {
								ContentFile.put("contentType", "image/png");
							} else if (filename.endsWith(".jpg") ||filename.endsWith(".jpeg")) {
								ContentFile.put("contentType", "image/jpeg");
							} else if (filename.endsWith(".gif")) {
								ContentFile.put("contentType", "image/gif");
							}
						}
						else if ("media".equals(contentA.getString("type"))) {
							filename = contentA.getString("body");
							send_file = ImageBase64Util.encodeImage(resolveAttachment(file_media, spid, filename));
							ContentFile.put("data", send_file);
							if (filename.endsWith(".mp3")) {
								ContentFile.put("contentType", "audio/mp3");
							} else if (filename.endsWith(".aac")) {
								ContentFile.put("contentType", "audio/aac");
							}
						}
						mmsbody.add(ContentFile);
					}
				}
				json.put("body", mmsbody);
				String resp = HttpClientUtil.post(send_url, json, "utf-8");
				logger.info("param:" + json+"响应："+resp + ",url:" + send_url);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("msg");
				JSONObject data = res.getJSONObject("data");
				String desc = "material";
				String result = "1";// 材料状态 0通过；1未审核；2未通过
				String time = null;
				String MsgID;
				// Code "0" counts as passed: the record gets the returned templateId and the
				// current time. Any other code keeps status "1" and a null time, and the reply's
				// msg text is stored in the id slot.
				if("0".equals(res.getString("code"))){
					MsgID = res.getString("templateId");
					Date d = new Date();
					time = fast2.format(d);
					result = "0";
				}
				else{
					MsgID = ResMsg;
				}
				writerNotify(result, desc, MsgID, time, local_template);
			}
			//3.获取详情
			else if(report.size()>0){
				// Status callback branch. It fills the four-argument writerNotify that has no
				// local_template.
				String reportTime = report.getString("timestamp");
				String MsgID = report.getString("templateId");
				String CheckState = report.getString("status");
				String Reason = report.getString("content");
				String new_reportTime = fdt.format(new Date());
				// The time may come as either 20240101083000 or 2024-01-01 08:30:00 and is always
				// written in the first form. When it is absent, the receive time is used instead.
				if (reportTime != null && !"".equals(reportTime)) {
					Date d = DateUtils.parseDate(reportTime, new String[] { "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss" });
					new_reportTime = fdt.format(d);
				}
				
				String desc = Reason;
				String result = "1";//材料状态 0通过；1未审核；2未通过
				// The provider codes are remapped: 1 becomes 2 (not passed), 2 becomes 0 (passed),
				// and anything else, including null, becomes 1 (not audited).
				if("1".equals(CheckState))
				{
					result = "2";
				}
				else if("2".equals(CheckState))
				{
					result = "0";
				}
				else
				{
					result = "1";
				}
				writerNotify(result, desc, MsgID, new_reportTime);
			}
		}catch (Exception e) {
			logger.error("报错信息："+msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * 拼接附件路径，并确认其位于对应的附件目录之下
	 */
	private static String resolveAttachment(String base, String spid, String filename) {
		// The path is built from the raw spid and filename. Only a normalised absolute copy is
		// compared with the base, and the unnormalised string is what gets returned.
		String path = base + spid + "/" + filename;
		Path baseDir = Paths.get(base).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		// A target equal to the base itself is refused as well, so an empty spid and filename
		// cannot point at the folder.
		if (!target.startsWith(baseDir) || target.equals(baseDir)) {
			throw new IllegalArgumentException("invalid attachment path: " + spid + "/" + filename);
		}
		return path;
	}
	
	/**
	 * 模板变量替换{$v1} ----->{%v1%}
	 */
	public static String replaceAllVar(String tempContent){
		// The variable flag marks that the scan is inside a {$...} placeholder, and isAdd lets
		// only one replacement be emitted per placeholder.
		String temp = "";boolean falg=false;boolean isAdd = true;
		if(null!=tempContent&&!"".equals(tempContent)){
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// On "{$" the index jumps to the '$', so i+2 is the first character after the 'v'.
				// Trace for "a{$v1}b": the match is at i=1, i becomes 2, the name is
				// substring(4,5)="1", "{%v1%}" is appended, characters up to the '}' are skipped,
				// and the result is "a{%v1%}b".
				if(chars[i]=='{'&&chars[i+1]=='$'){
					falg=true;
					i = i+1;
				}
				if(falg){
					if(isAdd){
						int end = tempContent.indexOf('}', i);
						// When no '}' follows far enough along, only the single character at i+2
						// is used as the variable name.
						temp+= "{%v"+(end>i+2?tempContent.substring(i+2,end):String.valueOf(chars[i+2]))+"%}";
						isAdd=false;
					}
				}else{
					temp+=chars[i];
				}
				if(chars[i]=='}'){
					falg = false;
					isAdd = true;
				}
			}
		}
		return temp;
		
	}
	
}
