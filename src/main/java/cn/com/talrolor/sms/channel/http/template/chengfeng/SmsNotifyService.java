/*
 * Handles callbacks for a multimedia-message template channel, where each callback is JSON with a
 * "body" field holding a second JSON string. If the inner report has "content", it is a template
 * submission: each text, video, image or media part becomes a typed entry, and each media part
 * becomes a URL under fileUrl/attached/<kind>/<spid>/. A signature in the text is swapped for its
 * signId, and the template is posted to the addTemplate endpoint; the outcome goes to writerNotify
 * together with the local template key. Any other report is a review-status callback, mapped to a
 * result code and passed to the four-argument writerNotify. Exceptions are logged and not
 * rethrown.
 */
package cn.com.talrolor.sms.channel.http.template.chengfeng;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 彩信上报
 */
public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * Timestamp format for template-submission notifications; review-status callbacks use the
	 * compact formatter below instead.
	 */
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Gives the yyyyMMddHHmmss time used only in the review-status branch.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss" );
	private static String file = SystemMessage.getString("attached_path")+File.separator;
	private static String file_video = file+"video"+File.separator;
	private static String file_image = file+"image"+File.separator;
	private static String file_media = file+"media"+File.separator;
	/**
	 * Its template map turns signature text into a signId; it stays null until the first
	 * submission arrives.
	 */
	private MMSTemplateReadThread templateReadThread = null;
	Integer varIndex = 1;
	@Override
	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			// The payload is parsed twice: the outer object, then the JSON string stored under
			// "body".
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			
			// A "content" field marks a template submission; without it the report is treated as a
			// review-status callback.
			if(report.getString("content")!=null){//模板提交
				if (templateReadThread == null) {
					// Created once on the first submission and kept for this channel's parser.
					templateReadThread = new MMSTemplateReadThread(channelId);
				}
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				varIndex = 1;
				// Stays empty unless a text part carries a known signature; with several such
				// parts, the last one found wins.
				String signId = "";
				// param is the channel configuration; fileUrl is the base that the video, image
				// and media URLs below are built on.
				String fileUrl = param.getString("fileUrl");
				JSONArray mmsbody = new JSONArray();
				// Parts whose type is not txt, video, image or media are dropped from the posted
				// template.
				for(int i = 0;i<jsonContent.size();i++){
					JSONObject contentA = jsonContent.getJSONObject(i);
					// Incoming text parts are typed "txt", but they are posted with type "text".
					if("txt".equals(contentA.getString("type"))){
						//{"content":"#1#机身为全贴合的全面屏，3面微曲，4面微陷，顶部比高端大屏手机更窄。","type":"text"}
						String txtContent = contentA.getString("body");
						// A signature found in the text is removed from it and swapped for its
						// signId from the template map; a sign missing from that map is reported
						// as a failed submission.
						String sign = ReplaceSignUtil.hasSign(txtContent);
						if(!StringUtil.isNullOrEmpty(sign)){
							txtContent = txtContent.replace(sign, "");
							String signValue = templateReadThread.template.get(sign);
							if (signValue == null) {
								writerNotify("1", "material", "签名不存在:" + sign, fast2.format(new Date()), local_template);
								return;
							}
							signId = signValue.trim();
						}
						// Placeholders become #n#: "{$v1}" turns into "#1}" and then into "#1#".
						// Every "}" in the text is replaced, not only the ones that close a
						// placeholder.
						if (txtContent.contains("{$v") || txtContent.contains("${v")) {
							txtContent = txtContent.replace("{$v","#");
							txtContent = txtContent.replace("${v","#");
							txtContent = txtContent.replace("}","#");
						}
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("type", "text");
						ContentFile.put("content",txtContent);
						mmsbody.add(ContentFile);
					}else if ("video".equals(contentA.getString("type"))) {
						// 视频
						String filename = contentA.getString("body");
						// For example, spid 100 and body a.mp4 give fileUrl +
						// "/attached/video/100/a.mp4".
						String url = fileUrl+"/attached/video/"+spid+"/"+filename;
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("type", "video");
						ContentFile.put("content", url);
						mmsbody.add(ContentFile);
					}else if ("image".equals(contentA.getString("type"))) {
						// 图片
						String filename = contentA.getString("body");
						String url = fileUrl+"/attached/image/"+spid+"/"+filename;
						JSONObject ContentFile = new JSONObject();
						ContentFile.put("type", "image");
						ContentFile.put("content", url);
						mmsbody.add(ContentFile);
					} else if ("media".equals(contentA.getString("type"))) {
						// 语音
						String filename = contentA.getString("body");
						String url = fileUrl+"/attached/media/"+spid+"/"+filename;
						JSONObject ContentFile = new JSONObject();
						// Media parts are posted with type "audio".
						ContentFile.put("type", "audio");
						ContentFile.put("content", url);
						mmsbody.add(ContentFile);
					}
				}
				String sendurl = param.getString("sendurl");
				String templateUrl = sendurl+"/video/api/addTemplate";
				String accesskey = param.getString("accesskey");
				String secret = param.getString("secret");
				String Operator = param.getString("Operator");
				
				Map<String, String> param_map = new HashMap<>();
				param_map.put("accesskey", accesskey);
				param_map.put("secret", secret);
				param_map.put("templateName", name);
				// The built parts are sent as one JSON array string; the subject serves as both
				// templateName and title.
				param_map.put("template", mmsbody.toJSONString());
				param_map.put("title", name);
				param_map.put("operator", Operator);
				// signId is sent only when a signature was found and mapped.
				if(!StringUtil.isNullOrEmpty(signId)){
					param_map.put("signId",signId);
				}
				long st = System.currentTimeMillis();
				String resp =  HttpClientUtil.post(templateUrl, param_map, "utf-8");
				long et = System.currentTimeMillis();
				// 日志中不输出secret
				Map<String, String> log_map = new HashMap<>(param_map);
				log_map.remove("secret");
				logger.info("param:" + log_map + ",resp：" + resp + ",sendurl:" + templateUrl+ "t:" + (et-st) + "ms");
				JSONObject res = null;
				try {
					// A response that is not JSON leaves res null, and the steps below treat that
					// as a failure.
					res = JSONObject.parseObject(resp);
				} catch (Exception e) {
					logger.error("模板提交响应解析异常:" + e.getMessage(), e);
				}
				String code = res == null ? null : res.getString("code");
				// The description is fixed at "material" for submission results, whether they pass
				// or fail.
				String desc = "material";
				String result = "1";
				String time = fast2.format(new Date());
				String MsgID = "";
				// Code "0" is success: the returned templateId is sent as the id and the result
				// becomes "0". Any other code, or no response, keeps result "1" and puts the
				// response's msg (or an empty string) in the id slot.
				if ("0".equals(code)) {
					JSONObject data = res.getJSONObject("data");
					MsgID = data.getString("templateId");
					result = "0";
				} else {
					MsgID = res == null ? "" : res.getString("msg");
				}
				writerNotify(result, desc, MsgID, time, local_template);
			}else{
				//1-新建 2-成功 3-失败 4-暂停中 5-审核中 6-审核失败
				String result = "1";
				String  templateId = report.getString("templateId");
				String status = report.getString("status");
				String comment = report.getString("comment");
				String operator = report.getString("operator");
				String mobileStatus = report.getString("mobileStatus");
				String unicomStatus = report.getString("unicomStatus");
				String telecomStatus = report.getString("telecomStatus");
				String reason = "";
				String notifyTime = formatter.format(new Date());
				// Review status 2 maps to result "2" with reason 通过. Status 3 maps to result "0"
				// with the reviewer's comment. Every other status, including a missing one, maps
				// to "1" with an empty reason, so "0" means rejection here although it means
				// success for a submission.
				if("2".equals(status)){
					result = "2";
					reason = "通过";
				}else if("3".equals(status)){
					result = "0";
					reason = comment;
				}else{
					result = "1";
				}
				// Unlike the submission branch, this call carries no local template key.
				writerNotify(result, reason, templateId, notifyTime);
			}
		} catch (Exception e) {
			logger.error("报错"+msg + "_" + e.getMessage(), e);
		}
	}

}
