/*
 * Parses queued JSON messages and either submits a multimedia message to the remote upload
 * endpoint or turns a review-status callback into a notify record. A message whose inner body has
 * a "content" field is a submission: each mmsbody part becomes a typed entry (text with variables
 * rewritten and the signature cut off, or a video, image or audio file read from the attachment
 * directory and base64-encoded). The request is then signed and posted, and the returned msgID is
 * mapped to its signature in the Redis hash "dianxin2". A message without "content" is a callback
 * that reads that hash back and reports the review state. Both paths end in writerNotify.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.Base64Encoder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * Gives the submission path a notify time with separators; the callback path uses the compact
	 * formatter below.
	 */
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Root attachment directory from the "attached_path" setting. Files are looked up as subfolder
	 * + spid + "/" + filename.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator ;
	private static String file_video =file + "video" + File.separator;
	private static String file_image =file + "image" + File.separator;
	private static String file_media =file + "media" + File.separator;

	/**
	 * Created on the first submission with that message's channelid and reused for every later
	 * message on this instance. Its template map turns a signature into an
	 * "app_id_access_token_appSecret" string.
	 */
	private MMSTemplateReadThread templateReadThread = null;

	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			// The report is a JSON string nested in the "body" field, so it is parsed a second
			// time.
			String rest = body.getString("body");

			JSONObject report = JSONObject.parseObject(rest);
			if (report.getString("content") != null) {
				String channelId = report.getString("channelid");
				if (templateReadThread == null) {
					templateReadThread = new MMSTemplateReadThread(channelId);
				}
				// Endpoint and default credentials come from the inherited param object. A
				// matching signature entry can replace the credentials after the loop.
				String sendurl = param.getString("sendurl") + "/upload";
				String app_id = param.getString("app_id");
				String appSecret = param.getString("appSecret");
				String access_token = param.getString("access_token");
				
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String title = contents.getString("subject");
				JSONArray jsonContent = contents.getJSONArray("mmsbody");
				JSONObject param_json = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				String signtxt = null;
				String sign_param =null;
				// Each part's index becomes its entry name. A part of unknown type is skipped but
				// still uses up its index, so parts txt, other, image give names "0" and "2".
				for (Integer i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					JSONObject ContentFile = new JSONObject();
					if ("txt".equals(contentA.getString("type"))) {
						String txtContent = contentA.getString("body");
						// Placeholders are rewritten before the signature is cut. The cut offset
						// below is measured on the original body, not on the rewritten text.
						if(txtContent.contains("{$v")) {
							txtContent= replaceAllVar(txtContent);
						}
						if (contentA.getString("body").contains("】")) {
							Integer index = contentA.getString("body").indexOf('】');
							txtContent = txtContent.substring(index + 1);// 读取正文内容
						}
						// Only the first text part that yields a signature sets signtxt and
						// sign_param; later text parts leave them unchanged.
						if (signtxt == null || "".equals(signtxt)) {
							signtxt = ReplaceSignUtil.hasSign(contentA.getString("body"));
							sign_param =templateReadThread.template.get(signtxt);
						}
						ContentFile.put("type", "txt");
						ContentFile.put("name", i.toString());
						ContentFile.put("source", "txt");
						ContentFile.put("content", txtContent);
						mmsbody.add(ContentFile);
					} else if ("video".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						// A video ending in neither .mp4 nor .3gp is still sent, but its entry has
						// no type key.
						if(filename.endsWith(".mp4")) {
							ContentFile.put("type", "mp4");
						}else if(filename.endsWith(".3gp")) {
							ContentFile.put("type", "3gp");
						}	
						ContentFile.put("name", i.toString());
						ContentFile.put("source", "file");
						// resolveInBase rejects the path before the file is read, so a filename
						// cannot reach outside the video folder.
						String send_file = ImageBase64Util.encodeImage(resolveInBase(file_video, spid, filename));
						ContentFile.put("content", send_file);
						mmsbody.add(ContentFile);
					} else if ("image".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						// ".jpeg" is sent as type "jpg"; other extensions leave the type unset.
						if(filename.endsWith(".png")) {
							ContentFile.put("type", "png");
						}else if(filename.endsWith(".jpeg")) {
							ContentFile.put("type", "jpg");
						}else if(filename.endsWith(".gif")) {
							ContentFile.put("type", "gif");
						}else if(filename.endsWith(".jpg")) {
							ContentFile.put("type", "jpg");
						}
						ContentFile.put("name", i.toString());
						ContentFile.put("source", "file");
						String send_file = ImageBase64Util.encodeImage(resolveInBase(file_image, spid, filename));
						ContentFile.put("content", send_file);
						mmsbody.add(ContentFile);
					} else if ("media".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");						
						// Audio is always labelled mp3, whatever the file extension.
						ContentFile.put("type", "mp3");
						ContentFile.put("name", i.toString());
						ContentFile.put("source", "file");
						String send_file = ImageBase64Util.encodeImage(resolveInBase(file_media, spid, filename));
						ContentFile.put("content", send_file);
						mmsbody.add(ContentFile);
					}
				}

				// The template value is split on "_" in the order app_id, access_token, appSecret.
				// For example, "a_t_s" gives app_id a, access_token t and appSecret s.
				if (StringUtils.isNotBlank(sign_param)) {
					String[] sign_params = sign_param.split("_");
					app_id = sign_params[0];
					access_token = sign_params[1];
					appSecret = sign_params[2];
				}
				// The list is serialized once, so the signed text and the posted field are
				// identical.
				String list = JSONObject.toJSONString(mmsbody);
				// Unix time in seconds.
				String time_stamp = Long.toString(System.currentTimeMillis() / 1000);
				// The keys are joined as key=value pairs in alphabetical order, with appSecret
				// passed as the key argument. The result's UTF-8 bytes are then Base64-encoded to
				// form sign.
				String HMAC_SHA1 = HMAC_SHA1Util
						.HMAC_SHA1("access_token=" + access_token + "&app_id=" + app_id + "&list=" + list + "&time_stamp="
								+ time_stamp + "&title=" + title, appSecret);
				String sign = String.valueOf(Base64Encoder.encode(HMAC_SHA1.getBytes("UTF-8")));
				param_json.put("app_id", app_id);
				param_json.put("access_token", access_token);
				param_json.put("time_stamp", time_stamp);
				param_json.put("sign", sign);
				param_json.put("title", title);
				param_json.put("type", "1");
				param_json.put("list", list);
				String resp = HttpClientUtil.post(sendurl, param_json, "utf-8");
				// 日志中不输出 access_token
				JSONObject log_json = new JSONObject(param_json);
				log_json.remove("access_token");
				logger.info("参数:" + log_json + ",响应：" + resp + ",sendurl:" + sendurl);
				JSONObject res = JSONObject.parseObject(resp);
				String desc = "material";
				String result = "1";
				String time = null;
				// On success the id sent on is signature + remote msgID, for example "X" + "123"
				// gives "X123", and result becomes "0". On failure the id is replaced by resMsg
				// and result stays "1".
				String	msgID = signtxt + res.getString("msgID");

				if (StringUtils.isNotBlank(res.getString("msgID"))) {
					// Keyed by the bare remote msgID so the callback path can find the signature
					// again.
					JedisUtil.hset("dianxin2", res.getString("msgID"), signtxt);
					result = "0";
				} else {
					msgID = res.getString("resMsg");
				}
				Date d = new Date();
				time = fast2.format(d);
				writerNotify(result, desc, msgID, time, local_template);
			} else {
				String result = "1";
				String desc = "";
				String msgID = report.getString("msgID");
				// The hash lookup restores the same signature-prefixed id that the submission path
				// reported.
				if (StringUtils.isNotBlank(msgID)) {
					String signtxt = JedisUtil.hget("dianxin2", msgID);
					msgID = signtxt + msgID;
				}
				String status = report.getString("status");
				String notifyTime = formatter.format(new Date());
				// Status "1" gives result "2" (approved) and removes the hash entry. Status "-1"
				// gives "0" (failed). Any other value, including a missing one, gives "1"
				// (pending) and keeps the entry for later callbacks.
				if ("1".equals(status)) {
					// Deletes by the bare msgID from the report, not by the prefixed id.
					JedisUtil.hdel("dianxin2", report.getString("msgID"));
					result = "2";
					desc = "审核通过";
				} else if ("-1".equals(status)) {
					result = "0";
					desc = "审核失败";
				} else {
					result = "1";
					desc = "审核中";
				}
				writerNotify(result, desc, msgID, notifyTime);
			}
		} catch (Exception e) {
			// Any failure on either path is only logged with the raw message, and no notify is
			// written.
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Builds base + spid + "/" + filename and canonicalizes both it and base. It throws
	 * IOException unless the target lies under base, and otherwise returns the uncanonicalized
	 * path.
	 */
	private static String resolveInBase(String base, String spid, String filename) throws IOException {
		String path = base + spid + "/" + filename;
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("文件路径不在附件目录内: " + path);
		}
		return path;
	}

	/**
	 * Copies text and replaces each "{$...}" placeholder with "$param0" + the character two places
	 * after "$" + "$". Tracing "a{$v1}b": 'a' is copied, "{$" sets the flag and emits "$param01$",
	 * the characters up to "}" are skipped, and 'b' is copied, giving "a$param01$b". Null or empty
	 * input returns "".
	 */
	public String replaceAllVar(String tempContent) {
		String temp = "";  
          boolean falg = false;  
          boolean isAdd = true;  
		 if(null!=tempContent && !"".equals(tempContent)){  
	          char[] chars = tempContent.toCharArray();  
	          for (int i = 0; i < chars.length; i++) {  
	              if(chars[i]=='{' && chars[i+1]=='$'){  
	                  falg= true;  
	                  i++;  
	              }  
	              if(falg){  
	                  if(isAdd){  
	                      temp+="$param0"+chars[i+2]+"$";  
	                      isAdd=false;  
	                  }  
	              }  
	              else 
	                  temp+=chars[i];  
	              if(chars[i]=='}'){  
	                  falg= false;  
	                  isAdd=true;  
	              }  
	          }  
		 }  
		return temp;
	}

}
