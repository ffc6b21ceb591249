/*
 * Handles two kinds of incoming JSON messages, selected by whether a "body" field is present.
 * Without it, the message is an audit callback for a template, and its status is mapped to a
 * result code for writerNotify. With it, the body describes a multimedia template: the code signs
 * a create URL with appid, apikey and a millisecond timestamp, converts each part into a typed
 * entry, and posts the request. It then records the outcome with writerNotify together with
 * local_template. Configuration comes from the inherited param (sendurl, appid, apikey, mms_type).
 */
package cn.com.talrolor.sms.channel.http.template.fenghuo;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Paths are built once at class load from the attached_path setting, each ending in the
	 * platform file separator.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator; 
	private static String file_media = file + "media" + File.separator;
	public void parseMsg(String msg) {

		try {
			logger.info("msg:"+msg);
			JSONObject body = JSONObject.parseObject(msg);
			String send_url = param.getString("sendurl");
			String appid = param.getString("appid");
			String apikey = param.getString("apikey");
			String mms_type = param.getString("mms_type");

			// The same timestamp value must appear in both the signature and the URL query.
			Long timestamp = System.currentTimeMillis();

			// This branch runs only when the message has no "body" field.
			if(body.getString("body") == null && body.getString("body") == null) {
				JSONObject report = body;
				// An empty object produces no notification.
				if(report.size()>0) {

					String reportTime = report.getString("timestamp");
					String MsgID = report.getString("mms_id");
					String CheckState = report.getString("status");
					String Reason = report.getString("content");

					String new_reportTime = fdt.format(new Date());
					// The timestamp may be in either listed format and is rewritten as
					// yyyyMMddHHmmss; if it is absent the current time is used, and if it cannot
					// be parsed a ParseException skips the notification.
					if(reportTime != null && !"".equals(reportTime)) {
						Date d = DateUtils.parseDate(reportTime, new String[] {"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
						new_reportTime = fdt.format(d);
					}	
					String desc = Reason;
					String result = "1";
					// T gives result 2, R gives 1, and any other status, including null, gives 0.
					if("T".equals(CheckState)) {
						// 审核通过
						result = "2";
					}else if("R".equals(CheckState)) {
						// 审核不通过
						result = "1";
					}else{
						result = "0";
					}
					writerNotify(result, desc, MsgID, new_reportTime);
				}
			}else {
				JSONObject report = JSONObject.parseObject(body.getString("body"));
				// sign is MD5 of apikey, appid, timestamp and apikey again, concatenated in that
				// order.
				String sign = MD5Util.getMD5(apikey+appid+timestamp+apikey);
				send_url+="/api/v2/mms/create?appid="+appid+"&timestamp="+timestamp+"&sign="+sign;

				String content = report.getString("content");
				report.getString("extNum");
				report.getString("spid");
				String local_template = report.getString("local_template");

				// content is itself a JSON string whose mmsbody is in turn a JSON array string, so
				// it is parsed twice.
				JSONObject contents = JSONObject.parseObject(content);

				String subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);

				JSONObject ContentFile = new JSONObject();
				JSONArray mmsbody = new JSONArray();

				JSONObject json = new JSONObject();

				json.put("mms_title", subject);

				// Only mms_type depends on configuration and defaults to multipart/mixed;
				// mmstemplate is "0" either way.
				if(mms_type==null||"".equals(mms_type)) {
					json.put("mms_type", "multipart/mixed");
					json.put("mmstemplate","0");
				}else {
					json.put("mms_type", mms_type);
					json.put("mmstemplate","0");
				}

				// Each part becomes one entry in order. Text keeps its body as content_data, while
				// video, image and media get a content_type chosen from the file extension, so
				// "a.3gp" gives video/3gp. An unmatched extension still adds an empty entry, and a
				// part of any other type is dropped.
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if("txt".equals(contentA.getString("type"))) {
						ContentFile = new JSONObject();
						ContentFile.put("content_data", contentA.getString("body"));
						ContentFile.put("content_type", "text/plain");
						mmsbody.add(ContentFile);
					}else if("video".equals(contentA.getString("type"))) {
						ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						if(filename.endsWith(".mp4")){
							ContentFile.put("content_type", "video/mp4");

						}else if(filename.endsWith(".3gp")){
							ContentFile.put("content_type", "video/3gp");
						}
						mmsbody.add(ContentFile);
					}else if("image".equals(contentA.getString("type"))) {
						ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						if(filename.endsWith(".png")) {
							ContentFile.put("content_type", "image/png");
						}else if(filename.endsWith(".jpg")){
							ContentFile.put("content_type", "image/jpeg");
						}else if(filename.endsWith(".gif")){
							ContentFile.put("content_type", "image/gif");
						}
						mmsbody.add(ContentFile);
					}else if("media".equals(contentA.getString("type"))) {
						ContentFile = new JSONObject();
						String filename = contentA.getString("body");
						if(filename.endsWith(".mp3")) {
							ContentFile.put("content_type", "audio/mp3");
						}else if(filename.endsWith(".amr")){
							ContentFile.put("content_type", "audio/amr");
						}else if(filename.endsWith(".aac")){
							ContentFile.put("content_type", "audio/aac");
						}
						mmsbody.add(ContentFile);
					}
				}

				json.put("mmsbody", mmsbody);

				//发送模板到机构
				String resp = HttpClientUtil.post(send_url, json, "utf-8", true,"text/plain");
				logger.info("响应："+resp+",url:"+send_url);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("msg");
				JSONObject data = res.getJSONObject("data");
				String desc = "material";
				String result = "1";
				String MsgID = "";
				String time = null;
				// On code T the returned mms_id and the current time in yyyy-MM-dd HH:mm:ss are
				// recorded with result 0. Otherwise the response's msg text is passed in the id
				// position and time stays null.
				if("T".equals(res.getString("code"))) {
					MsgID = data.getString("mms_id");
					Date d = new Date();
					time = fast2.format(d);
					result = "0";
				}else {
					MsgID = ResMsg; 
				}
				writerNotify(result, desc, MsgID,time,local_template);
			}
		} catch (Exception e) {
			// Any failure, including an unparseable response, is only logged and writes no
			// notification.
			logger.error("报错"+msg+"_"+e.getMessage(), e);
		}

	}



}
