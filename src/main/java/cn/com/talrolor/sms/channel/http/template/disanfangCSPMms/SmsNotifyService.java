/*
 * Turns an incoming JSON multimedia message into uploaded material for a chatbot channel. parseMsg
 * resolves each text, video, image or audio item of the "mmsbody" array to a local file: it writes
 * text to disk, checks that media paths stay inside per-spid folders, and makes image thumbnails.
 * It then packs all items into one MMS file through CreateMMSFile with a SMIL layout. Each
 * non-text item, and then the MMS file, is posted in turn to the configured send URL with signed
 * headers, and the first failed upload stops the loop. The outcome goes to writerNotify, and on
 * success writerBuffer also queues every item in Redis.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.Audio;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.CreateMMSFile;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.Entry;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.Image;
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

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd =  FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Base folder for attachments; the video, image and media folders below it each hold one
	 * folder per spid.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;

	/**
	 * Root for generated files: text parts go under "text" and built MMS files under "mms".
	 */
	private static String csp_file_path = SystemMessage.getString("csp_file_path", "/data/public_send/sync_file/csp_file") + File.separator;
	private static String default_thumbnail = SystemMessage.getString("attached_path") + File.separator + "default_bofang.jpeg";//视频、音频缩略图默认路径
	private static String mmsFile = SystemMessage.getString("YD5G", "/data/sms/YD5G") + File.separator;

	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Created from the channelid of the first parsed message and reused by all later calls on this
	 * instance; its template map links a signature to chatbot settings.
	 */
	private MMSChannelChatbotThread channelChatbotThread = null;

	@Override
	public void parseMsg(String msg) {
		String templateId = null;
		try {
			logger.info("msg:" + msg);
			// Messages that lack either the "content" or the "body" substring are dropped with no
			// notify.
			if (!(msg.contains("content") && msg.contains("body"))) {
				return;
			}

			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			String spid = report.getString("spid");
			String channelid = report.getString("channelid");
			String local_template = report.getString("local_template");

			if (channelChatbotThread == null) {
				channelChatbotThread = new MMSChannelChatbotThread(channelid);
			}

			String content = report.getString("content");
			JSONObject contents = JSONObject.parseObject(content);
			String subject = contents.getString("subject");
			String mmsContent = contents.getString("mmsbody");
			JSONArray jsonContent = JSONArray.parseArray(mmsContent);

			// One id per message; item i gets "tid-i" and the MMS file gets "tid-mms", so
			// writerBuffer can group them by the part before the first hyphen.
			String tid = UUID.randomUUID().toString().replace("-", "");
			String sign = null;
			List<Map<String, String>> fileInfos = new ArrayList<>();
			for (int i = 0; i < jsonContent.size(); i++) {
				JSONObject contentA = jsonContent.getJSONObject(i);
				Map<String, String> fileInfo = new HashMap<>();

				String type = contentA.getString("type");
				if ("txt".equals(type)) {//处理文本内容
					String txtContent = contentA.getString("body");
					// The signature later selects the chatbot; with several text items the last
					// one wins, and with none it stays null.
					sign = ReplaceUtils.getSmsSignStr(txtContent);

					String contentFilePath = csp_file_path + "text" + File.separator + fdt.format(new Date()) + "-" + i + ".txt";
					// The stored file holds the text without its signature, while fileInfo
					// "content" keeps the full text.
					String tmpStr = txtContent.replace(sign, "");
					writeContentToLocal(tmpStr, contentFilePath);

					fileInfo.put("file", contentFilePath);
					fileInfo.put("tid", tid + "-" + i);
					fileInfo.put("type", type);
					fileInfo.put("content", txtContent);
					fileInfo.put("subject", subject);
				}else if ("video".equals(type)) {
					String filename = contentA.getString("body");
					// checkInBase throws when the name, once resolved, leaves the spid folder,
					// e.g. "../x.mp4"; the exception ends parseMsg in its catch without any
					// notify.
					String spidDir = checkInBase(file_video, file_video + spid + File.separator);
					String path = checkInBase(spidDir, spidDir + filename);

					fileInfo.put("tid", tid + "-" + i);
					fileInfo.put("file", path);
					fileInfo.put("thumbnail", default_thumbnail);
					fileInfo.put("type", type);
				} else if ("image".equals(type)) {
					String filename = contentA.getString("body");
					String spidDir = checkInBase(file_image, file_image + spid + File.separator);
					String path = checkInBase(spidDir, spidDir + filename);
					// The thumbnail sits next to the image with a "thum_" prefix; getThumbnail
					// only logs on failure, so this path is recorded whether or not the file was
					// written.
					String thumPath = checkInBase(spidDir, spidDir + "thum_" + filename);
					getThumbnail(path, thumPath);

					fileInfo.put("thumbnail", thumPath);
					fileInfo.put("file", path);
					fileInfo.put("tid", tid + "-" + i);
					fileInfo.put("type", type);
				} else if ("audio".equals(type) || "media".equals(type)) {
					String filename = contentA.getString("body");
					// Audio and media are looked up under the media directory.
					String spidDir = checkInBase(file_media, file_media + spid + File.separator);
					String path = checkInBase(spidDir, spidDir + filename);

					fileInfo.put("tid", tid + "-" + i);
					fileInfo.put("file", path);
					fileInfo.put("thumbnail", default_thumbnail);
					fileInfo.put("type", type);
				}
				fileInfos.add(fileInfo);
			}

			String mmsFilePath = "";
			// One or two items play together in one SMIL par, while three or more each get their
			// own par in sequence; the count is taken before the MMS entry is added.
			if(fileInfos.size() <= 2){
				mmsFilePath = createSingleMMSFile(fileInfos);
			}else{
				mmsFilePath = createMMSFile(fileInfos);
			}
			Map<String, String> fileMms = new HashMap<>();
			fileMms.put("tid", tid + "-mms");
			fileMms.put("file", mmsFilePath);
			fileMms.put("type", "mms");

			// The MMS entry is added last, so it is uploaded only after every part has been
			// accepted.
			fileInfos.add(fileMms);

			Map<String, String> chatbotInfo = (Map<String, String>) channelChatbotThread.template.get(sign);
			if(chatbotInfo != null) {
				String chatbotId = chatbotInfo.get("chatbot");
				String chatbot = "sip:"+chatbotId;
				// cpsId and sendurl come from the inherited channel parameters.
				String cpsId = param.getString("cpsId");

				String token = chatbotInfo.get("csptoken");
				Map<String, String> header = new HashMap<>();
				header.put("Terminal-type", "Chatbot");
				header.put("User-Agent", "SP/"+chatbot);
				header.put("X-3GPP-Intended-Identity", chatbot);

				String sendUrl = param.getString("sendurl");
				sendUrl = sendUrl + "/Content";
				boolean flag = true;
				String desc = "material";
				for (Map<String, String> fileInfo : fileInfos) {
					long begin = System.currentTimeMillis();
					// The same timestamp goes into the Date header and into the hashed secret, so
					// both are set together for each request.
					String time = getCurTimestamp();
					// The header is Basic over "cpsId:SHA256(token + time)"; a fresh time gives a
					// fresh hash for each upload.
					String base = cpsId + ":" + SHA256Util.getSHA256(token + time);
					String authorization = "Basic " + Base64.getEncoder().encodeToString(base.getBytes());
					header.put("Date", time);
					header.put("Authorization", authorization);

					String type = fileInfo.get("type");
					// Text items are not uploaded on their own; they reach the server only inside
					// the MMS file.
					if ("txt".equals(type)) {
						continue;
					}

					String filePath = fileInfo.get("file");
					String thumbnailPath = fileInfo.get("thumbnail");

					Map<String, File> files = new HashMap<>();
					files.put("File", new File(filePath));
					// Media items send their thumbnail as a second part, while the MMS file is
					// sent alone.
					if ("txt".equals(type) == false && "mms".equals(type) == false) {
						files.put("Thumbnail", new File(thumbnailPath));
					}

					Map<String, String> fileParam = new HashMap<>();
					fileParam.put("tid", fileInfo.get("tid"));

					String resp = HttpClientUtil.postFile(sendUrl, files, fileParam, header, "utf-8");
					long end = System.currentTimeMillis();

					// credentials are kept out of the log
					Map<String, String> logHeader = new HashMap<>(header);
					logHeader.remove("Authorization");
					logger.info("upload file sendUrl:" + sendUrl + ",param:" + fileParam + ",fileInfo:" + files + ",header:" + logHeader + ",resp:" + resp + ",t:" + (end-begin) + "ms");

					// An empty response stops the loop and reports "resp null".
					if(StringUtil.isNullOrEmpty(resp)){
						flag = false;
						desc = "resp null";
						break;
					}
					// Only the exact body "204" counts as accepted; any other body is read as an
					// XML error and ends the loop.
					if(resp.equals("204") || !flag){
						continue;
					} else {
						flag = false;
						desc = getErrorDesc(resp);
						break;
					}
				}

				String msgId = "";
				String result = "1";
				String new_reportTime = fdt.format(new Date());

				// On success the message id is tid; on failure the error text is passed where the
				// success call passes the message id, and nothing is queued.
				if(flag){
					result = "0";
					msgId = tid;
					writerNotify(result, desc, msgId, new_reportTime, local_template);
					writerBuffer(fileInfos, msgId);
				}else{
					writerNotify(result, "material", desc, new_reportTime, local_template);
				}
			} else{
				// With no chatbot settings for the signature, nothing is uploaded and a failure is
				// reported.
				writerNotify("1", "material", "no chatbot", fdt.format(new Date()), local_template);
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}


	/**
	 * Each non-text entry's tid is added to a Redis set keyed by the message id, the tid before
	 * its first hyphen: "abc-0" and "abc-mms" both go into set "abc". Then every entry, text
	 * included, is pushed as JSON onto the list "mms_cb_up_file" with tmpId added. The maps passed
	 * in gain that tmpId key. An error is logged and ends the loop.
	 */
	private static void writerBuffer(List<Map<String, String>> files, String templateId) {
		try {
			String key = "mms_cb_up_file";
			for (Map<String, String> map : files) {
				String tid = map.get("tid");
				map.put("tmpId", templateId);

				if(map.get("type").equals("txt")==false){
					String str =tid.split("-")[0];
					long len = JedisUtil.sadd(0, str, tid);
					logger.info("topic:" + str + ",len:" + len + ",data:" + tid);
				}

				String jsonString = JSONObject.toJSONString(map);
				long len = JedisUtil.lpush(0, key, jsonString);
				logger.info("topic:" + key + ",len:" + len + ",data:" + jsonString);
			}
		} catch (Exception e) {
			logger.error("write mms file to redis error!"+e.getMessage(), e);
		}
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, and the target must
	 * start with the base; on success the original, unresolved path is returned.
	 */
	private static String checkInBase(String base, String path) throws IOException {
		Path basePath = new File(base).getCanonicalFile().toPath();
		Path target = new File(path).getCanonicalFile().toPath();
		if (!target.startsWith(basePath)) {
			throw new IOException("file path is outside of " + base + ": " + path);
		}
		return path;
	}

	/**
	 * Current time as English day, date, time and zone in GMT, the form that both the Date header
	 * and the signature use.
	 */
	private static String getCurTimestamp(){
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String timestamp = sdf.format(new Date());
		return timestamp;
	}

	/**
	 * Fits the image inside 100x100 and keeps its aspect ratio: a 400x200 image gives scale
	 * min(0.25, 0.5) = 0.25 and a 100x50 thumbnail. An unreadable source is logged and no file is
	 * written.
	 */
	private static void getThumbnail(String srcImg, String thumbnail){
		int thumbnailWidth = 100;
		int thumbnailHeight = 100;
		try {
			File srcFile = new File(srcImg);
			BufferedImage image = ImageIO.read(srcFile);
			if (image == null) {
				logger.error("生成缩略图原文件不存在: " + srcImg);
				return;
			}
			int originalWidth = image.getWidth();
			int originalHeight = image.getHeight();

			// 计算缩放比例，保持纵横比
			double scale = Math.min((double) thumbnailWidth / originalWidth, (double) thumbnailHeight / originalHeight);
			int newWidth = (int) (originalWidth * scale);
			int newHeight = (int) (originalHeight * scale);

			// 处理透明背景（如果存在透明通道）
			int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
			BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, type);

			// 绘制缩放后的图像
			Graphics2D g = resizedImage.createGraphics();
			g.drawImage(image, 0, 0, newWidth, newHeight, null);
			g.dispose();

			// 根据文件扩展名选择写入格式
			String format = thumbnail.substring(thumbnail.lastIndexOf('.') + 1);
			ImageIO.write(resizedImage, format, new File(thumbnail));
		} catch (IOException e) {
			logger.error("getThumbnail error!"+e.getMessage(), e);
		}
	}

	/**
	 * Stretches the image to exactly 100x100 without keeping the aspect ratio and always writes
	 * JPEG.
	 */
	private static void getThumbnail2(String srcImg, String thumbnail){
		int thumbnailWidth = 100;
		int thumbnailHeight = 100;
		try {
			File srcFile = new File(srcImg);
			BufferedImage image = ImageIO.read(srcFile);

			// 处理透明背景（如果存在透明通道）
			int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
			BufferedImage resizedImage = new BufferedImage(thumbnailWidth, thumbnailHeight, type);

			// 绘制缩放后的图像
			Graphics2D g = resizedImage.createGraphics();
			g.drawImage(image, 0, 0, thumbnailWidth, thumbnailHeight, null);
			g.dispose();
			ImageIO.write(resizedImage, "jpg", new File(thumbnail));
		} catch (IOException e) {
			logger.error("getThumbnail error!"+e.getMessage(), e);
		}
	}

	/**
	 * Parses the XML response and returns the trimmed text of serviceException/text under the
	 * root; any parse error or missing element is logged and yields "".
	 */
	private static String getErrorDesc(String resp){
		try{
			SAXReader reader = new SAXReader();
			// DOCTYPE declarations are refused, so the response cannot bring in external entities.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(resp));
			Element request = document.getRootElement();
			Element serviceException = request.element("serviceException");
			String text = serviceException.element("text").getTextTrim();
			return text;
		}catch (Exception e){
			logger.error("getErrorDesc error!"+e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Creates missing parent folders, then writes the text in the platform default charset that
	 * FileWriter uses; errors are only logged.
	 */
	private static void writeContentToLocal(String content, String filePath){
		File file = new File(filePath);
		if(file.getParentFile().exists() == false){
			file.getParentFile().mkdirs();
		}

		try(BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
			writer.write(content);
		} catch (IOException e) {
			logger.error("mms content write to local error!"+e.getMessage(), e);
		}
	}


	/**
	 * Each item becomes its own 40-second par in list order, and src "{i}" refers to entry i of
	 * the array, so the SMIL index and the Entry index must stay aligned.
	 */
	private String createMMSFile(List<Map<String, String>> fileInfos) throws IOException {
		String smil = "" +
						"<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">\n" +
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

		Entry[] e = new Entry[fileInfos.size()];
		for(int i=0; i<fileInfos.size(); i++){
			Map<String, String> fileInfo = fileInfos.get(i);

			String filePath = fileInfo.get("file");
			byte[] fileData = getFileByte(filePath);

			File file = new File(filePath);

			String type = fileInfo.get("type");
			if("txt".equals(type)){
				String textSmil = "<par dur = \"40000ms\">\n" +
						"<text region = \"Text\" src = \"{param}\"/>\n" +
						"</par>\n";
				// The replace keeps the braces: for i = 2, "{param}" becomes "{2}".
				textSmil = textSmil.replace("param", i+"");
				smil += textSmil;

				Text textFile = new Text(file.getName(), fileData);
				e[i] = textFile;
			}else if("video".equals(type)){
				String videoSmil = "<par dur = \"40000ms\">\n" +
						"<video region = \"Video\" src = \"{param}\"/>\n" +
						"</par>\n";
				videoSmil = videoSmil.replace("param", i+"");
				smil += videoSmil;

				Video video = new Video(file.getName(), fileData, Files.probeContentType(file.toPath()));
				e[i] = video;
			} else if("image".equals(type)){
				String imageSmil = "<par dur = \"40000ms\">\n" +
						"<img region = \"Image\" src = \"{param}\"/>\n" +
						"</par>\n";
				imageSmil = imageSmil.replace("param", i+"");
				smil += imageSmil;

				Image image = new Image(file.getName(), fileData, Files.probeContentType(file.toPath()));
				e[i] = image;
			} else if("audio".equals(type) || "media".equals(type)){
				String audioSmil = "<par dur = \"40000ms\">\n" +
						"<audio region = \"Audio\" src = \"{param}\"/>\n" +
						"</par>\n";
				audioSmil = audioSmil.replace("param", i+"");
				smil += audioSmil;
				e[i] = new Audio(file.getName(), fileData, Files.probeContentType(file.toPath()));
			}
		}
		smil += "</body>\n" +
				"</smil>";

		// The path is returned even if writeToMmsFile failed to write the file.
		byte[] mms = CreateMMSFile.build(smil, e);
		String filePath = writeToMmsFile(mms);
		return filePath;
	}

	/**
	 * Same layout as createMMSFile, but all items share one 40-second par and so play at the same
	 * time.
	 */
	private String createSingleMMSFile(List<Map<String, String>> fileInfos) throws IOException {
		String smil = "" +
				"<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">\n" +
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

		Entry[] e = new Entry[fileInfos.size()];
		for(int i=0; i<fileInfos.size(); i++){
			Map<String, String> fileInfo = fileInfos.get(i);

			String filePath = fileInfo.get("file");
			byte[] fileData = getFileByte(filePath);

			File file = new File(filePath);

			String type = fileInfo.get("type");
			if("txt".equals(type)){
				String textSmil = "<text region = \"Text\" src = \"{param}\"/>\n";
				textSmil = textSmil.replace("param", i+"");
				smil += textSmil;

				Text textFile = new Text(file.getName(), fileData);
				e[i] = textFile;
			}else if("video".equals(type)){
				String videoSmil = "<video region = \"Video\" src = \"{param}\"/>\n";
				videoSmil = videoSmil.replace("param", i+"");
				smil += videoSmil;

				Video video = new Video(file.getName(), fileData, Files.probeContentType(file.toPath()));
				e[i] = video;
			} else if("image".equals(type)){
				String imageSmil = "<img region = \"Image\" src = \"{param}\"/>\n";
				imageSmil = imageSmil.replace("param", i+"");
				smil += imageSmil;

				Image image = new Image(file.getName(), fileData, Files.probeContentType(file.toPath()));
				e[i] = image;
			} else if("audio".equals(type) || "media".equals(type)){
				String audioSmil = "<audio region = \"Audio\" src = \"{param}\"/>\n";
				audioSmil = audioSmil.replace("param", i+"");
				smil += audioSmil;
				e[i] = new Audio(file.getName(), fileData, Files.probeContentType(file.toPath()));
			}
		}
		smil += "</par>\n";
		smil += "</body>\n" +
				"</smil>";

		byte[] mms = CreateMMSFile.build(smil, e);
		String filePath = writeToMmsFile(mms);
		return filePath;
	}

	/**
	 * Reads the whole file in one read call; a short read, e.g. 1000 of 2000 bytes, or a missing
	 * file is logged and yields null.
	 */
	private static byte[] getFileByte(String filePath){
		File file = new File(filePath);
		// The length is cast to int, so the file must be smaller than 2 GB.
		byte[] fileData = new byte[(int)file.length()];
		try(FileInputStream fis = new FileInputStream(file)) {
			int bytesRead = fis.read(fileData);
			if (bytesRead != fileData.length) {
				throw new IOException("未能读取整个文件: " + bytesRead + " != " + fileData.length);
			}
			return fileData;
		} catch (IOException e) {
			logger.error("get file data of byte error!"+e.getMessage(), e);
		}
		return null;
	}

	/**
	 * The file name is the current time to the second plus ".mms" under csp_file_path/mms; write
	 * errors are logged and the path is returned anyway.
	 */
	private static String writeToMmsFile(byte[] data){
		String fileName = fdt.format(new Date())+".mms";
		String filePath = csp_file_path + "mms" + File.separator + fileName;
		File file = new File(filePath);
		if(file.getParentFile().exists() == false){
			file.getParentFile().mkdirs();
		}

		try(FileOutputStream fos = new FileOutputStream(filePath)) {
			fos.write(data);
		} catch (IOException e) {
			logger.error("create mms file error!"+e.getMessage(), e);
		}
		return filePath;
	}

}
