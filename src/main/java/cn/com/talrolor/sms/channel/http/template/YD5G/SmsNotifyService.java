/*
 * Handles two kinds of inbound callback for MMS templates. When the message text contains both
 * "content" and "body", it builds the template's attachments in a per-template folder and zips
 * them. It then posts a signed XML registration request whose JSON body links to the zip, and
 * records the returned template ID through writerNotify. Any other message is read as an XML
 * review notice, and its status is mapped to a result code for writerNotify. within guards source
 * paths taken from the message, copyPic copies media, and getCurTimestamp provides the signed Date
 * value.
 */
package cn.com.talrolor.sms.channel.http.template.YD5G;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.Base64Encoder;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser
{
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Root of uploaded attachments; video, image and media sources are looked up under these
	 * subfolders, then under the sender's spid.
	 */
	private static String file = SystemMessage.getString("attached_path")+File.separator;
	private static String file_video = file +"video"+File.separator;
	private static String file_image = file +"image"+File.separator;
	private static String file_media = file +"media"+File.separator;
	/**
	 * Root read through SystemMessage under the key YD5G; each template gets a spid/templateId
	 * working folder beneath it that holds the generated zip.
	 */
	private static String mmsFile = SystemMessage.getString("YD5G", "/data/sms/YD5G")+File.separator;
	private SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
	
	public void parseMsg(String msg)
	{
	   String templateId = null;
		try
		{
			logger.info("msg:"+msg);
			// A plain substring test picks the path, so any message containing both words goes to
			// template upload.
			if (msg.contains("content") && msg.contains("body")) {
				
				JSONObject body=JSONObject.parseObject(msg);
				JSONObject report=JSONObject.parseObject(body.getString("body"));
				
				String result = "1";
				//上传彩信模板
				String chboturl = this.param.getString("chboturl");
				chboturl = URLEncoder.encode(chboturl);
				String sendurl = this.param.getString("sendurl")+"/static-template/add/"+chboturl+"/requests";
				String content=report.getString("content");
				String spid=report.getString("spid");
				String token = this.param.getString("token");
				String appid = this.param.getString("appid");
				
                String local_template=report.getString("local_template");
                JSONObject contents=JSONObject.parseObject(content);
                String Subject=contents.getString("subject");
                String name=contents.getString("name");
                String mmsContent=contents.getString("mmsbody");
                JSONArray jsonContent=JSONArray.parseArray(mmsContent);
                Long timestamp = System.currentTimeMillis();
                Integer n = jsonContent.size();
                // This local JSON shadows the inherited param field for the rest of the block;
                // configuration is read through this.param instead.
                JSONObject param=new JSONObject();
                String urlFile=this.param.getString("url");
                
                File[] files = new File[n];
                // The template folder name is the current time in milliseconds, read separately
                // from timestamp, so the folder name and the zip name may differ by a few
                // milliseconds.
                templateId = String.valueOf(System.currentTimeMillis());
                
                // within checks only the spid folder against mmsFile and throws if spid resolves
                // outside it, which aborts the whole upload.
                File mmsSpId = new File(within(mmsFile, mmsFile+spid));
                if (!mmsSpId.exists()) {
					mmsSpId.mkdirs();
				}
                
                File mmsTemId = new File(mmsFile+spid+ "/" + templateId);
                if (!mmsTemId.exists()) {
                	mmsTemId.mkdirs();
				}
                
                param.put("mmsSubject",Subject);
                JSONArray mms=new JSONArray();
    			  StringBuilder sbxml = new StringBuilder();
    			  sbxml.append("<?xml version='1.0' encoding='UTF-8'?>");
    			  sbxml.append("<request>");
    			  sbxml.append("<contentType>application/vnd.gsma.mms.v1.0+json</contentType>");
    			  sbxml.append("<bodyText><![CDATA[");
                for(int i=0;i<jsonContent.size();i++) {
			    	     JSONObject contentA = jsonContent.getJSONObject(i);
			    	     JSONObject contentFile= new JSONObject();
			    	     // Attachments are named att0, then the one-based order, then 0: item 0
			    	     // becomes att010.txt and item 11 becomes att0120.txt. The index stored in
			    	     // the JSON stays zero-based.
			    	     int order = i+1;
			    	     if("txt".equals(contentA.getString("type"))) {
			    	    	  String txtContent = contentA.getString("body");
			    	    	  File txt = new File(mmsFile +spid+ "/" + templateId + "/att0"+order+"0.txt");
			    	    	  txt = new File(mmsFile +spid+ "/" + templateId + "/att0"+order+"0.txt");
			    	    	  // The folder is new for each templateId, so the text is normally
			    	    	  // written; an existing file with that name is kept as it is.
			    	    	  if (!txt.exists()) {
								CreateFileUtil.writeFile(txtContent, mmsFile +spid+ "/" + templateId + "/att0"+order+"0.txt");
							}
			    	    	  contentFile.put("fileName", "att0"+order+"0.txt");
			    	    	  contentFile.put("index", i);
			    	    	  files[i] = txt;
			    	     }else if("video".equals(contentA.getString("type"))) {
			    	    	 // The body field names a file under the spid's video folder. within
			    	    	 // rejects names that resolve outside that folder before copyPic
			    	    	 // copies the file into the template folder as .mp4.
			    	    	 File send_file = copyPic(within(file_video+spid, file_video+spid+"/"+contentA.getString("body")), mmsFile +spid+ "/" + templateId + "/att0"+order+"0.mp4");
			    	    	 contentFile.put("fileName", "att0"+order+"0.mp4");
			    	    	 contentFile.put("index", i);
			    	    	 files[i] = send_file;
			    	     }else if("image".equals(contentA.getString("type"))) {
			    	    	 File send_file = copyPic(within(file_image+spid, file_image+spid+"/"+contentA.getString("body")), mmsFile +spid+ "/" + templateId + "/att0"+order+"0.jpg");
			    	    	 contentFile.put("fileName", "att0"+order+"0.jpg");
			    	    	 contentFile.put("index", i);
			    	    	 files[i] = send_file;
			    	     }else if("audio".equals(contentA.getString("type")) || "media".equals(contentA.getString("type"))) {
			    	    	 File send_file = copyPic(within(file_media+spid, file_media+spid+"/"+contentA.getString("body")), mmsFile +spid+ "/" + templateId + "/att0"+order+"0.mp3");
			    	    	 contentFile.put("fileName", "att0"+order+"0.mp3");
			    	    	 contentFile.put("index", i);
			    	    	 files[i] = send_file;
			    	     }
			    	     
			    	     mms.add(contentFile);
			     }
                param.put("mms", mms);
				
				String zipName= timestamp+".zip";
				// The zip must be built before the cleanup below, because zipFile reads the
				// per-item copies that are then deleted.
				CreateFileUtil.zipFile(files, mmsFile +spid+ "/" + templateId + "/" +zipName);
				File[] delFiles = new File(mmsFile +spid+ "/" + templateId).listFiles();
				// Only names ending in .txt, .mp4 and .jpg are removed; the zip and files with
				// other extensions stay in the folder.
				for (File file : delFiles) {
					  String fileName = file.getName().toLowerCase();
					  if(fileName.endsWith(".txt") || fileName.endsWith(".mp4") || fileName.endsWith(".jpg")){
						  file.delete();
					  }
				  } 
								
				// The public link is the configured url plus /sms-admin/yd5g/, followed by the
				// same spid/templateId/zipName layout used under mmsFile.
				param.put("mmsFile",urlFile +"/sms-admin/yd5g/"+spid + "/" + templateId + "/" +zipName);
				// The JSON holding mmsSubject, mms and mmsFile goes into the CDATA body, followed
				// by templateName taken from the content's name.
				sbxml.append(param);
				sbxml.append("]]></bodyText>");
				sbxml.append("<templateName>");
				sbxml.append(name);
				sbxml.append("</templateName>");
				sbxml.append("</request>");
                Map<String, String> header = new HashMap<String, String>();
				String date=getCurTimestamp();
				String base = appid+":"+SHA256Util.getSHA256(token+date);
				String Authorization ="Basic "+ Base64Encoder.encodeString(base);
				header.put("Authorization", Authorization);
				header.put("Date", date);
				logger.info("param:"+sbxml.toString()+",sendurl:" + sendurl);
				String resp = HttpClientUtil.postXml(sendurl, sbxml.toString(), "utf-8", header);
				logger.info("param:"+sbxml.toString()+",响应：" + resp+",sendurl:" + sendurl);	
				String MsgID=null;
				String desc = "material";
				JSONObject res=JSONObject.parseObject(resp);
				// Success needs code 00000 and stores the returned templateID as the message ID.
				// Otherwise the code itself, or null when the reply is empty, is recorded with
				// result 1.
				if(null!=res&&"00000".equals(res.getString("code"))) {
					result = "0";
					MsgID=res.getString("templateID");
				}else {
					MsgID=null!=res?res.getString("code"):null;
				}
				String new_reportTime=fdt.format(new Date());
				writerNotify(result, desc, MsgID, new_reportTime,local_template);
				
			}else{
				String result = "1";
				String desc = "";
				JSONObject body=JSONObject.parseObject(msg);
				SAXReader reader = new SAXReader();
				// Documents with a DOCTYPE are refused by the parser, so such a body ends in the
				// catch block and is only logged.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(body.getString("body")));
				Element request = document.getRootElement();
			
				// If an element is missing, element() returns null and the call fails, so the
				// notice is logged without a writerNotify call.
				String msgID = request.element("templateID").getTextTrim();//彩信模板ID（彩信审核返回的ID）
				String status = request.element("status").getTextTrim();//彩信模板状态
				request.element("descriprion").getTextTrim();//彩信模板状态描述
				
				// Review status 3 maps to result 2 (approved), status 2 to result 0 (rejected),
				// and anything else to result 1 (pending).
				if ("3".equals(status)){
					result = "2";
					desc = "审核通过";
				}else if("2".equals(status)){
					result = "0";
					desc = "审核驳回";
				}else{
					result = "1";
					desc = "审核中";
				}
				String notifyTime=formatter.format(new Date());
				writerNotify(result, desc, msgID, notifyTime);
			}
		} catch (Exception e)
		{
			logger.error(msg+"_"+e.getMessage(), e);
		}
	}
	
	 private static String within(String baseDir, String path) throws IOException {
	        // Both paths are made canonical, which resolves .. and symbolic links; the target must
	        // then equal the base or start with the base plus a separator. For base /d/image/s1,
	        // the path /d/image/s1/../s2/a.jpg resolves to /d/image/s2/a.jpg and is rejected. The
	        // added separator keeps /d/image/s10 from passing as a child of /d/image/s1.
	        String base = new File(baseDir).getCanonicalPath();
	        String target = new File(path).getCanonicalPath();
	        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	        if (!target.equals(base) && !target.startsWith(prefix)) {
	            throw new IOException("path outside " + baseDir + ": " + path);
	        }
	        // The original path string is returned, not the canonical form.
	        return path;
	 }
	 
	 public File copyPic(String srcpic,String despic){
	        //源图片
	        File file1 = new File(srcpic);
	        //需要生成的图片
	        File file2 = new File(despic);
	        // The buffer is sized to the whole source file, so a normal file copies in one read. A
	        // zero-length source gives an empty buffer, read returns 0, and an empty destination
	        // file is created.
	        byte[] b = new byte[(int)file1.length()];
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
	                // Errors are only printed; the destination File is returned either way.
	                e.printStackTrace();
	        }
			return file2;
	      
	    }
	 
	 /**
	  * Rewrites {$...} placeholders as ${p...}. Copying pauses at '{$'; the name runs from two
	  * characters past '$' up to the next '}', with at least one character; copying resumes after
	  * '}'. For "{$ab}c" the name is "b" and the result is "${pb}c". Null or empty input returns
	  * an empty string.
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
						i++;
					}
					if (falg) {
						if (isAdd) {
							temp += "${p" + tempContent.substring(i + 2, Math.max(i + 3, tempContent.indexOf('}', i))) + "}";
							isAdd = false;
						}
					} else {
						temp += chars[i];
					}
					if (chars[i] == '}') {
						falg = false;
						isAdd = true;
					}
				}
			}
			return temp;
		}
	 
	 /**
	  * Same GMT date format as the send connection uses, with Locale.US so the day and month names
	  * stay in English.
	  */
	 public static String getCurTimestamp() {
	        String GMT_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
	        DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(GMT_FORMAT_PATTERN, Locale.US);
	        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);

	        return DATE_TIME_FORMATTER.format(now);
	}
}
