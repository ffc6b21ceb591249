/*
 * Turns callback messages into template notifications, in one of two modes. A message containing
 * both "content" and "body" is a template submission. Its frames are written or copied into a
 * fresh folder, zipped, Base64-encoded and posted with an MD5 sign to the template endpoint. The
 * template sign is then stored in Redis under the returned template id. Any other message is a
 * batch of audit results: each one looks up that stored sign, moves or clears it, and is passed to
 * writerNotify.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGDX3New;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsZGDX.CreateFileUtil;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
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

public class SmsNotifyService extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");	
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Root folder for uploaded attachments; the video, image and media folders below it are each
	 * split by spid and serve as copy sources.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	
	/**
	 * Output root for the templates this class builds, laid out as spid/templateId, with a default
	 * used when the "ZGDX3" setting is absent.
	 */
	private static String mmsFile = SystemMessage.getString("ZGDX3","/data/sms/ZGDX3") + File.separator;
	
	
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Counts variables replaced by replaceAllVar; parseMsg resets it to 1 before and after the
	 * frame loop.
	 */
	Integer varIndex = 1;
	
	
	public  void parseMsg(String msg) {
		
		String templateId = null;
		try {
			
			logger.info("msg:" + msg);
			if(msg.contains("content") && msg.contains("body")){
				JSONObject body = JSONObject.parseObject(msg);
				 JSONObject report = JSONObject.parseObject(body.getString("body"));
				// this.param is the inherited configuration; the local param declared below
				// shadows it, so every configuration read must happen before that line.
				String sendurl = this.param.getString("sendurl")+"/video/template/v1";
				String content = report.getString("content");
				String spid = report.getString("spid");
				String appkey = this.param.getString("appkey");
				String appsecret = this.param.getString("appsecret");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				
				String Subject = contents.getString("subject");
				
				String mmsContent = contents.getString("mmsbody");	
				
				
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				Long timestamp = System.currentTimeMillis();
				// The request sign is the MD5 of appkey, appsecret and the millisecond timestamp
				// joined as text, e.g. "k"+"s"+123 hashes "ks123"; the same timestamp is sent
				// alongside it and also names the zip.
				String sign = MD5Util.getMD5(appkey+appsecret+timestamp);
				
				
			    Integer n = jsonContent.size();
			    File[] files = new File[n];
			
			   	// The current millisecond time serves as a fresh folder name, so attachment files
			   	// start out absent from it.
			   	templateId = String.valueOf(System.currentTimeMillis());
			   	
			   	// spid comes from the message, so the joined path is checked to stay under mmsFile
			   	// before any folder is created.
			   	File mmsSpId = new File(checkedPath(mmsFile, mmsFile + spid));	
			   	if(!mmsSpId.exists()){
			   		mmsSpId.mkdirs();
			   	}		
			   	
			   	File mmsTemId = new File(mmsFile + spid + "/" + templateId);	
			   	if(!mmsTemId.exists()){
			   		mmsTemId.mkdirs();
			   	}		
			   	
			   	
			   	JSONObject param = new JSONObject(); 
			    param.put("appkey", appkey);
				param.put("title", Subject);
				param.put("sign", sign);
				param.put("timestamp", timestamp);
			   	
				JSONArray material = new JSONArray(); 
				
				// Reset so each message counts its variables from 1.
				varIndex = 1; //写在循环之外
				String signtxt = null;
				String template_type = "0";
				int frameIndex = 1;
				int fileIndex = 1;
				for(int i=0;i<jsonContent.size();i++){
					 JSONObject contentA = jsonContent.getJSONObject(i);	 
					 JSONObject contentFile = new JSONObject(); 
					 
					 // Frame files are named from the 1-based position: i=0 gives att010.txt and
					 // i=11 gives att0120.txt.
					 int order = i+1;					 
					 if("txt".equals(contentA.getString("type"))){
						fileIndex = 1;
						String txtContent = contentA.getString("body");
					
						// The first text frame for which hasSign returns a non-empty value fixes
						// signtxt; later frames keep it.
						if(signtxt == null || "".equals(signtxt)){
							signtxt = ReplaceSignUtil.hasSign(txtContent);
						 }		
						// One text frame containing "{$v" marks the whole template as type "1" and
						// rewrites its variables to ${p...} form.
						if(txtContent.contains("{$v")){
							template_type = "1";
							txtContent=replaceAllVar(txtContent);
						}
						
						File txt = new File(mmsFile + spid + "/" + templateId + "/att0"+order+"0.txt");
						txt = new File(mmsFile + spid + "/" + templateId + "/att0"+order+"0.txt");
						if(!txt.exists()){
							CreateFileUtil.writeFile(txtContent, mmsFile + spid + "/" + templateId + "/att0"+order+"0.txt");
					    }
						files[i]=txt;

						contentFile.put("frameIndex", frameIndex);
						contentFile.put("fileIndex", fileIndex);
						contentFile.put("fileName", "att0"+order+"0.txt");
						
						
					}else if("video".equals(contentA.getString("type"))){
						fileIndex = 1;
					    // The source name comes from the frame body, so it is checked to stay
					    // under this spid's video folder before being copied as an mp4.
					    File send_file = copyPic(checkedPath(file_video+spid, file_video+spid+"/"+contentA.getString("body")),mmsFile + spid + "/" + templateId + "/att0"+order+"0.mp4");
					    files[i]=send_file;
					    
					    contentFile.put("frameIndex", frameIndex);
						contentFile.put("fileIndex", fileIndex);
						contentFile.put("fileName", "att0"+order+"0.mp4");
					  
					}else if("image".equals(contentA.getString("type"))){
							fileIndex = 1;
						    // Images are checked against the spid image folder the same way and
						    // copied under a .jpg name.
						    File send_file = copyPic(checkedPath(file_image+spid, file_image+spid+"/"+contentA.getString("body")),mmsFile + spid + "/" + templateId + "/att0"+order+"0.jpg");
						    files[i]=send_file;
						    contentFile.put("frameIndex", frameIndex);
							contentFile.put("fileIndex", fileIndex);
							contentFile.put("fileName", "att0"+order+"0.jpg");
					}else if("audio".equals(contentA.getString("type"))||"media".equals(contentA.getString("type"))){		
							fileIndex = 1;
						    File send_file = copyPic(checkedPath(file_media+spid, file_media+spid+"/"+contentA.getString("body")),mmsFile + spid + "/" + templateId + "/att0"+order+"0.mp3");
						    files[i]=send_file;
						    contentFile.put("frameIndex", frameIndex);
							contentFile.put("fileIndex", fileIndex);
							contentFile.put("fileName", "att0"+order+"0.mp3");
					}

					// Each frame gets the next frameIndex while fileIndex stays 1. An element of
					// any other type still adds an empty entry to material and leaves its files
					// slot null.
					frameIndex ++;
					material.add(contentFile);
				  }
				varIndex = 1; //写在循环之外

				String zipName = timestamp+".zip";		
			   	CreateFileUtil.zipFile(files,mmsFile + spid + "/" + templateId + "/" + zipName);
			   	
			   	// Once zipped, this pass deletes files ending in .smil, .txt, .mp4 or .jpg; the
			   	// zip is kept because it is read back and encoded next.
			   	File delFile = new File(mmsFile + spid + "/" + templateId);
			   	File[] delFiles =  delFile.listFiles();
			   	for(File file:delFiles){
			   		String name = file.getName().toLowerCase();
			   		if(name.endsWith(".smil")  || name.endsWith(".txt")
			   				|| name.endsWith(".mp4")  || name.endsWith(".jpg")){
			   			file.delete();
			   		}
			   	}
			   	

			
				String fileZip = ImageBase64Util.encodeImage(mmsFile + spid + "/" + templateId + "/" + zipName);
							
				
				param.put("template_type",template_type);
				param.put("template_sign",signtxt);
				param.put("fileZip", fileZip);
				param.put("material", material);
				String resp = HttpClientUtil.post(sendurl, param, "utf-8");
				logger.info("param:"+material+",响应："+resp+",sendurl:"+sendurl);
				String MsgID = null;
			    String result = "1";
			    String desc = "material";
				JSONObject res = JSONObject.parseObject(resp);
				// Code "00000" means the upload was accepted. The sign is then parked in the
				// "dianxin3" hash under the returned template_id, where the audit branch below
				// retrieves it.
				if (null != res && "00000".equals(res.getString("code")) ) {					
					JedisUtil.hset("dianxin3", res.getString("template_id"),signtxt );
					logger.info("hset,key:dianxin3,mapKey:"+res.getString("template_id")+",mapValue:"+signtxt);
					MsgID = signtxt+",t_id="+res.getString("template_id");
					result = "0";
				}else{
					// On failure the gateway's desc is reported, or the raw response when it could
					// not be parsed as JSON.
					MsgID = null != res ? res.getString("desc") : resp;
				}
				String new_reportTime = fdt.format(new Date());
				writerNotify(result,desc,MsgID,new_reportTime,local_template);	
				
			}else{
				String result = "1";
				String desc = "";
				// Audit callbacks carry a JSON array in body, one entry per template_id.
				JSONObject body = JSONObject.parseObject(msg);
				JSONArray reArray = JSONArray.parseArray(body.getString("body"));
				for(int i=0;i<reArray.size();i++){
					JSONObject report= (JSONObject) reArray.get(i);
					String msgID = report.getString("template_id");
					String status = report.getString("status");
					String notifyTime = formatter.format(new Date());
					// Status "0" (approved) is reported as result "2". The sign is taken from the
					// hash, or from the key kept after an earlier rejection, and both copies are
					// then removed.
					if("0".equals(status)){
						String signtxt = JedisUtil.hget("dianxin3", msgID);
						if(StringUtils.isBlank(signtxt)){
							signtxt=JedisUtil.get("dianxin3fail"+msgID);
							JedisUtil.del("dianxin3fail"+msgID);
						}
						JedisUtil.hdel("dianxin3", msgID );
						logger.info("hget,key:dianxin3,mapKey:"+msgID+",mapVale:"+signtxt+", and del");
						
						msgID =  signtxt+",t_id="+msgID;
						result="2";
						desc = "审核通过";
					}else if("2".equals(status)){
						logger.info("he,key:dianxin3,mapKey:"+msgID+"and add dianxi3 fail");
						String signtxt = JedisUtil.hget("dianxin3", msgID);
						if(StringUtils.isBlank(signtxt)){
							signtxt=JedisUtil.get("dianxin3fail"+msgID);
						}
						
						JedisUtil.set("dianxin3fail"+msgID, signtxt);
						JedisUtil.expire("dianxin3fail"+msgID, 60*60*72);
						JedisUtil.hdel("dianxin3", msgID );				
						msgID =  signtxt+",t_id="+msgID;
						result = "0";
						desc = "审核驳回";
					}else{
						result = "1";
						desc = "审核中";
					}
					writerNotify(result, desc, msgID, notifyTime);
				}

			}
		
		} catch (Exception e) {
				
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}
	
	/**
	 * Canonicalizes both paths and accepts the target only if it equals the base or begins with
	 * base plus a separator, so /a/b is rejected under /a/bb. The original path is returned rather
	 * than the canonical form.
	 */
	private static String checkedPath(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.equals(basePath) && !target.startsWith(prefix)) {
			throw new IOException("path outside " + base + ": " + path);
		}
		return path;
	}
	
	/**
	 * Copies the whole source through one buffer sized to the file's length and returns the
	 * destination File. Errors are printed, not thrown, so the caller receives the File either
	 * way.
	 */
	public File copyPic(String srcpic , String despic){
		File file1 = new File(srcpic);
        File file2 = new File(despic);
        //定义一个缓冲数组
        byte[] b = new byte[(int) file1.length()];
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(file1);
            out = new FileOutputStream(file2);
            int len;
            while((len = in.read(b)) > 0){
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
     * 替换所有变量
     * @param tempContent 模板内容（格式：类似 this is {$v1} !）
     * @return  替换后的内容，变量写成 ${p...} 形式
     */
    public  String replaceAllVar(String tempContent){
    	// Example: "hi {$v1} ok" becomes "hi ${p1} ok". At '{' followed by '$', i steps to '$',
    	// and the text after "$v" up to the next '}' is emitted once. The remaining characters
    	// inside the braces are skipped until '}' clears the flag.
    	String temp = "";
		boolean falg = false; //标志 true {$ flase }
		boolean isAdd =true;  //isAdd 判断 变量是否加入
		if(null != tempContent && !"".equals(tempContent)){
			char[] chars = tempContent.toCharArray();
			for(int i=0;i<chars.length;i++){
				if(chars[i]=='{' && chars[i+1]=='$'){    //遇到 {$
					falg = true;
					i++;  //变量加入跳过$
				}
				if(falg){ //在{$ }中间
					if(isAdd){
						temp = temp+"${p"+tempContent.substring(i+2, Math.max(i+3, tempContent.indexOf('}', i)))+"}";
						isAdd = false;
						varIndex++;
					}
				}else{    //不在{$ }中间
					temp+=chars[i];
				}
				if(chars[i]=='}'){   //遇到 }
					falg = false;
					isAdd =true;
				}
			}
		}
		return temp;
    }
	
}
