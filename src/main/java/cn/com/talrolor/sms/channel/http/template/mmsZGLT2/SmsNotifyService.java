/*
 * Handles template messages that arrive as JSON with a nested body string. When that body has
 * content, it builds a multimedia template audit request. Text frames lose their bracketed
 * signature and have their {$...} placeholders numbered, while media frames are attached as files
 * from per-type folders under attached_path. It then resolves a signId, sends a multipart post,
 * and records the reply through writerNotify. Without content, the body is an audit status
 * callback whose state is mapped to a result for writerNotify. varIndex is instance state advanced
 * by replaceAllVar, so parseMsg resets it around each template.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT2;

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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory
			.getLogger(SmsNotifyService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Root folder read from SystemMessage once at class load; each media file must sit in the
	 * matching type folder below it, inside a further spid subfolder.
	 */
	private static String file = SystemMessage.getString("attached_path")
			+ File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	/**
	 * Created lazily from the channelid of the first content message and reused afterwards, even
	 * for messages with another channelid; its template map supplies a signature id.
	 */
	private MMSTemplateReadThread templateReadThread = null;
	/**
	 * Next placeholder number for replaceAllVar; it counts across all text frames of one template.
	 */
	Integer varIndex = 1;

	public void parseMsg(String msg) {
		String info = null;
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			if (report.getString("content")!=null) {
				String channelId = report.getString("channelid");
				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);
				}
				HttpClient httpclient = new HttpClient();
				String sendurl = this.param.getString("sendurl");
				sendurl += "/api/mms/auditSubmit";
				PostMethod post = new PostMethod(sendurl);
				post.getParams().setParameter("http.protocol.content-charset", "UTF-8");
				String appKey = this.param.getString("appKey");
				String secret = this.param.getString("secret");
				String sync = this.param.getString("sync");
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
				String sign=null;
				// Numbering restarts at 1 for each template.
				varIndex = 1;
				for(int i = 0;i<jsonContent.size();i++){
					JSONObject contentA = jsonContent.getJSONObject(i);
					// v is the 1-based position of the item within mmsbody.
					int v = i+1;
					if("txt".equals(contentA.getString("type"))){
						String txtContent = contentA.getString("body");
						//截取签名并从正文中去除
						if(txtContent.contains("【")){
							// sign runs from the first 【 through the first 】, so "【X】hi" gives
							// sign "【X】" and text "hi"; if several text frames carry brackets, the
							// last one sets sign.
							sign=txtContent.substring(txtContent.indexOf("【"), txtContent.indexOf("】")+1);
							txtContent=txtContent.replace(sign, "");
							logger.info("+++++sign:"+sign);
						}
						// The check looks at the original body, but the replacement runs on the
						// text with the signature already removed.
						if(contentA.getString("body").contains("{$v")){
							txtContent = replaceAllVar(txtContent);
						}
						JSONObject ContentFile = new JSONObject();
						// With more than two items each frame is labelled "v-1" (the third item
						// gives "3-1"); with two or fewer it is "1-v" (the second item gives
						// "1-2").
						if (jsonContent.size()>2) {
							ContentFile.put("frame", v+"-1");
						} else {
							ContentFile.put("frame", "1-"+v);
						}
						ContentFile.put("text", txtContent);
						mmsbody.add(ContentFile);
					}else if("video".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						if (jsonContent.size()>2) {
							ContentFile.put("frame", v+"-1");
						} else {
							ContentFile.put("frame", "1-"+v);
						}
						ContentFile.put("fileName", filename);
						// Video frames also carry the File object under body, which image and
						// media frames do not.
						File send_file = attachedFile(file_video, file_video + spid+"/"+filename);
						// Each file becomes a multipart part named after the file, and all of them
						// are added before the Data part.
						list.add(new FilePart(send_file.getName(),send_file));
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					}else if("image".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						if (jsonContent.size()>2) {
							ContentFile.put("frame", v+"-1");
						} else {
							ContentFile.put("frame", "1-"+v);
						}
						ContentFile.put("fileName", filename);
						File send_file = attachedFile(file_image, file_image + spid+"/"+filename);
						list.add(new FilePart(send_file.getName(),send_file));
						mmsbody.add(ContentFile);
					}else if("media".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						if (jsonContent.size()>2) {
							ContentFile.put("frame", v+"-1");
						} else {
							ContentFile.put("frame", "1-"+v);
						}
						ContentFile.put("fileName", filename);
						File send_file = attachedFile(file_media, file_media + spid+"/"+filename);
						list.add(new FilePart(send_file.getName(),send_file));
						mmsbody.add(ContentFile);
					}
				}

				// Reset again so the counter does not carry over to a later call.
				varIndex = 1;
				Long ts = System.currentTimeMillis();
				//优先使用内容中的signId,其次本地模板中的签名,最后使用redis中的签名
				String signId = contents.getString("signId");
				if(StringUtils.isBlank(signId)){
					signId = StringUtils.trim(templateReadThread.template.get(sign));
					if(StringUtils.isBlank(signId)){
						//处理签名报备审核通过后上行签名
						signId = JedisUtil.hget("mms_pass_sign", sign+"_"+channelId);
					}
				}
				// With no signId from any source, the template is not submitted and writerNotify
				// is not called.
				if(StringUtils.isBlank(signId)){
					logger.error("mmsZGLT SmsNotifyService:" + sign + "：远程签名id为空");
					return;
				}
				// Same authentication scheme as the send path: MD5 of appKey, ts and secret in
				// that order.
				String authenticator = MD5Util.getMD5(appKey+ts+secret);

				param_json.put("appKey", appKey);
				param_json.put("authenticator", authenticator);
				param_json.put("ts", ts+"");
				param_json.put("title", name);
				param_json.put("signId", signId);
				param_json.put("sync", sync);
				param_json.put("content", mmsbody);
				
				// All JSON fields travel in a single form part named Data, appended after the file
				// parts.
				StringPart Data = new StringPart("Data",param_json.toJSONString(),"UTF-8");
				list.add(Data);
				Part[] part = new Part[list.size()];
				for(int i = 0;i<list.size();i++){
					part[i] = (Part) list.get(i);
				}
				MultipartRequestEntity mrp = new MultipartRequestEntity(part,post.getParams());
				post.setRequestEntity(mrp);
				httpclient.executeMethod(post);
				info = new String(post.getResponseBody(), "UTF-8");
				logger.info("Data" + param_json + ",响应：" + info + ",sendurl:"+sendurl);
				String ResMsg = "";
				String MsgID = "";
				JSONObject res = JSONObject.parseObject(info);
				ResMsg = res.getString("msg");
				String desc = "material";
				String result = "1";
				String time = null;
				// Code "0000" gives result "0" and the gateway's mmsId; otherwise result "1", with
				// the msg text placed in the id slot.
				if ("0000".equals(res.getString("code"))) {
					result = "0";
					MsgID = res.getString("mmsId"); //获取具体返回的msgid
				}else{
					MsgID = ResMsg;
				}
				Date d = new Date();
				time = fast2.format(d);
				// The five-argument writerNotify also passes local_template; the callback branch
				// below uses the four-argument form.
				writerNotify(result, desc, MsgID, time,local_template);
			}else{
				String result = "1";
				String templetId = report.getString("mmsId");
				String status = report.getString("state");
				String reason = report.getString("reason");
				String notifyTime = formatter.format(new Date());
				// State "80" gives result "2", "99" or "60" gives "0", and any other state gives
				// "1"; the template id comes from mmsId and the time is the processing time.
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
			// Any failure, including a parse error or a file refused by attachedFile, is only
			// logged with the raw message and no notification is written.
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}

	}

	/**
	 * Compares canonical paths and throws IOException unless the target lies inside base; adding
	 * the separator stops a sibling folder such as image2 from matching image. A filename like
	 * "../video/a.mp4" under the image folder resolves outside it and is refused.
	 */
	private static File attachedFile(String base, String pathname) throws IOException {
		File target = new File(pathname);
		String basePath = new File(base).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("file not under " + base + ": " + pathname);
		}
		return target;
	}

	/**
	 * Replaces each {$...} span with #p_N#, taking N from varIndex and advancing it once per span,
	 * and copies every other character. With varIndex 1, "Hi {$v1}, code {$v2}" becomes "Hi #p_1#,
	 * code #p_2#". Null or empty input returns an empty string.
	 */
	public String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if (null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '{' && chars[i + 1] == '$') {
					falg = true;
					// Skips the $ so the marker is emitted on the next check while the span is
					// open.
					i++;
				}
				if (falg == true) {
					if (isAdd) {
						temp += "#p_" + varIndex + "#";
						isAdd = false;
						// Advances the shared counter, so the next span, in this frame or a later
						// one, gets the next number.
						Integer varIndex = this.varIndex++;
					}
				} else {
					temp += chars[i];
				}
				// The closing brace ends the span; this check comes after the copy step, so the
				// brace itself is never copied.
				if (chars[i] == '}') {
					falg = false;
					isAdd = true;
				}
			}
		}
		return temp;
	}

}
