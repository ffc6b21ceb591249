/*
 * Handles two callback kinds, each a JSON message whose body field holds a JSON string. A body
 * with non-empty content is a template to register: its mmsbody parts become materialVOList
 * entries, with media read from the spid folder under attached_path and hex-encoded. That list is
 * posted to the upload endpoint, and writerNotify records the returned id or error against
 * local_template. A body without content but with type VIDEO_STATUS carries review results, each
 * mapped to a result code and written through writerNotify. Any exception is logged with the raw
 * message and ends processing.
 */
package cn.com.talrolor.sms.channel.http.template.mmsXuanWu;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Resolved once at class load, e.g. attached_path "/data/att" gives "/data/att/video/" and
	 * "/data/att/image/".
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;

	public void parseMsg(String msg) {
		try {
			System.currentTimeMillis();
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			String sendurl = param.getString("uploadUrl") + "/profiles/private/video/upload";
			if (report.getString("content") != null && report.getString("content").length() > 0) {
				String content = report.getString("content");
				report.getString("extNum");
				String spid = report.getString("spid");
				String name = report.getString("name");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String Subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject json = new JSONObject();
				JSONArray materialVOList = new JSONArray();
				String username = param.getString("username");
				String password = param.getString("password");
				// Becomes 2 as soon as any text part contains a {$v placeholder.
				Integer variableType = 1;
				String bizAppId = param.getString("bizAppId");
				fast2.format(new Date());
				String md5 = MD5Util.getMD5(password);
				String Authorization = Base64(username+":"+md5);
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", Authorization);
				// Keeps the signature from the last text part containing 【; it is sent even when
				// empty.
				String sign ="";
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if("txt".equals(contentA.getString("type"))){
						JSONObject ContentFile = new JSONObject();
						String txtContent = contentA.getString("body");
						ContentFile.put("type", "0");
						if(contentA.getString("body").contains("{$v")){
							// Placeholders are rewritten before the signature is stripped, so the
							// sign search sees the rewritten text.
							txtContent = replaceAllVar(txtContent);
							variableType=2;
						}
						if (txtContent.contains("【")){
							// The value from hasSign, with its brackets removed, goes into sign,
							// and the bracketed form is removed from the text that is sent.
							sign = ReplaceSignUtil.hasSign(txtContent);
							sign = sign.replaceAll("【|】","");
							txtContent =txtContent.replace("【"+sign+"】","") ;
						}
						ContentFile.put("fileContent", txtContent);
						materialVOList.add(ContentFile);
					}else if("video".equals(contentA.getString("type"))){
						String filename = contentA.getString("body");
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("type", "3");
						// fileType is the text after the last dot: "a.mp4" gives "mp4", and a name
						// without a dot gives the whole name.
						ContentFile.put("fileContent", materialString(file_video, spid+"/"+filename));
						ContentFile.put("fileName", filename);
						ContentFile.put("fileType", filename.substring(filename.lastIndexOf(".")+1));
						materialVOList.add(ContentFile);
					}else if("image".equals(contentA.getString("type"))){
						String filename = contentA.getString("body");
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("type", "1");
						ContentFile.put("fileContent", materialString(file_image, spid+"/"+filename));
						ContentFile.put("fileName", filename);
						ContentFile.put("fileType", filename.substring(filename.lastIndexOf(".")+1));
						materialVOList.add(ContentFile);
					}
				}
				json.put("templateName", name);
				json.put("title", Subject);
				json.put("variableType", variableType);
				json.put("bizAppId", bizAppId);
				json.put("materialVOList", materialVOList);
				json.put("frameMode", 1);
				json.put("sign", sign);

				String resp = HttpClientUtil.post(sendurl, json, "utf-8", false, headerMap);
				logger.info("参数："+json+",响应："+resp
						+",sendurl:"+sendurl);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("msg");
				String MsgID ;
				String time =null;
				String desc = "material";
				String result ="1";
				// On success data is the template id and the time is now; otherwise the error msg
				// fills the id slot and time stays null.
				if("0".equals(res.getString("code"))) {
					MsgID = res.getString("data");
					Date d =new Date();
					time = fdt.format(d);
					result = "0";
				}else {
					MsgID = ResMsg;
				}
				writerNotify(result, desc, MsgID,time,local_template);

			}else if(report.size()>0){
				String type = report.getString("type");
				if("VIDEO_STATUS".equals(type)) {
					JSONArray dataList = report.getJSONArray("dataList");
					for (int i = 0; i < dataList.size(); i++) {
						JSONObject data = (JSONObject) dataList.get(i);
						String MsgID = data.getString("videoTemplateId");
						String desc = data.getString("desc");
						String reportTime = data.getString("modifyTime");
						String status = data.getString("status");
						String new_reportTime = fdt.format(new Date());
						// modifyTime may be compact or dashed and is normalized to yyyyMMddHHmmss;
						// when absent, the current time is used.
						if(reportTime!=null&&!"".equals(reportTime)) {
							String[] parsePatterns = new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"};
							Date d = DateUtils.parseDate(reportTime, parsePatterns);
							new_reportTime = fdt.format(d);
						}
						String result ="1";
						// Status "2" maps to result "2", "3" maps to "0", and any other value maps
						// to "1".
						if("2".equals(status)){
							result="2";
						}else if("3".equals(status)){
							result="0";
						}else {
							result="1";
						}

						writerNotify(result, desc, MsgID, new_reportTime);
					}
				}
			}
		} catch (Exception e) {
			logger.error(msg+"_"+e.getMessage(),e);
		}
	}

	/**
	 * Returns the file's hex only when the canonical target stays under the canonical baseDir. A
	 * path like "../x" that resolves outside returns null, as does an I/O error, leaving
	 * fileContent null.
	 */
	private String materialString(String baseDir, String relativePath) {
		try {
			File base = new File(baseDir).getCanonicalFile();
			File target = new File(baseDir + relativePath).getCanonicalFile();
			if (!target.toPath().startsWith(base.toPath())) {
				logger.error("material path outside of " + baseDir + ": " + relativePath);
				return null;
			}
			return fileString(target.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Hex doubles the length: a 1000-byte file becomes 2000 characters. Returns null if the read
	 * fails.
	 */
	public String fileString(String filePath){
		try {
			String mmsfile = Hex.encodeHexString(FileUtils.readFileToByteArray(new File(filePath)));
			return mmsfile;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String Base64(String st) {
		String base = "";
		try {
			base = Base64.getEncoder().encodeToString(st.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;
	}

	// Replaces each {$...} placeholder with a single generic variable marker
	public static String replaceAllVar(String tempContent) {
		// On "{$" the marker is emitted once and everything through the next '}' is skipped, so
		// "Hi {$v1}, {$v2}!" becomes "Hi [$普通变量$], [$普通变量$]!". A '{' without '$' is copied. An
		// unclosed placeholder drops the rest of the text, and null or empty input gives "".
		String temp="";
		boolean falg = false;
		boolean isAdd = true;
		if(null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if(chars[i]=='{'&&i+1<chars.length&&chars[i+1]=='$') {
					falg = true;
					i++;
				}
				if(falg) {
					if(isAdd) {
						temp+="[$普通变量$]";
						isAdd = false;
					}
				}else {
					temp+=chars[i];
				}
				if(chars[i]=='}') {
					falg = false;
					isAdd = true;
				}
			}
		}
		return temp;
	}
}
