/*
 * Turns two kinds of gateway message into template notifications: audit-status callbacks, whose
 * body is a JSON array, and template submissions, whose body is an object carrying content. A
 * submission builds a working folder under mmsFile/spid/templateId, where text frames are written
 * and media are copied in from the attached_path subfolders. It zips and Base64-encodes those
 * files and posts them to sendurl plus "/video/template/v1", signed with the MD5 of
 * appkey+appsecret+timestamp. The two paths share the Redis hash "dianxin3", which maps the remote
 * template_id to the signature text: a submission fills it and an audit callback consumes it.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3New2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser{
	/**
	 * LOG
	 */
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * 时间转换工具
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Root of the uploaded media; each media type has its own subfolder, split further by spid.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	
	private static String file_video = file+"video"+File.separator;
	private static String file_image = file+"image"+File.separator;
	private static String file_media = file+"media"+File.separator;
	/**
	 * Working root for template folders, falling back to /data/sms/ZGDX3 when ZGDX3 is not
	 * configured.
	 */
	private static String mmsFile = SystemMessage.getString("ZGDX3","/data/sms/ZGDX3")+File.separator;
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Counts the variables rewritten by replaceAllVar; parseMsg resets it to 1 before and after
	 * each template.
	 */
	Integer varIndex = 1;

	@Override
	public void parseMsg(String msg) {	
		String  templateId =null;
		try {
			logger.info("msg:"+msg);
			// Any message lacking either "content" or "body" is handled as an audit-status
			// callback and returns from within this branch.
			if (!msg.contains("content") || !msg.contains("body")) {
				String result = "1";
				String desc = "";
				
				JSONObject body =  JSONObject.parseObject(msg);
				
				JSONArray reArray = JSONArray.parseArray(body.getString("body"));
					for (int i = 0; i < reArray.size(); i++) {
						JSONObject report = (JSONObject) reArray.get(i);
						 
						String msgID = report.getString("template_id");
						String status = report.getString("status");
						String notifyTime = formatter.format(new Date());
						// Status "0" (approved) yields result "2"; status "2" (rejected) yields
						// result "0"; any other status yields result "1" (under review).
						if ("0".equals(status)) {
							String signtxt = JedisUtil.hget("dianxin3", msgID);
							// A template rejected earlier had its signature moved to
							// "dianxin3fail"+id, so an approval that comes after a rejection still
							// finds it there.
							if (StringUtils.isBlank(signtxt)) {
								signtxt = JedisUtil.get("dianxin3fail"+msgID);
								JedisUtil.del("dianxin3fail"+msgID);
							}
								JedisUtil.hdel("dianxin3", msgID);
								logger.info("hget,key:dianxin3,mapKey:"+msgID+",mapVale:"+signtxt+", and del");
							// The value passed as the notify id has the form
							// "signature,t_id=templateId".
							msgID = signtxt+",t_id="+msgID;
							result = "2";
							desc = "审核通过";
						}else if ("2".equals(status)) {
								logger.info("he,key:dianxin3,mapKey:"+msgID+"and add dianxi3 fail");
								String signtxt = JedisUtil.hget("dianxin3", msgID);
								if (StringUtils.isBlank(signtxt)) {
									signtxt = JedisUtil.get("dianxin3fail"+msgID);
								}
								// Keeps the signature for 259200 seconds so that a later callback
								// for the same template can still resolve it.
								JedisUtil.set("dianxin3fail"+msgID, signtxt);
								JedisUtil.expire("dianxin3fail"+msgID, 259200);
								JedisUtil.hdel("dianxin3", msgID);
								msgID = signtxt+",t_id="+msgID;
							result = "0";
							desc = "审核驳回";
						}else {
							result = "1";
							desc = "审核中";
						}
						writerNotify(result, desc, msgID, notifyTime);
					}
				return;
			}
			JSONObject body =  JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			String sendurl = this.param.getString("sendurl")+"/video/template/v1" ;//发送地址
			String content = report.getString("content");
			String spid = report.getString("spid");
			String appkey = this.param.getString("appkey");
			String appsecret =this.param.getString("appsecret");
			String local_template =report.getString("local_template");
			JSONObject contents =  JSONObject.parseObject(content);
			String Subject = contents.getString("subject");
			String mmsContent = contents.getString("mmsbody");
			JSONArray jsonContent = JSONArray.parseArray(mmsContent);
			Long timestamp = System.currentTimeMillis();
			String sign = MD5Util.getMD5(appkey+appsecret+timestamp);
			Integer n = jsonContent.size();
			File[] files = new File[n];
			// The local template folder is named after the current millisecond, while the zip is
			// named after the separate timestamp that was used in the signature.
			templateId = String.valueOf(System.currentTimeMillis());
			// within throws IOException when spid resolves outside mmsFile; the outer catch logs
			// that and nothing is sent.
			File mmsSpId = new File(within(mmsFile, mmsFile+spid));
			if(!mmsSpId.exists()){
				mmsSpId.mkdirs();
			}
			File mmsTemId = new File(mmsFile+spid+"/"+templateId);
			if(!mmsTemId.exists()){
				mmsTemId.mkdirs();
			}
			JSONObject param = new JSONObject();
			param.put("appkey",appkey);
			param.put("title",Subject);
			param.put("sign", sign);
			param.put("timestamp", timestamp);
			JSONArray material = new JSONArray();
			varIndex = 1;
			String signtxt = null ;
			String template_type ="0";
			//模板类型：0-普通模板，1-含变量的模板
			int frameIndex = 1;
			int fileIndex = 1;
			for (int i = 0; i < jsonContent.size(); i ++) {
				JSONObject contentA = jsonContent.getJSONObject(i);
				JSONObject contentFile = new JSONObject();  
				// Frame files are named "att0"+order+"0" with a 1-based order, so the second item
				// becomes att020.txt.
				int order = i+1;
				File send_file = null;
				if ("txt".equals(contentA.getString("type"))) {  
					fileIndex = 1;
					String txtContent = contentA.getString("body");
		            
		            // Only the first text frame, while no signature has been found yet, has its
		            // signature detected and stripped from the text.
		            if (signtxt == null || "".equals(signtxt)) {
						signtxt = ReplaceSignUtil.hasSign(txtContent);
						txtContent = txtContent.replace(signtxt, "");
					} 
		            // Text holding "{$v" placeholders marks the whole template as type 1 and is
		            // rewritten to "${p...}" form.
		            if (txtContent.contains("{$v")) {
		            	template_type = "1";
		            	 txtContent = replaceAllVar(txtContent);
		            	 
					} 
					File txt = new File(mmsFile+spid+"/"+templateId+"/att0"+order+"0.txt");
					 txt = new File(mmsFile+spid+"/"+templateId+"/att0"+order+"0.txt");
					// An existing text file is kept as it is and is not overwritten.
					if (!txt.exists()) {
						CreateFileUtil.writeFile(txtContent, mmsFile+spid+"/"+templateId+"/att0"+order+"0.txt");
					} 
					files[i] = txt;
					contentFile.put("frameIndex", frameIndex);
					contentFile.put("fileIndex", fileIndex);
					contentFile.put("fileName", "att0"+order+"0.txt");
				}else if("video".equals(contentA.getString("type"))){//video
					fileIndex = 1;
					send_file = copyPic(within(file_video+spid, file_video+spid+"/"+ contentA.getString("body")), mmsFile+spid+"/"+templateId+"/att0"+order+"0.mp4");
					files[i] = send_file;
					contentFile.put("frameIndex", frameIndex);
					contentFile.put("fileIndex", fileIndex);
					contentFile.put("fileName", "att0"+order+"0.mp4");
				}else if("image".equals(contentA.getString("type"))){//image
					fileIndex = 1;
					send_file = copyPic(within(file_image+spid, file_image+spid+"/"+ contentA.getString("body")), mmsFile+spid+"/"+templateId+"/att0"+order+"0.jpg");
					files[i] = send_file;
					contentFile.put("frameIndex", frameIndex);
					contentFile.put("fileIndex", fileIndex);
					contentFile.put("fileName", "att0"+order+"0.jpg");
				}else if("audio".equals(contentA.getString("type")) || "media".equals(contentA.getString("type"))){//audio
					fileIndex = 1;
					send_file = copyPic(within(file_media+spid, file_media+spid+"/"+ contentA.getString("body")), mmsFile+spid+"/"+templateId+"/att0"+order+"0.mp3");
					files[i] = send_file;
					contentFile.put("frameIndex", frameIndex);
					contentFile.put("fileIndex", fileIndex);
					contentFile.put("fileName", "att0"+order+"0.mp3");
				}
				frameIndex ++;
				material.add(contentFile);
			}
			varIndex = 1;
			String zipName = timestamp+".zip";
			CreateFileUtil.zipFile(files, mmsFile+spid+"/"+templateId+"/"+zipName);
			// Once zipped, the loose .smil, .txt, .mp4 and .jpg files are deleted, so .mp3 copies
			// and the zip stay in the folder.
			File[] delFiles = new File(mmsFile+spid+"/"+templateId).listFiles();
			for (File file : delFiles) {
				String name = file.getName().toLowerCase();
				if (name.endsWith(".smil") || name.endsWith(".txt")||name.endsWith(".mp4")||name.endsWith(".jpg")) {
					file.delete();
				}
			}
			String fileZip = ImageBase64Util.encodeImage(mmsFile+spid+"/"+templateId+"/"+zipName);
			param.put("template_type", template_type);
			param.put("template_sign", signtxt);
			param.put("fileZip", fileZip);
			param.put("material", material);
			String resp = HttpClientUtil.post(sendurl,param,"utf-8" );
			logger.info("param:"+material+",响应："+resp+",sendurl:"+sendurl );
			String MsgID = null;
			String result = "1";
			String desc = "material";
			JSONObject res = JSONObject.parseObject(resp);
			// Only the response code "00000" counts as accepted; the template_id it returns
			// becomes the key under which the signature is stored for the audit callbacks.
			if (null != res && ("00000").equals(res.getString("code"))) {
				JedisUtil.hset("dianxin3", res.getString("template_id"), signtxt);
				logger.info("hset,key:dianxin3,mapKey:"+res.getString("template_id")+",mapValue:"+signtxt);
				MsgID = signtxt +",t_id="+res.getString("template_id");
				result = "0";
			}else {
				 // On failure the id field carries the gateway's desc, or the raw response when
				 // that response is not JSON.
				 MsgID = null != res ? res.getString("desc") : resp;
			}  
			String  new_reportTime = fdt.format(new Date());
			writerNotify(result, desc, MsgID, new_reportTime,local_template);
		}catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(), e);
		}
		return;
	}
	
	 /**
	  * Resolves both paths canonically and requires the target to equal the base or lie beneath
	  * it; it returns the original, non-canonical path.
	  */
	 private static String within(String base, String path) throws IOException {
			String root = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			if (!target.equals(root) && !target.startsWith(prefix)) {
				throw new IOException("path outside of " + base + ": " + path);
			}
			return path;
		}

	 /**
	  * Copies the source into a buffer sized to the whole source length, then returns the
	  * destination File whether or not the copy succeeded, since exceptions are only printed.
	  */
	 public File copyPic(String srcpic, String despic) {
			File file1 = new File(srcpic);
			File file2 = new File(despic);
			byte[] b = new byte[(int) file1.length()];
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(file1);
				out = new FileOutputStream(file2);
				int len;
				while ((len = in.read(b)) > 0) {
					out.write(b, 0, len);
				}
				out.flush();
				in.close();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return file2;
		}
	 /**
	  * Replaces each "{$...}" placeholder with "${p...}", keeping the text after "$v" up to the
	  * closing brace, so "Hi {$v1}" becomes "Hi ${p1}".
	  */
	 public String replaceAllVar(String tempContent) {
		    String temp ="";
		    boolean falg = false;
		    boolean isAdd = true;
		    if(null != tempContent && !"".equals(tempContent)){
		    	char [] chars = tempContent.toCharArray();
		    	for(int i=0;i<chars.length;i++){
		    		if(chars[i]=='{'&& chars[i+1]=='$'){
		    			falg = true;
		    			// Skips past '$' so that i+2 points at the first character after "$v".
		    			i++;
		    		}
		    		if(falg){
		    			if(isAdd){
		    				// Math.max keeps at least one character even when no '}' follows.
		    				temp = temp+"${p"+tempContent.substring(i+2, Math.max(i+3, tempContent.indexOf('}', i)))+"}";
		    				isAdd = false;
		    				varIndex++;
		    			}
		    		}else{
		    			temp = temp+chars[i];
		    		}
		    		// A closing brace ends the placeholder and allows the next one to be emitted.
		    		if(chars[i]=='}'){
		    			falg = false;
		    			isAdd = true;
		    		}
		    		
		    	}
		    }
			return temp;
		}
}
