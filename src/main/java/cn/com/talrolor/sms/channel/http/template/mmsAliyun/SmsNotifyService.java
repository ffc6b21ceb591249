/*
 * Handles two kinds of queued messages for the Aliyun digital SMS template channel. A message
 * containing "content" is a template submission. Its mmsbody parts become numbered
 * TemplateContents entries of a CreateDigitalSmsTemplate request, with text parts first written to
 * files under mmsFile/spid/templateId. The reply goes to writerNotify with the template code or
 * the error message. Any other message is read as an array of approval reports. Each report's
 * status is mapped to a result code and its template code is prefixed with the sign looked up in
 * the shared templateReadThread. resolveInside checks that every file path stays inside its base
 * folder before use.
 */
package cn.com.talrolor.sms.channel.http.template.mmsAliyun;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsZGDX.CreateFileUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>文件名称：SmsNotifyService.java</p>
 * 文件描述: 阿里云彩信模板审核状态通知
 *
 */
public class SmsNotifyService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	
	/**
	 * Output format for approval report times passed to writerNotify.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Attachment root from the attached_path setting. Video, image and media parts are read from
     * typed subfolders below it, one folder per spid.
     */
    private static String file = SystemMessage
            .getString("attached_path") + File.separator;
    private static String file_video = file+"video"+File.separator;
    private static String file_image = file+"image"+File.separator;
    private static String file_media = file+"media"+File.separator;
    
    private MMSTemplateReadThread templateReadThread = null;

    /**
     * Root for generated text parts, defaulting to /data/sms/mmsAliyun. Files land at
     * mmsFile/spid/templateId/attN.txt.
     */
    private static String mmsFile = SystemMessage
            .getString("mmsYssms", "/data/sms/mmsAliyun") + File.separator;
    
	@Override
	@SuppressWarnings("unused")
	public void parseMsg(String msg) {
		try {
			logger.info("msg:"+msg);
			String send_url = param.getString("sendurl");
			String accessKeyId = param.getString("accessKeyId");
			String accessSecret = param.getString("accessSecret");
			String mms_type = param.getString("mms_type");
			Long begin = System.currentTimeMillis();
			// The branch is chosen by a plain substring test, so any message text containing
			// "content" is treated as a template submission.
			if (msg != null && msg.contains("content")) {
				JSONObject body = JSONObject.parseObject(msg);
				// The body field holds JSON as a string, so it is parsed a second time.
				JSONObject report = JSONObject.parseObject(body.getString("body"));
				String channelId = report.getString("channelid");
				// Created once, from the first template message's channel id or, by the first approval
				// report, from this channel's id. Approval reports look their signs up in it.
				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);
				}
				String content = report.getString("content");
				String extNum = report.getString("extNum");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject contentA = new JSONObject();
				JSONArray template = new JSONArray();
				JSONObject temp = new JSONObject();
				// A new client is built for every submission, using the cn-hangzhou region and the
				// channel's key pair.
				DefaultProfile profile = DefaultProfile.getProfile("cn-hangzhou", accessKeyId, accessSecret);
				IAcsClient client = new DefaultAcsClient(profile);
				CommonRequest request = new CommonRequest();
				request.setMethod(MethodType.POST);
				request.setDomain("dysmsapi.aliyuncs.com");
				request.setVersion("2017-05-25");
				// The millisecond timestamp only names the local folder for text parts. Two
				// submissions in the same millisecond share a folder, and existing files there are
				// not rewritten.
				String templateId = String.valueOf(System.currentTimeMillis());
				request.setAction("CreateDigitalSmsTemplate");
				request.putQueryParameter("RegionId", "cn-hangzhou");
				request.putQueryParameter("TemplateName", subject);
				request.putQueryParameter("Remark", "");
				// Runs before the folders are created. A spid or folder name that escapes mmsFile
				// throws IOException, and the whole message is logged as an error with nothing
				// sent.
				resolveInside(mmsFile, spid, templateId);
				File mmsSpId = new File(mmsFile + spid);
				if (!mmsSpId.exists()) {
					mmsSpId.mkdirs();
				}
				File mmsTemId = new File(mmsFile + spid + "/" + templateId);
				if (!mmsTemId.exists()) {
					mmsTemId.mkdirs();
				}
				//处理彩信模板内容
				String singTxt = "";
				// Part numbering is 1-based: the first mmsbody element fills TemplateContents.1.*.
				// Parts of any other type are skipped but still use up their number.
				for (int i = 0; i < jsonContent.size(); i++) {
					contentA = jsonContent.getJSONObject(i);
					int order = i+1;
					if ("txt".equals(contentA.getString("type"))) {
						temp = new JSONObject();
						String txtContent = contentA.getString("body");
						// Turns placeholders such as "{$v1}" into "${v1}" before the text is
						// stored.
						if (txtContent.contains("{$v")) {
							txtContent = replaceAllVar(txtContent);
						}
						singTxt = ReplaceSignUtil.hasSign(txtContent);
						File txt = new File(mmsFile + spid + "/"+templateId+"/att"+order+".txt");
						// FileSize below is read from the file after this write, so it reflects
						// the bytes stored on disk.
						if (!txt.exists()) {
							CreateFileUtil.writeFile(txtContent, mmsFile + spid + "/"+templateId+"/att"+order+".txt");
						}
						// Text parts are encoded with the same helper as the media files and sent
						// as FileContents.
						String send_file = ImageBase64Util.encodeImage(mmsFile + spid + "/"+templateId+"/att"+order+".txt");
						request.putQueryParameter("TemplateContents."+order+".FileSuffix", "txt");
						request.putQueryParameter("TemplateContents."+order+".FileName", "att"+order);
						request.putQueryParameter("TemplateContents."+order+".FileSize", txt.length()+"");
						request.putQueryParameter("TemplateContents."+order+".FileContents", send_file);
					} else if ("video".equals(contentA.getString("type"))) {
						temp = new JSONObject();
						String filename = contentA.getString("body");
						// The returned path is not used. The call serves only to reject a filename
						// or spid that leaves the video folder.
						resolveInside(file_video, spid, filename);
						File filel = new File(file_video + spid + "/" + filename);
						String send_file = ImageBase64Util.encodeImage(file_video + spid + "/" + filename);
						request.putQueryParameter("TemplateContents."+order+".FileSuffix", "mp4");
						request.putQueryParameter("TemplateContents."+order+".FileName", filename);
						request.putQueryParameter("TemplateContents."+order+".FileSize", filel.length()+"");
						request.putQueryParameter("TemplateContents."+order+".FileContents", send_file);
					} else if ("image".equals(contentA.getString("type"))) {
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						resolveInside(file_image, spid, filename);
						File filel = new File(file_image + spid + "/" + filename);
						String send_file = ImageBase64Util.encodeImage(file_image + spid + "/" + filename);
						ContentFile.put("content_data", send_file);
						// A suffix is set only for png, jpg or gif names. Other image names are
						// sent without FileSuffix.
						if (filename.endsWith(".png")) {
							request.putQueryParameter("TemplateContents."+order+".FileSuffix", "png");
						} else if (filename.endsWith(".jpg")) {
							request.putQueryParameter("TemplateContents."+order+".FileSuffix", "jpg");
						} else if (filename.endsWith(".gif")) {
							request.putQueryParameter("TemplateContents."+order+".FileSuffix", "gif");
						}
						request.putQueryParameter("TemplateContents."+order+".FileName", filename);
						request.putQueryParameter("TemplateContents."+order+".FileSize", filel.length()+"");
						request.putQueryParameter("TemplateContents."+order+".FileContents", send_file);
					} else if ("media".equals(contentA.getString("type"))) {
						temp = new JSONObject();
						String filename = contentA.getString("body");
						resolveInside(file_media, spid, filename);
						File filel = new File(file_media + spid + "/" + filename);
						String send_file = ImageBase64Util.encodeImage(file_media + spid + "/" + filename);
						request.putQueryParameter("TemplateContents."+order+".FileSuffix", "mp3");
						request.putQueryParameter("TemplateContents."+order+".FileName", filename);
						request.putQueryParameter("TemplateContents."+order+".FileSize", filel.length()+"");
						request.putQueryParameter("TemplateContents."+order+".FileContents", send_file);
					}
				}
				CommonResponse response = client.getCommonResponse(request);
				String resp = response.getData();
				logger.info("响应："+resp+",url:"+send_url);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("Message");
				JSONObject data = res.getJSONObject("data");
				String desc = "material";
				String MsgID = "";
				String result = "1";
				String time = null;
				// On "OK", MsgID is data.TemplateCode and time is now; on any other code, MsgID
				// carries the error Message and time stays null.
				if ("OK".equals(res.getString("Code"))) {
					MsgID = data.getString("TemplateCode");
					Date d = new Date();
					time = fast2.format(d);
					result = "0";
				} else {
					MsgID = ResMsg;
				}
				// local_template links the result back to the template record that was submitted.
				writerNotify(result, desc, MsgID, time, local_template);
			}else {
				JSONObject body = JSONObject.parseObject(msg);
				JSONArray reports = JSONArray.parseArray(body.getString("body"));
				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);
				}
				JSONObject report;
				if (reports.size() > 0) {
					for (int i = 0; i < reports.size(); i++) {
						report = reports.getJSONObject(i);
						String reportTime = report.getString("timestamp");
						String MsgID = report.getString("template_code");
						String CheckState = report.getString("approval_status");
						// Defaults to now. A non-empty timestamp in either supported format is
						// reformatted to yyyyMMddHHmmss.
						String new_reportTime = fdt.format(new Date());
						if (reportTime != null && !"".equals(reportTime)) {
							Date d = DateUtils.parseDate(reportTime, new String[] {"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
							new_reportTime = fdt.format(d);
						}
						String desc = CheckState;
						String result = "1"; 
						// The sign is stored under the template code wrapped in 【】. With no entry
						// the lookup throws, and the remaining reports in this message are skipped
						// by the outer catch.
						String sign = templateReadThread.template.get("【"+MsgID+"】").trim();
						MsgID = sign + MsgID;
						// Approval status "1" maps to result "2", "2" maps to "1", and anything
						// else counts as pending "0". desc keeps the raw status.
						if ("1".equals(CheckState)) {//审核通过
							result = "2";
						} else if ("2".equals(CheckState)){//审核失败
							result = "1";
						} else {//等待审核
							result = "0";
						}
						writerNotify(result, desc, MsgID, new_reportTime);
					}
				}
			}
		} catch (Exception e) {
			logger.error("报错"+ msg +"_"+e.getMessage(), e);
		}
	}
	
	/**
	 * Both folders are canonicalized, so "../" segments are resolved before the prefix check. For
	 * example, spid "../x" puts spDir outside base and throws. The returned string is built from
	 * the raw arguments, not the canonical path.
	 */
	private static String resolveInside(String base, String spid, String filename) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File spDir = new File(baseDir, String.valueOf(spid)).getCanonicalFile();
		File target = new File(spDir, String.valueOf(filename)).getCanonicalFile();
		if (!spDir.toPath().startsWith(baseDir.toPath()) || !target.toPath().startsWith(spDir.toPath())) {
			throw new IOException("invalid file path: " + spid + "/" + filename);
		}
		return base + spid + "/" + filename;
	}

	/**
	 * Copies text outside placeholders as is and replaces each "{$...}" block with "${v" plus the
	 * text from two characters after the '$' up to '}'. Tracing "A{$v1}B": "{$" at index 1 emits
	 * "${v1}", the characters through '}' are skipped, and the result is "A${v1}B". Null or empty
	 * input returns "".
	 */
	public static String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if (null == tempContent || "".equals(tempContent)) {
			return temp;
		}
		char[] chars = tempContent.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '{' && chars[i+1] == '$') {
				falg = true;
				i++;
			}
			if (falg) {
				if (isAdd) {
					temp = temp + "${v" + tempContent.substring(i+2, Math.max(i+3, tempContent.indexOf('}', i))) + "}";
					isAdd = false;
				} 
			}else {
				temp += chars[i];
			}
			if (chars[i] == '}') {
				falg = false;
				isAdd = true;
			}
		}
		return temp;
	}
		

}
