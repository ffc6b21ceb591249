/*
 * Handles messages whose JSON "body" string holds a report. A report with "content" describes an
 * MMS template. Its frames become a multipart post to the configured "auditurl", with attachments
 * read from local folders. On success the returned template id is mapped in Redis to the channel
 * ("mmsMCWX") and to the text signature ("mcwx") that SmsConnection appends when sending. A report
 * without "content" is a review callback listing template states, each passed to writerNotify. Any
 * exception is logged and ends handling of that message.
 */
package cn.com.talrolor.sms.channel.http.template.mmsMCWX;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	 
	 /**
	  * Attachments live under attached_path/<type>/<spid>/<filename>, with one folder per frame
	  * type.
	  */
	 private static String file =  SystemMessage.getString("attached_path")+File.separator;
	 private static String file_video = file+"video"+File.separator;	
	 private static String file_image = file+"image"+File.separator;	
	 private static String file_media = file+"media"+File.separator;	
	
	public void parseMsg(String msg) {
		String info = null;
		try {
			logger.info("msg:"+msg);
			JSONObject body  = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			// The presence of "content" decides between uploading a template and relaying review
			// results.
			if(report.getString("content")!=null){
				HttpClient httpclient = new HttpClient();
				String sendurl = param.getString("auditurl");
				PostMethod post = new PostMethod(sendurl);
				post.getParams().setParameter("http.protocol.content-charset","UTF-8");
				
				String channelId = report.getString("channelid");
				String userId = param.getString("userId");
				String password  = param.getString("password");
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents  = JSONObject.parseObject(content);
				
				
				String name =  contents.getString("subject");
				String mmsContent =  contents.getString("mmsbody");

				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject param_json = new JSONObject();
				JSONObject data = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				List<Part> list = new ArrayList<Part>();
				
				String sign = null;
				Long now = Long.valueOf(System.currentTimeMillis());
				// Frames are numbered "1-1", "1-2" and so on in array order. Types other than txt,
				// video, image and media are skipped but still use up a number.
				for(int i=0;i<jsonContent.size();i++){
					JSONObject contentA = jsonContent.getJSONObject(i);	
					int v = i+1;
					if("txt".equals(contentA.getString("type"))){
						String txtContent =  contentA.getString("body");
						
						// Only text containing "【" sets the signature, and a later text frame
						// overwrites an earlier one. With no such frame, sign stays null.
						if(txtContent.contains("【")){
							sign = ReplaceSignUtil.hasSign(txtContent);
						}
						// Variables written as {$v1} are rewritten to $v1$ by replaceAllVar.
						if(contentA.getString("body").contains("{$v")){
							txtContent = this.replaceAllVar(txtContent);
						}
						
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("frame", "1-"+v);
						ContentFile.put("text", txtContent);
						mmsbody.add(ContentFile);
					}else if("video".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String filename =  contentA.getString("body");
						ContentFile.put("frame", "1-"+v);
						ContentFile.put("fileName", filename);
						// resolveAttachment throws for names that land outside the type folder,
						// which aborts the whole message before anything is posted.
						File send_file = resolveAttachment(file_video, spid, filename);
						list.add(new FilePart(send_file.getName(), send_file));
						// Only video frames also put the File into the frame JSON. In every media
						// case the file itself is sent as its own multipart part.
						ContentFile.put("body", send_file);
						mmsbody.add(ContentFile);
					}else if("image".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String filename =  contentA.getString("body");
						ContentFile.put("frame", "1-"+v);
						ContentFile.put("fileName", filename);
						File send_file = resolveAttachment(file_image, spid, filename);
						list.add(new FilePart(send_file.getName(), send_file));
						mmsbody.add(ContentFile);
					}else if("media".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String filename =  contentA.getString("body");
						ContentFile.put("frame", "1-"+v);
						ContentFile.put("fileName", filename);
						File send_file = resolveAttachment(file_media, spid, filename);
						list.add(new FilePart(send_file.getName(), send_file));
						mmsbody.add(ContentFile);
					}
				}
				
				param_json.put("userId", userId);
				param_json.put("password", password);
				param_json.put("templateName", name);
				data.put("subject", name);
				data.put("content",mmsbody);
				
				param_json.put("data", data);
				
				// The JSON descriptor goes last, after all file parts, as a string part named
				// "data".
				list.add(new StringPart("data", param_json.toJSONString(),"UTF-8"));
		        Part[] parts = new Part[list.size()];
		        for(int i = 0; i < list.size(); i++)
		        {
		        	parts[i] = list.get(i);
		        }
		        MultipartRequestEntity mrp = new MultipartRequestEntity(parts, post.getParams());
		        post.setRequestEntity(mrp);	
				httpclient.executeMethod(post);
				info = new String(post.getResponseBody(),"UTF-8");
				// 日志中隐藏密码
				JSONObject log_json = new JSONObject(new HashMap<String, Object>(param_json));
				log_json.put("password", "******");
				logger.info("Data:"+log_json+",响应："+info+",sendurl:"+sendurl);
				
				JSONObject res = JSONObject.parseObject(info);
				JSONObject head = res.getJSONObject("head");
				JSONObject body2 = res.getJSONObject("body");
				
				String MsgID = head.getString("message");
				String desc = "material";
				String result = "1";
				String time = null;
				// On any other code the id reported stays head.message and the result stays "1".
				if("0".equals(head.getString("code"))){
					MsgID = body2.getString("templateId");
					if(MsgID.length()>0){
						Map<String,String> tem = new HashMap<String,String>();
						tem.put(MsgID, channelId);
						JedisUtil.hmset("mmsMCWX", tem);
					}
					// createRequestJson in SmsConnection appends this signature to every send of
					// this template.
					JedisUtil.hset("mcwx", MsgID, sign);
					result = "0";
				}
	
					Date d = new Date();
					time = fast2.format(d);				
				// Upload outcomes are reported with description "material", a yyyy-MM-dd HH:mm:ss
				// time and the local template id.
				this.writerNotify(result, desc, MsgID, time,local_template);	
				
			}else{
				//模板返回
				String result = "1";
				JSONArray body2  = report.getJSONArray("body");
				for(int i=0;i<body2.size();i++){
					JSONObject b = (JSONObject) body2.get(i);
					String templetId = b.getString("templateId");
					String status = b.getString("status");//模板状态
					String reason = b.getString("msg");//模板不通过原因
					String notifyTime = formatter.format(new Date());
					// Status "1" gives result "2" and "2" gives "0"; anything else gives "1". Each
					// is stamped with a yyyyMMddHHmmss time.
					if("1".equals(status)){
						result="2";
					}else if("2".equals(status)){
						result="0";
					}else{
						result="1";
					}
					this.writerNotify(result, reason, templetId, notifyTime);
				}
			}	
		} catch (Exception e) {
			logger.error("报错"+msg+"_"+e.getMessage(),e);
		}
		
	}
	
	
	// 附件路径须位于对应类型目录之内
	private static File resolveAttachment(String baseDir, String spid, String filename) throws IOException {
		// Canonical paths resolve ".." and links, so the check uses where baseDir+spid+filename
		// really lands; that place must stay inside baseDir.
		File target = new File(baseDir + spid + "/" + filename);
		File base = new File(baseDir).getCanonicalFile();
		if (!target.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("attachment path outside base folder: " + filename);
		}
		return target;
	}

	// 将内容中的 {$vN...} 变量替换为 $vN$
	public String replaceAllVar(String tempContent) {
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if(null != tempContent && !"".equals(tempContent)){
			char[] chars = tempContent.toCharArray();
			for(int i=0;i<chars.length;i++){
				// On "{$" the index moves to '$', and the name starts two places later, after the
				// 'v'. For "Hi {$v1} ok", '$' is at 4 and '}' at 7, so substring(6, 7) is "1" and
				// the output is "Hi $v1$ ok".
				if(chars[i] == '{' && chars[i+1] == '$'){
					falg = true;
					i++;
				}
	
				// Inside a variable nothing is copied except the one $vN$ written on entry. The
				// closing '}' ends the variable.
				if(falg){
					if(isAdd){
						// Math.max keeps at least one character when no '}' follows. In that case
						// the flag never clears, so the rest of the text is dropped.
						temp += "$v"+tempContent.substring(i+2, Math.max(i+3, tempContent.indexOf('}', i)))+"$";
						isAdd = false;
					}
				}else{
					temp += chars[i];
				}
	
				if(chars[i] == '}'){
					falg = false;
					isAdd = true;
				}
			}
	
		}
		// Null or empty input gives "".
		return temp;
	}

}
