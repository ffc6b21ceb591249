/*
 * Handles the platform's pushed notify messages, choosing the path by whether the "body" text
 * contains "content". Without it, the body is an XML review-status push, and each statusbox
 * becomes a writerNotify record. With it, the body is a template material request. Its text parts
 * and media files, plus a generated SMIL layout, are packed into one binary blob. Each entry is an
 * ASCII name, a NUL byte, a 4-byte little-endian length, then the bytes. The blob is
 * Base64-encoded and posted with action "save", and the returned id is recorded with
 * local_template. Media files are read from spid-specific folders under the configured
 * attached_path.
 */
package cn.com.talrolor.sms.channel.http.template.yinglianMms;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Resolved once at class load from SystemMessage, so a changed attached_path needs a restart;
	 * the three folders below are built from it.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;

	/**
	 * The SMIL document is this header, then one par block per content item in order, then
	 * SMIL_END. Each block's {param} is replaced by the part's file name so the layout refers to
	 * entries in the same blob.
	 */
	public static final String SMIL_START = "<smil>\n" + "<head>\n" + "<layout>\n"
			+ "<root-layout width='300' height='200' background-color='transparent'/>\n"
			+ "<region id='Text'  height='100%' width='100%' top='0' left='0' fit='meet'/>\n"
			+ "<region id='Image'  height='100%' width='100%' top='0' left='0' fit='meet'/>\n"
			+ "<region id='Video'  height='100%' width='100%' top='0' left='0' fit='meet'/>\n"
			+ "<region id='Audio'  height='0%' width='0%' top='0' left='0' fit='meet'/>\n" + "</layout>\n"
			+ "</head>\n" + "<body>\n";
	public static final String SMIL_END = "</body>\n" + "</smil>";
	public static final String SMIL_TXT = "<par dur='5s'>\n" + "<text region='Text' src='{param}'/>\n" + "</par>\n";
	public static final String SMIL_IMG = "<par dur='5s'>\n" + "<img region='Image' src='{param}'/>\n" + "</par>\n";
	public static final String SMIL_VIDEO = "<par dur='5s'>\n" + "<video region='Video' src='{param}'/>\n" + "</par>\n";
	public static final String SMIL_AUDIO = "<par dur='5s'>\n" + "<video region='Audio' src='{param}'/>\n" + "</par>\n";

	public void parseMsg(String msg) {
		try {
			long st = System.currentTimeMillis();
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");// 推送或回执
			// This is a substring test on the raw body text, so any occurrence of "content"
			// selects the material path.
			if (!bodyStr.contains("content")) {
				Document document = parseXml(bodyStr);
				Element employees = document.getRootElement();
				List<Element> statusbox = employees.elements("statusbox");
				for (Element element : statusbox) {
					String MsgID=element.element("mmsid").getTextTrim();
					String status=element.element("status").getTextTrim();
					String new_reportTime = fdt.format(new Date());
					String result,desc;
					// Status "7" maps to result "2" (approved), and "2", "5", "6" or "8" map to
					// "0" (rejected). Any other value maps to "1" (under review). These codes are
					// not the submit convention, where "0" means success. The report time is the
					// local receive time, not a value from the push.
					if("7".equals(status))
					{result="2";desc="通过";}
					else if("2".equals(status)||"5".equals(status)||"6".equals(status)||"8".equals(status))
					{result="0";desc="驳回";}
					else {result="1";desc="审核中";}
					writerNotify(result, desc, MsgID, new_reportTime);
				}

			} else {
				// The material request carries a nested JSON "content" with "subject" and an
				// "mmsbody" array. Each item has a "type" and a "body" holding either text or a
				// file name.
				JSONObject report = JSONObject.parseObject(bodyStr);
				report.getString("channelid");
				String content = report.getString("content");
				report.getString("extNum");
				String spid = report.getString("spid");
				report.getString("name");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String Subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");

				JSONArray jsonContent = JSONArray.parseArray(mmsContent);

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				String smilStr = SMIL_START;
				// Items are written to the blob and to the SMIL in array order, so the index also
				// numbers the text parts: the first item, if text, becomes content0.txt.
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if ("txt".equals(contentA.getString("type"))) {
						String str = contentA.getString("body");
						// Turns placeholders such as {$v1} into {$1}, matching createRequestmap in
						// SmsConnection, which strips "v" from variable keys.
						if (str.contains("{$v"))
							str = str.replace("{$v", "{$");
						String fileName = "content" + i + ".txt";
						String tmp = fileName + '\0';

						// 文件名部分
						byte[] fileNameBytes = tmp.getBytes("ascii");
						byteArrayOutputStream.write(fileNameBytes);

						// 文件长度部分
						byte[] length = intToBytes2(str.getBytes(Charset.forName("GBK")).length);
						byteArrayOutputStream.write(length);

						// 内容部分
						byte[] fileContentBytes = str.getBytes(Charset.forName("GBK"));
						byteArrayOutputStream.write(fileContentBytes);
						logger.info("filename:" + tmp + ",length:" + str.getBytes().length);

						// 拼接smil
						String temp = SMIL_TXT;
						temp = temp.replace("{param}", fileName);
						smilStr += temp;
					} else {
						String fileName = contentA.getString("body");
						// Non-text items name a file under the spid folder. Video goes to the
						// video folder and image to the image folder; any other type uses the
						// media folder with the audio SMIL block.
						String filePath = file_media + spid + File.separator + fileName;
						if ("video".equals(contentA.getString("type"))) {
							filePath = file_video + spid + File.separator + fileName;
							String temp = SMIL_VIDEO;
							temp = temp.replace("{param}", fileName);
							smilStr += temp;
						} else if ("image".equals(contentA.getString("type"))) {
							filePath = file_image + spid + File.separator + fileName;
							String temp = SMIL_IMG;
							temp = temp.replace("{param}", fileName);
							smilStr += temp;
						} else {
							String temp = SMIL_AUDIO;
							temp = temp.replace("{param}", fileName);
							smilStr += temp;
						}
						File fileInfo = new File(filePath);
						// 文件名部分
						String tmp = fileName + '\0';
						byte[] fileNameBytes = tmp.getBytes("ascii");
						byteArrayOutputStream.write(fileNameBytes);

						// 文件长度部分
						byte[] length = intToBytes2((int) fileInfo.length());
						byteArrayOutputStream.write(length);

						// 内容部分
						byte[] fileContentBytes = readFileContent(fileInfo);
						byteArrayOutputStream.write(fileContentBytes);
						logger.info("filename:" + tmp + ",length:" + fileInfo.length());
					}
				}
				smilStr += SMIL_END;
				// Always true, because smilStr starts with SMIL_START; the SMIL entry is therefore
				// always the last one in the blob.
				if (!StringUtil.isNullOrEmpty(smilStr)) {
					logger.info("yinglianMms SmsNotifyService smil:" + smilStr);
					String fileName = "smil.smil" + '\0';
					// 文件名部分
					byte[] fileNameBytes = fileName.getBytes("ascii");
					byteArrayOutputStream.write(fileNameBytes);
					// 文件长度部分
					byte[] length = intToBytes2(smilStr.getBytes().length);
					byteArrayOutputStream.write(length);
					// 内容部分
					byte[] fileContentBytes = smilStr.getBytes();
					byteArrayOutputStream.write(fileContentBytes);
					logger.info("filename:" + fileName + ",length:" + smilStr.getBytes().length);
				}

				// 转base64
				byte[] tmsData = byteArrayOutputStream.toByteArray();
				// The whole blob travels as one standard Base64 string in the "content" form
				// field.
				String base64EncodedTms = Base64.getEncoder().encodeToString(tmsData);
				// 调用上传接口
				String sendurl = param.getString("sendurl") + "/mms.aspx";
				String userid = param.getString("userid");
				String account = param.getString("account");
				String password = param.getString("password");
				Map<String, String> map_param = new HashMap<>();
				map_param.put("action", "save");
				map_param.put("userid", userid);
				map_param.put("account", account);
				map_param.put("password", password);
				map_param.put("subject", Subject);
				map_param.put("content", base64EncodedTms);

				String resp = HttpClientUtil.post(sendurl, map_param, "utf-8");
				long et = System.currentTimeMillis();
				// 日志中隐藏密码
				Map<String, String> log_map = new HashMap<>(map_param);
				log_map.put("password", "******");
				logger.info("param：" + log_map + ",resp：" + resp + ",sendurl:" + sendurl + ",t:" + (et - st) + "ms");

				Document document = parseXml(resp);
				Element employees = document.getRootElement();
				// On "Success", the gateway's mmsID becomes the id, with the current time and
				// result "0". Otherwise the reply's message text is written in the id slot, with a
				// null time and result "1". desc is always "material".
				String status = employees.element("returnstatus").getTextTrim();
				String MsgID;
				String desc = "material";
				String result = "1";
				String time = null;

				if ("Success".equals(status)) {
					MsgID = employees.element("mmsID").getTextTrim();
					Date d = new Date();
					time = fdt.format(d);
					result = "0";
				} else {
					MsgID = employees.element("message").getTextTrim();
				}
				// The five-argument writerNotify also passes local_template, tying the uploaded
				// material to the local template it came from.
				writerNotify(result, desc, MsgID, time, local_template);
			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * External entities and external DTD loading are disabled before parsing; an unsupported
	 * feature surfaces as a DocumentException.
	 */
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}

	/**
	 * Big-endian packing: 260 becomes 00 00 01 04.
	 */
	private byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Little-endian packing, the order used for every length field in the blob: 260 becomes 04 01
	 * 00 00.
	 */
	private byte[] intToBytes2(int len) {
		byte[] b = new byte[4];
		b[0] = (byte) ((len >> 0) & 0xff);
		b[1] = (byte) ((len >> 8) & 0xff);
		b[2] = (byte) ((len >> 16) & 0xff);
		b[3] = (byte) ((len >> 24) & 0xff);
		return b;
	}

	/**
	 * Reads in 1 KB chunks until end of stream. try-with-resources closes the file even when a
	 * read throws.
	 */
	private byte[] readFileContent(File file) throws IOException {
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = bis.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, bytesRead);
			}
			return byteArrayOutputStream.toByteArray();
		}
	}

	/**
	 * Builds the same name/NUL/length/bytes layout for every entry in a folder, in the order
	 * File.list returns. Each path is joined with a backslash. File.list returns null for a path
	 * that is not a directory, and the loop then throws NullPointerException.
	 */
	public static byte[] readByFolderUrl(String FolderUrl) throws IOException {

		// 创建字节数组输出流，它的缓冲区会随着数据的不断写入而自动增长
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		if (FolderUrl != null && FolderUrl != "") {
			File file = new File(FolderUrl);

			// 获取文件夹中所有文件
			String[] fileList = file.list();

			for (String item : fileList) {

				// 将文件名转化成字节，x00用来分隔文件名
				byte[] b = (item + '\0').getBytes("ascii");
				out.write(b);

				// 读取每个文件保存成byte数组
				byte[] c = readFile(FolderUrl + "\\" + item);

				// 将int文件长度拆分成4个字节
				int len = c.length;
				b = new byte[4];

				b[0] = (byte) ((len >> 0) & 0xff);
				b[1] = (byte) ((len >> 8) & 0xff);
				b[2] = (byte) ((len >> 16) & 0xff);
				b[3] = (byte) ((len >> 24) & 0xff);

				out.write(b);
				out.write(c);
			}
		} else {
			throw new java.lang.NullPointerException("文件夹路径不对");
		}

		byte[] allbyte = out.toByteArray();
		out.close();
		return allbyte;
	}

	/**
	 * Uses a single read call sized to File.length; if fewer bytes come back, it throws
	 * IOException rather than returning a partial array.
	 */
	public static byte[] readFile(String fileName) throws IOException {

		if (fileName != null && fileName != "") {
			File file = new File(fileName);
			long length = file.length();

			byte[] ary = new byte[(int) length];
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			int r = in.read(ary);

			if (r != length) {
				throw new IOException("读取文件出错！");
			}

			// 关闭文件流
			in.close();

			return ary;
		} else {
			throw new java.lang.NullPointerException("文件夹路径不对");
		}
	}
}
