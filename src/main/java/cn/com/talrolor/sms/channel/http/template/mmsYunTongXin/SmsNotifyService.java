/*
 * Handles two kinds of messages for a multimedia-message channel. A message whose raw text
 * contains both "content" and "channelid" is a template submission: its frames become an indexed
 * content list, text variables are rewritten, and attachment files are read and encoded. That list
 * is posted to the configured sendurl, and the outcome goes to writerNotify. Any other message is
 * read as a batch of template review reports, each mapped to a result code and passed to
 * writerNotify. parseMsg catches and logs every exception, so nothing is thrown to the caller.
 */
package cn.com.talrolor.sms.channel.http.template.mmsYunTongXin;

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

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Digits-only timestamp form used only for report notify times; the submission path uses
	 * fast2's dashed form instead.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	 /**
     * 附件地址
     */
    private static String file = SystemMessage.getString("attached_path")+File.separator;
    /**
     * Subfolders of the attachment root, which is read once at class load from attached_path;
     * attachmentPath appends a spid folder and a file name to one of these.
     */
    private static String file_video = file+"video"+File.separator;
    private static String file_image = file+"image"+File.separator;
    private static String file_media = file+"media"+File.separator;
	
	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			// The branch is chosen by plain substring search on the raw text, so any message
			// containing both words anywhere is treated as a submission.
			if (msg.contains("content")&&msg.contains("channelid")) {
				//req
				String rest = body.getString("body");
				JSONObject report = JSONObject.parseObject(rest);
				// Connection settings come from param, inherited from LogParser; the password is
				// posted as its MD5 hash.
				String sendurl = param.getString("sendurl");
				String account = param.getString("account");
				String password = cn.com.talrolor.sms.channel.util.MD5Util.getMD5(param.getString("password"));
				
				String content = report.getString("content");
				String spid = report.getString("spid");
				// local_template is never sent to the provider; it is only handed to writerNotify
				// together with the outcome.
				String local_template = report.getString("local_template");
				String is_index = report.getString("is_index");
				JSONObject contents = JSONObject.parseObject(content);
				String title = contents.getString("subject");
				JSONArray jsonContent = contents.getJSONArray("mmsbody");
				JSONObject param_json = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				// Every entry gets an index "frame_file"; the two counters and the has-flags below
				// decide when a new frame starts.
				int frameIndex = 1;
				int fileIndex = 1;
				String upType = "";
				String index = "";
				boolean hasImageOrVideo = false;
				boolean hasText = false;
				for (Integer i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					JSONObject ContentFile = new JSONObject();
					// With is_index "1", every element gets its own frame, so [txt, image, txt]
					// yields indexes 1_1, 2_1 and 3_1.
					if ("1".equals(is_index)) {
						index = frameIndex + "_" + 1;
						if ("txt".equals(contentA.getString("type"))) {
							upType = "txt";
							String txtContent = contentA.getString("body");
							if (txtContent.contains("{$v")) {
								txtContent = replaceAllVar(txtContent);
							}
							ContentFile.put("index", index);
							ContentFile.put("content", txtContent);
							mmsbody.add(ContentFile);
						} else if ("video".equals(contentA.getString("type"))) {
							upType = "video";
							String filename=contentA.getString("body");
							ContentFile.put("name", filename);
							ContentFile.put("index", index);
							String send_file = ImageBase64Util.encodeImage(attachmentPath(file_video, spid, filename));
							ContentFile.put("content", send_file);
							mmsbody.add(ContentFile);
						}else if("image".equals(contentA.getString("type"))){
							upType = "image";
							String filename=contentA.getString("body");
							ContentFile.put("name", filename);
							ContentFile.put("index", index);
							String send_file = ImageBase64Util.encodeImage(attachmentPath(file_image, spid, filename));
							ContentFile.put("content", send_file);
							mmsbody.add(ContentFile);
						}else if("media".equals(contentA.getString("type"))){
							upType = "media";
							String filename=contentA.getString("body");
							ContentFile.put("name", filename);
							ContentFile.put("index", index);
							String send_file = ImageBase64Util.encodeImage(attachmentPath(file_media, spid, filename));
							ContentFile.put("content", send_file);
							mmsbody.add(ContentFile);
						}
						// frameIndex advances even when the type matched no branch, so an unknown
						// element adds no entry but leaves a gap in frame numbers.
						frameIndex++;
					} else {
						// Otherwise a frame holds at most one text and one file. For [txt, image,
						// txt, image], the second txt finds hasText set and starts frame 2, giving
						// 1_1, 1_2, 2_1, 2_2. Two images in a row split as 1_1 and 2_1.
						if ("txt".equals(contentA.getString("type"))) {
							if (hasText || "txt".equals(upType)) {
								frameIndex++;
								fileIndex = 1;
								if(hasImageOrVideo){
									hasImageOrVideo=false;
								}
							}else{
								hasText=true;
							}
							index = frameIndex + "_" + fileIndex;
							
							upType = "txt";
							String txtContent = contentA.getString("body");
							if (txtContent.contains("{$v")) {
								txtContent = replaceAllVar(txtContent);
							}
							ContentFile.put("index", index);
							ContentFile.put("content", txtContent);
							mmsbody.add(ContentFile);
						} else if ("video".equals(contentA.getString("type"))) {
							// Video, image and media share the hasImageOrVideo flag and all set
							// upType to "image", so any two of them in a row fall into separate
							// frames.
							if (hasImageOrVideo || "image".equals(upType)) {
								frameIndex++;
								fileIndex = 1;
								if(hasText){
									hasText=false;
								}
							}else{
								hasImageOrVideo=true;
							}
							index = frameIndex + "_" + fileIndex;
							upType = "image";
							String filename=contentA.getString("body");
							ContentFile.put("name", filename);
							ContentFile.put("index", index);
							String send_file = ImageBase64Util.encodeImage(attachmentPath(file_video, spid, filename));
							ContentFile.put("content", send_file);
							mmsbody.add(ContentFile);
						}else if("image".equals(contentA.getString("type"))){
							if (hasImageOrVideo || "image".equals(upType)) {
								frameIndex++;
								fileIndex = 1;
								if(hasText){
									hasText=false;
								}
							}else{
								hasImageOrVideo=true;
							}
							index = frameIndex + "_" + fileIndex;
							upType = "image";
							String filename=contentA.getString("body");
							ContentFile.put("name", filename);
							ContentFile.put("index", index);
							String send_file = ImageBase64Util.encodeImage(attachmentPath(file_image, spid, filename));
							ContentFile.put("content", send_file);
							mmsbody.add(ContentFile);
						}else if("media".equals(contentA.getString("type"))){
							if (hasImageOrVideo || "image".equals(upType)) {
								frameIndex++;
								fileIndex = 1;
								if(hasText){
									hasText=false;
								}
							}else{
								hasImageOrVideo=true;
							}
							index = frameIndex + "_" + fileIndex;
							upType = "image";
							String filename=contentA.getString("body");
							ContentFile.put("name", filename);
							ContentFile.put("index", index);
							String send_file = ImageBase64Util.encodeImage(attachmentPath(file_media, spid, filename));
							ContentFile.put("content", send_file);
							mmsbody.add(ContentFile);
						}					
						// fileIndex also advances for unknown types, so the next entry in the same
						// frame skips a number.
						fileIndex++;
					}
				}
				param_json.put("account", account);
				param_json.put("password", password);
				param_json.put("title", title);
				param_json.put("cmdId", "001");
				param_json.put("content", mmsbody);
				// The body carries account, hashed password, title from subject, cmdId "001" and
				// the built content array.
				String resp = HttpClientUtil.post(sendurl, param_json.toJSONString(), "utf-8");
				logger.info("参数:"+param_json.toJSONString()+",响应："+resp+",sendurl:" + sendurl);
				JSONObject res = JSONObject.parseObject(resp);
				String resCode = res != null ? res.getString("result") : null;
				String desc = "material";
				String result = "1";
				String time = null;
				String msgID ;
				// Success needs a parsed response whose result is "0"; msgID is then templateNo.
				// Otherwise msgID is the provider's msg text, or null when the response did not
				// parse, and result stays "1".
				if (res != null && "0".equals(resCode)) {
					msgID = res.getString("templateNo");
					result="0";
				} else {
					msgID = res != null ? res.getString("msg") : null;
				}
				Date d = new Date();
				time = fast2.format(d);
				writerNotify(result, desc, msgID, time, local_template);
			}else{
				//报告
				String result = "1";
				String desc = "";
				
				// Report path: each entry under supsmstempreport.reports is keyed by its
				// mmsProductId.
				JSONObject supsmstempreport = JSONObject.parseObject(body.getString("supsmstempreport"));
				JSONArray reports = JSONArray.parseArray(supsmstempreport.getString("reports"));
				for (int i = 0; i < reports.size(); i++) {
					JSONObject report = JSONObject.parseObject(reports.getString(i));
					String msgID = report.getString("mmsProductId");
					String status = report.getString("code");
					String notifyTime = formatter.format(new Date());
					// Provider code 26 maps to result "2" (approved) and 23 to "0" (failed); every
					// other code maps to "1" (pending).
					if("26".equals(status)){
						result="2";
						desc = "审核通过";
					}else if("23".equals(status)){
						result="0";
						desc = "审核失败";
					}else{
						result="1";
						desc = "审核中";
					}
					writerNotify(result,desc,msgID,notifyTime);
				}
			}
		} catch (Exception e) {
			// Exceptions from either path end here, so reports written before a failing entry stay
			// written and the remaining ones are skipped.
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Canonicalizes the base folder, base+spid and the full path, and throws IOException unless
	 * each lies inside the previous one. For example, a filename of "../../x" or a spid of "../y"
	 * is refused. It returns the path as built, not the canonical form.
	 */
	private static String attachmentPath(String baseDir, String spid, String filename) throws IOException {
		String path = baseDir + spid + "/" + filename;
		File base = new File(baseDir).getCanonicalFile();
		File spidDir = new File(baseDir + spid).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!spidDir.toPath().startsWith(base.toPath()) || !target.toPath().startsWith(spidDir.toPath())) {
			throw new IOException("attachment path outside of directory: " + path);
		}
		return path;
	}

	/* 将每个 {$...} 变量替换为 ${1,20} */
	public String replaceAllVar(String tempContent) {
		// Null or empty input returns the empty string.
		String temp = "";
		boolean falg = false;
		boolean isAdd =true;
		if (null == tempContent || "".equals(tempContent)) {
			return temp;
		}
		char[] chars = tempContent.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// On "{$", skip the '$', emit "${1,20}" once, and drop characters until the closing
			// '}'. For example, "Hi {$name}!" becomes "Hi ${1,20}!". An unclosed "{$x" swallows
			// the rest of the text into one placeholder.
			if (chars[i] == '{' && i + 1 < chars.length && chars[i + 1] == '$') {
				falg = true;
				i += 1;
			}
			if (falg) {
				if (isAdd) {
					temp += "${1,20}";
					isAdd = false;
				}
			} else {
				temp += chars[i];
			}
			// The closing '}' of a variable is itself dropped because falg is still true when it
			// is checked above; a '}' outside a variable is kept.
			if (chars[i] == '}') {
				falg = false;
				isAdd =true;
			}
		}
		return temp;
	}

}
