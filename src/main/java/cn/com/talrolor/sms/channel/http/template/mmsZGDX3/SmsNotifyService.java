/*
 * Parses channel messages in two shapes. When the raw text contains both "content" and "body", the
 * body is treated as a template submission. Each frame of its "mmsbody" array is written or copied
 * into an mmsFile/spid/templateId working folder, and the frames are zipped. The loose frame files
 * are then deleted, and the zip is Base64-encoded and posted with an MD5 signature; the reply code
 * decides the writerNotify result. Otherwise the body is a JSON array of audit results, and each
 * one is mapped to a result and description for writerNotify.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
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

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles two message shapes: a template submission (a "body" holding "content") is packed into a
 * zip and posted; otherwise the "body" is read as a JSON array of template audit results.
 */
public class SmsNotifyService extends LogParser{

	private static Logger logger= LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd=FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Base folder for attachments; video and image frames are read from its video and image
	 * subfolders under spid and the frame body.
	 */
	private static String file=SystemMessage.getString("attached_path")+File.separator;
	private static String file_video=file+"video"+File.separator;
	private static String file_image=file+"image"+File.separator;
	/**
	 * Working root for packaging, defaulting to /data/sms/ZGDX3 when ZGDX3 is not configured.
	 */
	private static String mmsFile = SystemMessage.getString("ZGDX3","/data/sms/ZGDX3")+File.separator;
	/**
	 * Per-instance formatter used for audit notify times, unlike the static FastDateFormat fields.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	
	@Override
	public void parseMsg(String msg) {
		String templateId = null;
		try {
			logger.info("msg:"+msg);
			// The branch is chosen by substring tests on the raw text, so any message containing
			// both words takes the submission path.
			if (msg.contains("content") && msg.contains("body")) {
				JSONObject body = JSONObject.parseObject(msg);
				JSONObject report = JSONObject.parseObject(body.getString("body"));
				String sendurl = this.param.getString("sendurl")+"/video/template/v1";
				String content = report.getString("content");//模板内容
				String spid = report.getString("spid");//路径
				String appkey=this.param.getString("appkey");
				String appsecret=this.param.getString("appsecret");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String Subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				Long timestamp = System.currentTimeMillis();
				// The sign is the MD5 of appkey, appsecret and the millisecond timestamp joined as
				// text, e.g. key "a", secret "b", time 123 hash "ab123"; the same timestamp is
				// sent alongside it.
				String sign = MD5Util.getMD5(appkey+appsecret+timestamp);
				Integer n = jsonContent.size();
				File[] files = new File[n];
				// The current millisecond time names the template folder, so two submissions for
				// one spid in the same millisecond share a folder.
				templateId = String.valueOf(System.currentTimeMillis());//模板名称
				//临时文件路径
				resolveInside(mmsFile, spid);
				File mmsSpId = new File(mmsFile+spid);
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
				param.put("sign",sign);
				param.put("timestamp",timestamp);
				JSONArray material = new JSONArray();
				// replaceAllVar increments this once per placeholder, so it starts from 1 for each
				// submission.
				varIndex=1;
				// Takes the first non-empty result of ReplaceSignUtil.hasSign over the txt frames;
				// it later prefixes MsgID.
				String signtxt = null;
				for(int i=0;i<jsonContent.size();i++){
					JSONObject contentA = jsonContent.getJSONObject(i);
					JSONObject contentFile = new JSONObject();
					// Frame numbers are 1-based and go into file names, e.g. index 0 gives
					// att010.txt and index 11 gives att0120.txt.
					int order = i+1;
					if("txt".equals(contentA.getString("type"))){
						String txtContent = contentA.getString("body");
						txtContent = replaceAllVar(txtContent);//替换变量
						File txt = new File(mmsFile+spid+"/"+templateId+"/att0"+order+"0.txt");
						txt = new File(mmsFile+spid+"/"+templateId+"/att0"+order+"0.txt");
						// An existing file for this frame is kept rather than rewritten.
						if(!txt.exists()){
						CreateFileUtil.writeFile(txtContent, mmsFile+spid+"/"+templateId+"/att0"+order+"0.txt");
						}
						if(signtxt==null || "".equals(signtxt)){
							signtxt=ReplaceSignUtil.hasSign(txtContent);
						}
						files[i] = txt;
						contentFile.put("frameIndex", order);
						contentFile.put("fileName", "att0"+order+"0.txt");
					}else if("video".equals(contentA.getString("type"))){
						// Rejects a body that would resolve outside the video folder before
						// anything is copied.
						resolveInside(file_video, spid+"/"+contentA.getString("body"));
						// The copy is always stored as .mp4, while the reported fileName uses the
						// frame's extType.
						File send_file=copyPic(file_video+spid+"/"+contentA.getString("body"), mmsFile+spid+"/"+templateId+"/att0"+order+"0.mp4");
						files[i] = send_file;;
						contentFile.put("frameIndex", order);
						contentFile.put("fileName", "att0"+order+"0."+contentA.getString("extType"));
					}else if("image".equals(contentA.getString("type"))){
						resolveInside(file_image, spid+"/"+contentA.getString("body"));
						File send_file=copyPic(file_image+spid+"/"+contentA.getString("body"), mmsFile+spid+"/"+templateId+"/att0"+order+"0.jpg");
						files[i] = send_file;;
						contentFile.put("frameIndex", order);
						contentFile.put("fileName", "att0"+order+"0."+contentA.getString("extType"));
					}
					// A frame whose type is not txt, video or image leaves files[i] null and still
					// adds an empty material entry.
					material.add(contentFile);
				}
				varIndex=1;
				//打包zip
				String zipName = timestamp+".zip";
				// All frame files go into one zip named after the signature timestamp.
				CreateFileUtil.zipFile(files, mmsFile+spid+"/"+templateId+"/"+zipName);
				//删除txt smil media文件
				File[] delFiles = new File(mmsFile+spid+"/"+templateId).listFiles();
				for (File file : delFiles) {
					String name = file.getName().toLowerCase();
					if(name.endsWith(".smil")||name.endsWith(".txt")||name.endsWith(".mp4")||name.endsWith(".jpg")){
						file.delete();
					}
				}
				// The zip is sent inline as Base64 text, together with material listing each
				// frame's index and file name.
				String fileZip = ImageBase64Util.encodeImage(mmsFile+spid+"/"+templateId+"/"+zipName);
				param.put("fileZip",fileZip);
				param.put("material",material);
				String resp=HttpClientUtil.post(sendurl, param, "utf-8");
				logger.info("响应："+resp+",sendurl:"+sendurl);
				//响应参数
				String MsgID = null;
				String result="1";
				String desc="material";
				JSONObject res = JSONObject.parseObject(resp);
				// Code "00000" means accepted: MsgID becomes the sign text, then ",t_id=", then
				// the returned template_id, e.g. "sig,t_id=88", and result is "0". A null or other
				// reply gives an empty MsgID and result "1".
				if(null != res && "00000".equals(res.getString("code"))){
					MsgID = signtxt+",t_id="+res.getString("template_id");
					result="0";
				}else{
					MsgID = "";
				}
				String new_reportTime = fdt.format(new Date());
				writerNotify(result, desc, MsgID, new_reportTime, local_template);
				
			} else {
				String result="1";
				String desc="";
				// Each entry of the body array produces its own notify.
				JSONArray reArray = JSONArray.parseArray(JSONObject.parseObject(msg).getString("body"));
				for(int i=0;i<reArray.size();i++){
					JSONObject report = (JSONObject)reArray.get(i);
					String msgID = report.getString("template_id");
					String status = report.getString("status");
					String notifyTime = formatter.format(new Date());;
					//0-审核通过  2-审核驳回  其他-审核中
					if("0".equals(status)){
						result="2";
						desc="审核通过";
					}else if("2".equals(status)){
						result="0";
						desc="审核驳回";
					}else{
						result="1";
						desc="审核中";
					}
					writerNotify(result, desc, msgID, notifyTime);
				}
			}

		} catch (Exception e) {
			// A parse, file or HTTP failure is only logged with the raw message, so no notify is
			// written for it.
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Canonicalising both paths resolves "." and ".." parts before the prefix test, e.g. base /a/
	 * with child "x/../../b" resolves to /b and throws.
	 */
	private static File resolveInside(String base, String child) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(base + child).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Path outside base folder: " + child);
		}
		return target;
	}

	/**
	 * Copies srcpic to despic in 8 KB chunks and returns the destination File even when the copy
	 * fails, because errors are only printed.
	 */
	public File copyPic(String srcpic, String despic) {
		File file1 = new File(srcpic);
		File file2 = new File(despic);
		byte[] b = new byte[8192];
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(file1);
			out = new FileOutputStream(file2);
			int len;
			while ((len = in.read(b)) != -1) {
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
	 * Counts placeholders found by replaceAllVar; parseMsg sets it to 1 before and after each
	 * submission's frame loop.
	 */
	Integer varIndex=1;
	/**
	 * 替换模板中的变量
	 * @param tempContent
	 * @return
	 */
	public String replaceAllVar(String tempContent){
		String temp = "";
		boolean falg = false;
		boolean isAdd = true;
		if(null != tempContent && !"".equals(tempContent)){
			char[] chars = tempContent.toCharArray();
			for(int i=0;i<chars.length;i++){
				// A "{$" pair starts a placeholder, and i skips past the '$'; other characters are
				// copied unchanged.
				if(chars[i]=='{' && chars[i+1]=='$'){
					falg = true;
					i++;
				}
				if(falg){
					if(isAdd){
						// The name is read from two characters past the '$', up to the next '}',
						// and is at least one character long, e.g. "Hi {$user}!" becomes "Hi
						// $pser$!".
						temp+="$p"+tempContent.substring(i+2, Math.max(i+3, tempContent.indexOf('}', i)))+"$";
						isAdd = false;
						varIndex++;
					}
				}else{
					temp+=chars[i];
				}
				// The closing brace is never copied, and resetting isAdd allows the next
				// placeholder to be emitted.
				if(chars[i]=='}'){
					falg = false;
					isAdd = true;
				}
			}
		}
		return temp;
	}
}
