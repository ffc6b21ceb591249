/*
 * Turns one queued multimedia message into uploaded chatbot material and records the outcome.
 * parseMsg unpacks a JSON body whose content holds a subject and an mmsbody array of parts, then
 * maps each part to a local file: text is written to disk and images get a generated thumbnail.
 * All parts are packed into one .mms file with a SMIL layout. The signature found in the text
 * selects a chatbot from the shared MMSChannelChatbotThread. Each non-text file and then the
 * package are uploaded over HTTP; accepted ones are pushed to Redis through writerBuffer, and
 * writerNotify receives the final result.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理短信通知
 */
public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * Gives the yyyyMMddHHmmss stamps used in text file names and in the report time passed to
	 * writerNotify.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Millisecond-resolution stamp that names each built .mms package.
	 */
	private static FastDateFormat fdt2 = FastDateFormat.getInstance("yyMMddHHmmssSSS");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Attachment root: video, image and media parts are looked up in per-spid folders under the
	 * three directories derived below, and the default thumbnail sits directly in it.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	/**
	 * Output root for extracted text parts (text/) and built packages (mms/); the second argument
	 * is passed to SystemMessage as the default.
	 */
	private static String csp_file_path = SystemMessage.getString("csp_file_path", "/data/public_send/sync_file/csp_file") + File.separator;
	private static String default_thumbnail = SystemMessage.getString("attached_path") + File.separator + "default_bofang.jpeg";
	private static String mmsFile = SystemMessage.getString("YD5G","/data/sms/YD5G") + File.separator;
	
	private SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Built from the channelid of the first message that reaches it and reused for every later
	 * message; its template map, keyed by signature, supplies the chatbot id and its token.
	 */
	private MMSChannelChatbotThread channelChatbotThread=null;
	
	/**
	 * 解析下发信息
	 * @param msg
	 */
	@Override
	public void parseMsg(String msg) {
		String templateId = null;
		try {
			logger.info("msg:"+msg);
			// A plain substring test that drops a message before any JSON parsing; it does not
			// check that these words are actual keys.
			if(!msg.contains("content")||!msg.contains("body")) {
				return;
			}
			JSONObject body = JSONObject.parseObject(msg);
			// The body field is itself a JSON string and is parsed a second time; content and
			// mmsbody below are nested the same way.
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			String spid = report.getString("spid");
			String channelid = report.getString("channelid");
			String local_template = report.getString("local_template");
			if(channelChatbotThread==null) {
				channelChatbotThread = new MMSChannelChatbotThread(channelid);
			}
			String content = report.getString("content");
			JSONObject contents = JSONObject.parseObject(content);
			String subject = contents.getString("subject");
			String mmsContent = contents.getString("mmsbody");
			JSONArray jsonContent = JSONArray.parseArray(mmsContent);
			//5G接口模板id
			String tid =  UUID.randomUUID().toString().replace("-","");
			// Stays empty unless a text part yields a signature; when several do, the last
			// non-empty one wins and becomes the chatbot lookup key.
			String sign = "";
			
			List<Map<String,String>> fileInfos = new ArrayList<Map<String,String>>();
			// Advanced once per map added to fileInfos, so each part's index equals its position
			// in that list, and the SMIL builders use that position as the src reference.
			int index = 0;
			for(int i = 0;i<jsonContent.size();i++) {
				JSONObject contentA = jsonContent.getJSONObject(i);
				Map<String,String> fileInfo = new HashMap<String,String>();
				String type = contentA.getString("type");
				if("txt".equals(type)) {
					String txtContent = contentA.getString("body");
					if(StringUtil.isNullOrEmpty(txtContent)) {
						// An empty text part adds no map and does not advance index.
						continue;
					}
					String tmpSign = ReplaceUtils.getSmsSignStr(txtContent);
					if(!StringUtil.isNullOrEmpty(tmpSign)) {
						sign = tmpSign;
					}
					
					// Name is the yyyyMMddHHmmss stamp, an underscore, then tid-index, so the
					// first part of a message ends in _<tid>-0.txt.
					String contentFilePath = csp_file_path + "text" + File.separator +fdt.format(new Date())+"_"+tid+"-"+index+".txt";
					// The file on disk holds the text with the signature removed, while the map
					// keeps the full original text under content.
					String tmpStr = txtContent.replace(sign, "");
					writeContentToLocal(tmpStr,contentFilePath);
					fileInfo.put("file", contentFilePath);
					fileInfo.put("tid",tid+"-"+index);
					fileInfo.put("type", type);
					fileInfo.put("content", txtContent);
					fileInfo.put("subject", subject);
					fileInfo.put("index", index+"");
				}else if("video".equals(type)) {
					String filename = contentA.getString("body");
					// Throws if the name leaves the spid folder; the exception reaches the outer
					// catch, so the message is only logged and writerNotify is never called.
					String path = resolveFilePath(file_video, spid, filename);
					fileInfo.put("tid",tid+"-"+index);
					fileInfo.put("file", path);
					// Video and audio parts share one default thumbnail; only images get their
					// own.
					fileInfo.put("thumbnail", default_thumbnail);
					fileInfo.put("type", type);
					fileInfo.put("index", index+"");
				}else if("image".equals(type)) {
					String filename = contentA.getString("body");
					String path = resolveFilePath(file_image, spid, filename);
					// The thumbnail is written next to the source with a thum_ prefix, so it has
					// the same extension and image format.
					String thumPath = resolveFilePath(file_image, spid, "thum_"+filename);
					// getThumbnail logs its own failures instead of throwing, so processing
					// continues even if no thumbnail is written.
					getThumbnail(path,thumPath);
					fileInfo.put("thumbnail", thumPath);
					fileInfo.put("file", path);
					fileInfo.put("tid",tid+"-"+index);
					fileInfo.put("type", type);
					fileInfo.put("index", index+"");
				}else if("audio".equals(type)||"media".equals(type)) {
					String filename = contentA.getString("body");
					String path = resolveFilePath(file_media, spid, filename);
					fileInfo.put("tid",tid+"-"+index);
					fileInfo.put("file", path);
					fileInfo.put("thumbnail", default_thumbnail);
					fileInfo.put("type", type);
					fileInfo.put("index", index+"");
				}
				fileInfos.add(fileInfo);
				index ++;
			}
			String mmsFilePath;
			// Two or fewer parts share one SMIL slide and show together; three or more get one
			// 40-second slide each. For example, text plus image gives one slide, and text, image
			// and video give three.
			if(fileInfos.size() <=2) {
				 mmsFilePath = createSingleMMSFile(fileInfos);
			}else {
				 mmsFilePath = createMMSFile(fileInfos);
			}
			
			Map<String,String> fileMms = new HashMap<String,String>();
			// The package is added last, so it is uploaded only after every part; its mms suffix
			// keeps it apart from the numbered parts in the Redis set.
			fileMms.put("tid",tid+"-mms");
			fileMms.put("file", mmsFilePath);
			fileMms.put("type", "mms");
			fileInfos.add(fileMms);
			
			// Lookup by the extracted signature; with no match nothing is uploaded and a no
			// chatbot failure is reported.
			Map<String,String> chatbotInfo = (Map<String,String>) channelChatbotThread.template.get(sign);
			if(chatbotInfo!=null) {//获取到可用chatbot
				String chatbotId = chatbotInfo.get("chatbot");
				String chatbot = "sip:"+chatbotId;
				// cpsId and sendurl come from the inherited param object.
				String cpsId = param.getString("cpsId");
				String token = chatbotInfo.get("csptoken");

				Map<String,String> header = new HashMap<>();
				// These headers identify the sender by the chatbot's sip: URI on every upload.
				header.put("Terminal-type","Chatbot");
				header.put("User-Agent","SP/"+chatbot);
				header.put("X-3GPP-Intended-Identity",chatbot);
				String sendUrl = param.getString("sendurl");
				sendUrl += "/Content";
				// Stays true until the first reply other than 204.
				boolean flag=true;
				String desc = "material";
				for(Map<String,String> fileInfo: fileInfos) {
					long begin =System.currentTimeMillis();
					//授权认证
					String time = getCurTimestamp();
					String base = cpsId+":"+SHA256Util.getSHA256(token+time);
					String authorization = "Basic " + Base64.getEncoder().encodeToString(base.getBytes());
					header.put("Date",time);
					header.put("Authorization",authorization);
                    String type = fileInfo.get("type");
                    // Text is not uploaded on its own; it is only recorded through writerBuffer,
                    // and its content reaches the server inside the mms package.
                    if("txt".equals(type)) {//文本不上传，直接写入
                    	writerBuffer(fileInfo,tid);
    					continue;
                    }
					String filePath = fileInfo.get("file");
					String thumbnailPath = fileInfo.get("thumbnail");
					Map<String,File> files = new HashMap<>();
					files.put("File",new File(filePath));
					// Text parts never get here, so only the mms package is sent without a
					// Thumbnail part; every media part sends both files.
					if(!"txt".equals(type) && !"mms".equals(type)) {
						files.put("Thumbnail",new File(thumbnailPath));
					}
					Map<String,String> fileParam = new HashMap<>();
					fileParam.put("tid",fileInfo.get("tid"));
			        String resp = HttpClientUtil.postFile(sendUrl, files, fileParam, header, "utf-8");
			        long end =System.currentTimeMillis();
			        //日志中不输出认证信息
			        Map<String,String> logHeader = new HashMap<>(header);
			        logHeader.remove("Authorization");
					logger.info("upload file sendUrl:"+sendUrl+",param:"+fileParam+",fileInfo:"+files+",header:"+logHeader+",resp:"+resp +",t:"+(end-begin)+"ms");
			        
			        // Compares the returned string to 204. The first other reply records the error
			        // text parsed from it and stops the loop, so later files are neither uploaded
			        // nor buffered.
			        if(!resp.equals("204") && flag) {
			        	flag =false;
			        	desc = getErrorDesc(resp);
						break;
			        }
					// Only files the server accepted are pushed to Redis.
					writerBuffer(fileInfo,tid);
				}
				String msgId = "";
				String result = "1";
				String new_reportTime = fdt.format(new Date());
				if(flag) {
					// On success, tid is reported as the message id and desc remains material.
					result="0";
					msgId = tid;
					writerNotify(result, desc, msgId, new_reportTime, local_template);
					return ;
				}else {
					// On failure, result 1 is sent, with material and the error text from
					// getErrorDesc as the second and third arguments.
					writerNotify("1", "material", desc, new_reportTime, local_template);
					return ;
				}
			}else {//获取失败，通知上游
				writerNotify("1", "material", "no chatbot", fdt.format(new Date()), local_template);
				return ;
			}
		} catch (Exception e) {
			// Any exception here, such as a rejected path or malformed JSON, is logged, and no
			// notification is written.
			logger.error(msg + "_"+e.getMessage(), e);
			return;
		}
	}
	
	
	/**
	 * Applies the same Redis steps as the single-map overload below to each map in order; one
	 * failure ends the rest of the list.
	 */
	private static void writerBuffer(List<Map<String,String>> files,String templateId) {
		try {
			String key = "mms_cb_up_file";
			
			for(Map<String,String> map:files) {
				String tid = map.get("tid");
				map.put("tmpId", templateId);
				if(!map.get("type").equals("txt")) {
					
					String str = tid.split("-")[0];
					long len = JedisUtil.sadd(0,str,new String[] {tid});
					logger.info("topic:"+str+",len:"+len+",data:"+tid);
				}
				
				String jsonString = JSONObject.toJSONString(map);
				long len = JedisUtil.lpush(0, key,new String[] {jsonString});
				logger.info("topic:"+key+",len:"+len+",data:"+jsonString);
			}
		} catch (Exception e) {
			logger.error("write mms file to redis error!"+e.getMessage(),e);
		}
		
	}
	
	/**
	 * Tags the map with the message tid as tmpId. Non-text tids are added to a Redis set named
	 * after their prefix, and the whole map is then pushed as JSON onto the mms_cb_up_file list.
	 * Errors are only logged.
	 */
	private static void writerBuffer(Map<String,String> map,String templateId) {
		try {
			String key = "mms_cb_up_file";
			
			
				String tid = map.get("tid");
				map.put("tmpId", templateId);
				if(!map.get("type").equals("txt")) {
					
					// Splitting works because the UUID had its dashes removed, so the text before
					// the first dash is exactly the message tid; for example, tid-2 is added to
					// the set named tid.
					String str = tid.split("-")[0];
					long len = JedisUtil.sadd(0,str,new String[] {tid});
					logger.info("topic:"+str+",len:"+len+",data:"+tid);
				}
				
				String jsonString = JSONObject.toJSONString(map);
				long len = JedisUtil.lpush(0, key,new String[] {jsonString});
				logger.info("topic:"+key+",len:"+len+",data:"+jsonString);
			
		} catch (Exception e) {
			logger.error("write mms file to redis error!"+e.getMessage(),e);
		}
		
	}
	
	/**
	 * Builds base/spid/filename and checks normalised absolute forms. spid must name a subfolder
	 * of base, and filename must name something inside that subfolder. For example, ../x.jpg
	 * normalises to base/x.jpg and is rejected. The unnormalised string is returned.
	 */
	private static String resolveFilePath(String base, String spid, String filename) throws IOException {
		String dir = base + spid + File.separator;
		String path = dir + filename;
		Path baseDir = new File(base).toPath().toAbsolutePath().normalize();
		Path spDir = new File(dir).toPath().toAbsolutePath().normalize();
		Path target = new File(path).toPath().toAbsolutePath().normalize();
		if(!spDir.startsWith(baseDir) || spDir.equals(baseDir) || !target.startsWith(spDir) || target.equals(spDir)) {
			throw new IOException("invalid file path: " + path);
		}
		return path;
	}
	
	/**
	 * HTTP-date style text in GMT with English weekday and month names: weekday, day, month, year,
	 * time, then GMT.
	 */
	private static String getCurTimestamp() {
		// A new formatter is created on each call, so no SimpleDateFormat instance is shared,
		// since that class is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}
	
	/**
	 * 生成缩略图
	 * @param srcImg
	 * @param thumbnail
	 */
	private static void getThumbnail(String srcImg,String thumbnail) {
		int thumbnailWidth = 100;
		int thumbnailHeight = 100;
		try {
			File srcFile=new File(srcImg);
			BufferedImage image = ImageIO.read(srcFile);
			// ImageIO.read returns null when no reader recognises the file, so this branch catches
			// unsupported formats as well as missing files.
			if(image==null) {
				logger.error("生成缩略图原文件不存在: "+srcImg);
				return;
			}
			int originalWidth = image.getWidth();
	        int originalHeight = image.getHeight();

	        // Fits the image inside 100x100 and keeps its aspect ratio. For example, 400x200 gives
	        // scale min(0.25, 0.5) = 0.25 and a size of 100x50. A 50x50 image gives scale 2 and is
	        // enlarged to 100x100.
	        double scale = Math.min((double) thumbnailWidth / originalWidth, (double) thumbnailHeight / originalHeight);
	        int newWidth = (int) (originalWidth * scale);
	        int newHeight = (int) (originalHeight * scale);
	        
	        // Type 0 is TYPE_CUSTOM, which cannot be used to construct a BufferedImage, so ARGB is
	        // used in that case.
	        int type = image.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : image.getType();
	        BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, type);
	        Graphics2D g = resizedImage.createGraphics();
	        g.drawImage(image, 0, 0, newWidth, newHeight, null);
	        g.dispose();

	        // The output format is taken from the thumbnail's extension, so thum_a.png is written
	        // as png.
	        String format = thumbnail.substring(thumbnail.lastIndexOf('.') + 1);
	        ImageIO.write(resizedImage, format, new File(thumbnail));
		} catch (IOException e) {
			logger.error("getThumbnail error!"+e.getMessage(),e);
		}
	}
	
	/**
	 * Expects an XML reply with serviceException/text under the root and returns that text
	 * trimmed. A non-XML reply, a missing element or a DOCTYPE (disallowed by the feature below)
	 * ends in the catch and returns an empty string.
	 */
	private static String getErrorDesc(String resp) {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(resp));
			Element request = document.getRootElement();//<request>
			Element serviceException = request.element("serviceException");
			String text = serviceException.element("text").getTextTrim();
			return text;
		} catch (Exception e) {
			logger.error("getErrorDesc error!"+e.getMessage(),e);
		}
		return "";
	}
	
	/**
	 * Creates missing parent folders first. Write errors are only logged, and the caller still
	 * records and packs this path.
	 */
	private static void writeContentToLocal(String content,String filePath) {
		File file = new File(filePath);
		if(!file.getParentFile().exists())file.getParentFile().mkdirs();
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
             writer.write(content);
        } catch (IOException e) {
        	logger.error("mms content write to local error!"+e.getMessage(),e);
        }
	}
	
	/**
	 * Adds one 40-second par per part and puts each part's Entry at the same index, so a src of
	 * {i} refers to entries[i]. CreateMMSFile.build packs the SMIL text and the entries together,
	 * and writeToMmsFile stores the bytes.
	 */
	private String createMMSFile(List<Map<String,String>> fileInfos) throws IOException{
		String smil = "<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">\n" + 
				"<head>\n" + 
				"<layout>\n" + 
				"<root-layout width=\"300\" height=\"200\" background-color=\"transparent\"/>\n" + 
				"<region id=\"Image\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" + 
				"<region id=\"Video\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" + 
				"<region id=\"Audio\"  height=\"0%\" width=\"0%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" + 
				"<region id=\"Text\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" + 
				"</layout>\n" + 
				"</head>\n" + 
				"<body>\n";
		
		Entry[] entries = new Entry[fileInfos.size()];
		for(int i = 0;i<fileInfos.size();i++) {
			Map<String,String> fileInfo = fileInfos.get(i);
			
			String filePath = fileInfo.get("file");
			byte[] fileData = getFileByte(filePath);
			File file = new File(filePath);
			
			String type = fileInfo.get("type");
			if("txt".equals(type)) {
				String textSmil = "<par dur = \"40000ms\">\n" + 
						"<text region = \"Text\" src = \"{param}\"/>\n" + 
						"</par>\n";
				// Only the word param is replaced and the braces stay, so at index 2 the src
				// becomes {2}.
				textSmil = textSmil.replace("param", i+"");
				smil +=textSmil;
				Text textFile = new Text(file.getName(), fileData);
				entries[i] = textFile;
			}else if("video".equals(type)) {
				String videoSmil = "<par dur = \"40000ms\">\n" + 
						"<video region = \"Video\" src = \"{param}\"/>\n" + 
						"</par>\n";
				videoSmil = videoSmil.replace("param", i+"");
				smil +=videoSmil;
				// Files.probeContentType guesses the MIME type from the file and may return null
				// when it cannot determine it.
				Video video = new Video(file.getName(),fileData,Files.probeContentType(file.toPath()));
				entries[i] =video;
			}else if("image".equals(type)) {
				String imageSmil = "<par dur = \"40000ms\">\n" + 
						"<img region = \"Image\" src = \"{param}\"/>\n" + 
						"</par>\n";
				imageSmil = imageSmil.replace("param", i+"");
				smil +=imageSmil;
				Image image = new Image(file.getName(),fileData,Files.probeContentType(file.toPath()));
				entries[i] =image;
			}else if("audio".equals(type)||"media".equals(type)) {
				String audioSmil = "<par dur = \"40000ms\">\n" + 
						"<audio region = \"Audio\" src = \"{param}\"/>\n" + 
						"</par>\n";
				audioSmil = audioSmil.replace("param", i+"");
				smil +=audioSmil;
				entries[i] = new Audio(file.getName(), fileData, Files.probeContentType(file.toPath()));
			}
		}
		smil +="</body>\n" + 
				"</smil>";
		
		byte[] mms = CreateMMSFile.build(smil, entries);
		String filePath = writeToMmsFile(mms);
		return filePath;
	}
	/**
	 * Same packing as createMMSFile, but every part sits in a single par, so all of them display
	 * at the same time on one slide.
	 */
	private String createSingleMMSFile(List<Map<String,String>> fileInfos) throws IOException{
		String smil = "<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">\n" + 
				"<head>\n" + 
				"<layout>\n" + 
				"<root-layout width=\"300\" height=\"200\" background-color=\"transparent\"/>\n" + 
				"<region id=\"Image\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" + 
				"<region id=\"Video\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" + 
				"<region id=\"Audio\"  height=\"0%\" width=\"0%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" + 
				"<region id=\"Text\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" + 
				"</layout>\n" + 
				"</head>\n" + 
				"<body>\n";
		smil += "<par dur = \"40000ms\">\n";
		Entry[] entries = new Entry[fileInfos.size()];
		for(int i = 0;i<fileInfos.size();i++) {
			Map<String,String> fileInfo = fileInfos.get(i);
			
			String filePath = fileInfo.get("file");
			byte[] fileData = getFileByte(filePath);
			File file = new File(filePath);
			
			String type = fileInfo.get("type");
			if("txt".equals(type)) {
				String textSmil = 
						"<text region = \"Text\" src = \"{param}\"/>\n";
				textSmil = textSmil.replace("param", i+"");
				smil +=textSmil;
				Text textFile = new Text(file.getName(), fileData);
				entries[i] = textFile;
			}else if("video".equals(type)) {
				String videoSmil = 
						"<video region = \"Video\" src = \"{param}\"/>\n";
				videoSmil = videoSmil.replace("param", i+"");
				smil +=videoSmil;
				Video video = new Video(file.getName(),fileData,Files.probeContentType(file.toPath()));
				entries[i] =video;
			}else if("image".equals(type)) {
				String imageSmil = 
						"<img region = \"Image\" src = \"{param}\"/>\n";
				imageSmil = imageSmil.replace("param", i+"");
				smil +=imageSmil;
				Image image = new Image(file.getName(),fileData,Files.probeContentType(file.toPath()));
				entries[i] =image;
			}else if("audio".equals(type)||"media".equals(type)) {
				String audioSmil = 
						"<audio region = \"Audio\" src = \"{param}\"/>\n";
				audioSmil = audioSmil.replace("param", i+"");
				smil +=audioSmil;
				entries[i] = new Audio(file.getName(), fileData, Files.probeContentType(file.toPath()));
			}
		}
		smil += "</par>\n";
		smil +="</body>\n" + 
				"</smil>";
		
		byte[] mms = CreateMMSFile.build(smil, entries);
		String filePath = writeToMmsFile(mms);
		return filePath;
	}
	
	private static byte [] getFileByte(String filePath) {
		File file = new File(filePath);
		// The buffer is sized from the file length cast to int, and the whole file must arrive in
		// this one read.
		byte[] fileData = new byte[(int) file.length()];
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				int bytesRead = fis.read(fileData);
				// 确保读取了文件的所有数据
				if (bytesRead != fileData.length) {
				    throw new IOException("未能读取整个文件: " + bytesRead + " != " + fileData.length);
				}
			} finally {
				if (fis != null)
					fis.close();
			}
			return fileData;
		} catch (IOException e) {
			logger.error("get file data of byte error!"+e.getMessage(),e);
		}
		// Returned after any read error, including a short read, and is then passed on as the
		// part's data.
		return null;
	}
	
	/**
	 * 写入mms文件并返回文件路径
	 * @param data
	 * @return
	 */
	private static String writeToMmsFile(byte[] data) {
		// The name is yyMMddHHmmssSSS.mms under csp_file_path/mms. The path is returned whether or
		// not the write below succeeded.
		String fileName = fdt2.format(new Date())+".mms";
		String filePath = csp_file_path + "mms" + File.separator +fileName;
		File file = new File(filePath);
		if(!file.getParentFile().exists())file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			try {
				fos.write(data);
			} finally {
				if (fos != null)
					fos.close();
			}
		} catch (IOException e) {
			logger.error("create mms file error!"+e.getMessage(),e);
		}
		return filePath;
	}
	
}
