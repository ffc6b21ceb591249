/*
 * Handles one queued channel message, which takes one of two forms. A message without a "body"
 * field is a status report: its status code is mapped to a result and stored with writerNotify.
 * Otherwise the nested body is turned into a multipart MMS creation request, and any attached file
 * is read from disk as base64. The request is posted to the channel's create endpoint, signed with
 * appid and a millisecond timestamp, and the response is recorded through writerNotify along with
 * local_template. Channel settings come from the inherited param, and any exception is logged and
 * swallowed.
 */
package cn.com.talrolor.sms.channel.http.template.mmsCaixiu;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	
	private static FastDateFormat fdt =  FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Root of the attachment store, read from the attached_path setting. The video, image and
	 * media subdirectories below it each end with a separator, so resolveInBase can append spid
	 * directly.
	 */
	private static String file=SystemMessage.getString("attached_path")+File.separator ;
	private static String file_video=file+"video"+File.separator ;
	private static String file_image=file+"image"+File.separator ;
	private static String file_media=file+"media"+File.separator ;
	
	/**
	 * Builds base + spid + "/" + filename and canonicalizes both the base and the result. It
	 * throws if the result is not under the base, and otherwise returns the joined path before
	 * canonicalization. Example: spid "a" with filename "../x" resolves to base/x and passes,
	 * while "../../x" resolves outside base and throws.
	 */
	private static String resolveInBase(String base, String spid, String filename) throws IOException {
		String path = base + spid + "/" + filename;
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IllegalArgumentException("invalid file path: " + spid + "/" + filename);
		}
		return path;
	}
	
	@Override
	public void parseMsg(String msg) {
		try{
			logger.info("msg:"+msg);
			JSONObject body = JSONObject.parseObject(msg);
			String send_url=param.getString("sendurl");
    		String appid=param.getString("appid");
    		String apikey=param.getString("apikey");
    		String mms_type = param.getString("mms_type");
    		// The same millisecond value must appear in both the signature and the query string.
    		Long timestamp = System.currentTimeMillis();
    		// without a "body" field the message is a status report for a submitted MMS
    		if (body.getString("body") == null || body.getString("body") == null) {
    			JSONObject data =body;
    			// An empty report object writes nothing, but the method still returns rather than
    			// falling into the send path.
    			if(data.size()>0){
					String reportTime = data.getString("timestamp");
    				String MsgID = data.getString("mms_id");//渠道编号(不需要处理)
    				String CheckState = data.getString("status");
    				String Reason = data.getString("content");
    				// Defaults to the current time. A supplied timestamp in either accepted
    				// pattern is reformatted to yyyyMMddHHmmss.
    				String new_reportTime=fdt.format(new Date());
    				if(reportTime!=null && !"".equals(reportTime)){
    					Date d=DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"});
    					new_reportTime=fdt.format(d);
    				}
    				String desc=Reason;
    				// Status mapping: "T" gives 2, "R" gives 1, and any other value, including
    				// null, gives 0.
    				String result="1";
    				if ("T".equals(CheckState)) {
						result="2";
					}else if ("R".equals(CheckState)){
						result="1";
					} else {
						result="0";
					}
    				writerNotify(result,desc,MsgID,new_reportTime);
    			}
    			return;
    		}
    			
    		// The body field holds a JSON string, so it is parsed a second time.
    		JSONObject data = JSONObject.parseObject(body.getString("body"));
    		// The signature is the MD5 of apikey + appid + timestamp + apikey, computed with the
    		// aitaoydwd package's MD5Util rather than the imported one.
    		String sign=cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5(apikey+appid+timestamp+apikey);
    		String content=data.getString("content");
    		String extNum=data.getString("extNum");
    		String spid = data.getString("spid");
    		String local_template = data.getString("local_template");
    		
    		// The content field is itself JSON, and its mmsbody field is a JSON array string.
    		JSONObject contents = JSONObject.parseObject(content);
    		String subject = contents.getString("subject");
    		String mmsContent = contents.getString("mmsbody");
    		String mmstemplate="0";
    		// Template marker: each "{$v" becomes "{" and the request is flagged as a template, so
    		// "{$v1}" is sent as "{1}".
    		if(mmsContent!=null && mmsContent.contains("{$v")){
    			mmstemplate="1";
    			mmsContent=mmsContent.replace("{$v","{");
    		}
    		send_url +="/api/v2/mms/create?appid="+appid+"&timestamp="+timestamp+"&sign="+sign+"&mmstemplate="+mmstemplate;
    		
    		JSONArray jsonContent = JSONArray.parseArray(mmsContent);
    		JSONObject ContentFile = new JSONObject();
    		JSONArray mmsbody = new JSONArray();
    		
    		JSONObject json = new JSONObject();
			json.put("mms_title", subject);
			
			// An empty or missing mms_type setting falls back to multipart/mixed.
			if(mms_type!=null && !"".equals(mms_type)){
				json.put("mms_type", mms_type);
			}else {
				json.put("mms_type", "multipart/mixed");// 默认
			}
			
			int i;
			// Each entry becomes one part. Text is sent inline, while video, image and media are
			// read from the spid subfolder and sent base64 encoded. Entries of any other type are
			// skipped. A path rejected by resolveInBase aborts the whole message into the catch
			// block.
			for (i = 0; i < jsonContent.size(); i++) {
				JSONObject contentA = jsonContent.getJSONObject(i);
				String filename;
				String send_file;
				if("txt".equals(contentA.getString("type"))){
					ContentFile = new JSONObject();
					ContentFile.put("content_data", contentA.getString("body"));
					ContentFile.put("content_type", "text/plain");
					mmsbody.add(ContentFile);
				}else if("video".equals(contentA.getString("type"))){
					ContentFile = new JSONObject();
					filename = contentA.getString("body");
					send_file=ImageBase64Util.encodeImage(resolveInBase(file_video, spid, filename));
					ContentFile.put("content_data", send_file);
					// content_type is set only for the listed extensions, so any other extension
					// produces a part without that key.
					if(filename.endsWith(".mp4")){
						ContentFile.put("content_type", "video/mp4");
					}else if(filename.endsWith(".3gp")){
						ContentFile.put("content_type", "video/3gp");
					}
					mmsbody.add(ContentFile);
				}else if("image".equals(contentA.getString("type"))){
					ContentFile = new JSONObject();
					filename = contentA.getString("body");
					send_file=ImageBase64Util.encodeImage(resolveInBase(file_image, spid, filename));
					ContentFile.put("content_data",send_file);
					if(filename.endsWith(".png")){
						ContentFile.put("content_type","image/png");
					}else if(filename.endsWith(".jpg")){
						ContentFile.put("content_type","image/jpeg");
					}else if(filename.endsWith(".gif")){
						ContentFile.put("content_type","image/gif");
					}
					mmsbody.add(ContentFile);
				}else if("media".equals(contentA.getString("type"))){
					ContentFile = new JSONObject();
					filename = contentA.getString("body");
					send_file=ImageBase64Util.encodeImage(resolveInBase(file_media, spid, filename));
					ContentFile.put("content_data",send_file);
					if(filename.endsWith(".mp3")){
						ContentFile.put("content_type","audio/mp3");
					}else if(filename.endsWith(".amr")){
						ContentFile.put("content_type","audio/amr");
					}else if(filename.endsWith(".aac")){
						ContentFile.put("content_type","audio/aac");
					}
					mmsbody.add(ContentFile);
				}
			}
			json.put("mmsbody",mmsbody);
			
			String resp = HttpClientUtil.post(send_url, json, "utf-8", true, "text/plain");
			logger.info("响应："+resp+",url:"+send_url+",mmstemplate:"+mmstemplate);
			JSONObject res = JSONObject.parseObject(resp);
			
			String ResMsg = res.getString("msg");
			JSONObject data2 = res.getJSONObject("data");
			String desc="material";
			String result="1";
			String time=null;
			String MsgID;
	
			// Only code "T" counts as success. It yields result "0", the returned mms_id and the
			// current time in yyyy-MM-dd HH:mm:ss. Any other code yields result "1", puts the
			// response msg in place of the id and leaves time null. desc is always "material".
			if("T".equals(res.getString("code"))) {
				MsgID = data2.getString("mms_id");
				Date d=new Date();
				time=fast2.format(d);
				result="0";
			}else {
				MsgID = ResMsg;
			}
	
			writerNotify(result, desc, MsgID, time, local_template);
			
		} catch (Exception e) {
			logger.error("报错"+msg+"_"+e.getMessage(),e);
		}
		
	}
	
}
