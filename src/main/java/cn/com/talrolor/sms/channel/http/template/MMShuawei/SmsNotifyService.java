/*
 * Handles notifications for video-message templates in two forms, chosen by the inner "body" JSON:
 * a message with non-empty "content" is a local template to register, and any other non-empty body
 * is a template audit result. Registration converts each text, video or image part into an entry
 * in "res_list", sends the request with HttpClientSkip.post and records the outcome through
 * writerNotify with the local template id. Audit results map "audit_result" to a local status code
 * and record it with a normalised time. Connection settings come from the inherited param object,
 * and any failure is only logged.
 */
package cn.com.talrolor.sms.channel.http.template.MMShuawei;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientSkip;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {

	/**
	 * Static and shared by all instances; FastDateFormat instances are thread-safe, so the
	 * formatters here can be shared too.
	 */
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	
	//附件地址
	private static String file = SystemMessage.getString("attached_path")+File.separator;
	/**
	 * Attachment folders are fixed once, at class load, from the "attached_path" setting; each
	 * file lives under its folder, then the spid, then the file name.
	 */
	private static String file_video = file+"video"+File.separator;
	private static String file_image = file+"image"+File.separator;
	private static String file_media = file+"media"+File.separator;

	public void parseMsg(String msg) {
		try {
			logger .info("msg:"+msg);
			JSONObject body =JSONObject.parseObject(msg);
			String send_url = param.getString("sendurl");
			String Username = param.getString("Username");
			String Password = param.getString("Password");
			String enterprise_id = param.getString("enterprise_id");
			// UTC time of this call, sent inside the Authorization header.
			String Timestamp = getCurrentTimestamp();
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			// A non-empty "content" selects template registration; a missing or empty one falls
			// through to the audit-result branch.
			if(report.getString("content")!=null&&!"".equals(report.getString("content"))){
				//模版申请
				send_url = send_url+"/dmas/v1/video-message/north-access/create-template";
				String content = report.getString("content");//模版内容；JSON字符串
				String spNumber =report.getString("extNum");//通道号码
				String spid =report.getString("spid");//EC企业id
				String local_template = report.getString("local_template");//EC模板id
				//获取本地的模版具体内容
				JSONObject contents = JSONObject.parseObject(content);
				String subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject template_detail = new JSONObject();
				JSONArray mmsbody = new JSONArray();
				JSONObject json = new JSONObject();
				json.put("enterprise_id", enterprise_id);
				json.put("template_name", subject);
				json.put("oper_type", 1);
				json.put("submit_type",1);
				// A template whose parts contain the "{$v1}" marker is sent as type 2; otherwise
				// it is sent as type 1.
				if(mmsContent.contains("{$v1}")){
					json.put("template_type",2);
				}else{
					json.put("template_type", 1);
				}
				//模版内容解析
				for(int i=0 ; i < jsonContent.size() ; i++){
					JSONObject contentA = jsonContent.getJSONObject(i);
                    // One-based position of the part, so the third part gets index "1-3".
                    Integer n = i + 1;
					if("txt".equals(contentA.getString("type"))){
						//解析文本类型内容
						JSONObject ContentFile = new JSONObject();
						// Variables in the text are rewritten to numbered "#p_n#" placeholders by
						// replaceVar.
						ContentFile.put("content",replaceVar(contentA.getString("body")));
						ContentFile.put("type", "txt");
						ContentFile.put("source", "txt"); 
						ContentFile.put("index", 1+"-"+n);
					    mmsbody.add(ContentFile);//构建模版请求报文
					}else if("video".equals(contentA.getString("type"))){
						//解析视频类型内容
						JSONObject ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						String send_file = ImageBase64Util.encodeImage(attachmentPath(file_video, spid, filename));
						ContentFile.put("content", send_file);
						// Only .mp4 and .3gp set a type; any other extension leaves "type" out of
						// the entry.
						if(filename.endsWith(".mp4")){
							ContentFile.put("type", "mp4");
						}else if(filename.endsWith(".3gp")){
							ContentFile.put("type", "3gp");
						}
						ContentFile.put("name", filename);
						ContentFile.put("source", "file");
						ContentFile.put("index", 1+"-"+n);
					    mmsbody.add(ContentFile);//构建模版请求报文
					}else if("image".equals(contentA.getString("type"))){
						//解析图片类型内容
						JSONObject ContentFile = new JSONObject();
                        String filename = contentA.getString("body");
                        String send_file = ImageBase64Util.encodeImage(attachmentPath(file_image, spid, filename));
						ContentFile.put("content", send_file);
						// A ".jpg" file is labelled "jpeg"; other extensions besides png and gif
						// get no type.
						if(filename.endsWith(".png")){
							ContentFile.put("type", "png");
						}else if(filename.endsWith(".jpg")){
							ContentFile.put("type", "jpeg");
						}else if(filename.endsWith(".gif")){
							ContentFile.put("type", "gif");
						}
						ContentFile.put("name", filename);
						ContentFile.put("source", "file");
						ContentFile.put("index", 1+"-"+n);
					    mmsbody.add(ContentFile);//构建模版请求报文
					}
				}
				template_detail.put("message_title", subject);
				template_detail.put("res_list", mmsbody);
				json.put("template_detail", template_detail);
				Map<String,String> header = new HashMap<String,String>();
				header.put("Authorization", "Username=\""+Username+"\",Password=\""+Password+"\",Timestamp="+Timestamp+"\"");
				String resp = HttpClientSkip.post(send_url, header, json);
				logger.info("响应："+resp+",url:"+send_url);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("rtn_desc");
				String desc = "material";
				String result = "1";
				String time = null;
				String MsgID ;
				// On rtn_code "0" the template id and the current time are recorded with result
				// "0"; on any other code the result stays "1", the id slot carries the rtn_desc
				// text, and the time is null.
				if("0".equals(res.getString("rtn_code"))){
					MsgID = res.getString("template_id");
					Date d = new Date();
					time =  fast2.format(d);
					result = "0";
				}else{
					MsgID= ResMsg;
				}
				writerNotify(result,desc, MsgID,time,local_template);
			}else if(report.size()>0){
				//报告处理
				String reportTime = report.getString("timestamp");
				String MsgID = report.getString("template_id");
				String CheckState = report.getString("audit_result");
				String Reason = report.getString("audit_reject_reason");
				String new_reportTime = fdt.format(new Date());
				// Accepts either compact or dashed timestamps and rewrites both as yyyyMMddHHmmss;
				// without a timestamp the current time is used.
				if(reportTime != null && !"".equals(reportTime)){
					Date d = DateUtils.parseDate(reportTime,new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
					new_reportTime = fdt.format(d);
				}
				String desc = Reason;
				String result = "1";
				// audit_result "0" maps to "2", "1" or "2" maps to "1", and anything else,
				// including a missing value, maps to "0".
				if("0".equals(CheckState)){
					result = "2";
				}else if("1".equals(CheckState) || "2".equals(CheckState)){
					result = "1";
				}else{
					result = "0";
				}
				writerNotify(result,desc, MsgID,new_reportTime);
			}
		} catch (Exception e) {
			logger.error("报错"+msg+"_"+e.getMessage(),e);
		}
	
	}
	
	/**
	 * Builds base/spid/filename and checks that the canonical form of each level stays inside the
	 * one above it, so a spid or name containing ".." fails with IllegalArgumentException. The
	 * check uses canonical files, but the returned string is the path as built.
	 */
	private static String attachmentPath(String base, String spid, String filename) throws IOException {
		String path = base + spid + "/" + filename;
		File baseDir = new File(base).getCanonicalFile();
		File spidDir = new File(base + spid).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!spidDir.toPath().startsWith(baseDir.toPath()) || !target.toPath().startsWith(spidDir.toPath())) {
			throw new IllegalArgumentException("invalid attachment path: " + spid + "/" + filename);
		}
		return path;
	}
	
	/**
	 * Copies the text, dropping everything from "{$" through the next "}" and putting "#p_n#"
	 * there, with n counting up from 1. Example: "Hi {$name}, code {$c}" becomes "Hi #p_1#, code
	 * #p_2#". Null or empty input returns an empty string.
	 */
	private String replaceVar(String tempContent) {
		// 获取字符串中的变量，替换成#p_变量序号#
		String temp = "";
		boolean falg = false;
		int n = 0;
		if (null != tempContent && !"".equals(tempContent)) {
			char[] chars = tempContent.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if ((chars[i] =='{') && (i + 1 < chars.length) &&(chars[i + 1] =='$')) {
					falg = true;
				}
				// Any "}" closes the current variable and adds a placeholder, even when no "{$"
				// came before it.
				if (chars[i] == '}') {
					falg = false;
					n++;
					// The '}' itself is not copied; the character after it is handled in the
					// next pass, so a following '{$' still opens a variable.
					temp += "#" + "p" + "_" + n + "#";
					continue;
				}
				if (!falg && i < chars.length) {
					temp += chars[i];
				}
			}
		}
		return temp;
	}
	
	public static String getCurrentTimestamp() {
        TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
        String NORTH_TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
        // A new SimpleDateFormat is made on each call, because SimpleDateFormat is not thread-safe
        // and cannot be shared the way the FastDateFormat fields are.
        SimpleDateFormat formatter = new SimpleDateFormat(NORTH_TIMESTAMP_FORMAT);
        formatter.setTimeZone(UTC_TIME_ZONE);
        return formatter.format(new Date());
    }

}
