/*
 * Handles two kinds of JSON messages for an MMS template channel, each carrying its payload as a
 * JSON string under "body". A payload without "content" is an audit result: its status is mapped
 * to a numeric result and passed to writerNotify with the reason and templateCode. Any other
 * payload is a template to submit: each mmsbody element becomes a material entry, the text
 * signature is lifted out, and a signed request is POSTed to sendurl plus the template-create
 * path, using appKey and appSecret read from param. The response code decides what is written
 * through writerNotify together with local_template.
 */
package cn.com.talrolor.sms.channel.http.template.mmsFuxin;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD3.SequeuesHandler;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	
	
	/**
	 * Attachment root from the attached_path setting, with a trailing separator; attachedFile
	 * looks up uploaded files by spid in the three subfolders below.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;
	
	@Override
	public void parseMsg(String msg) {
		String url = "/v1/api/rich/template/create";
		String sendurl = param.getString("sendurl") + url;
		String appKey = param.getString("appKey");
		String appSecret = param.getString("appSecret"); 
		String urlFile = param.getString("url");
		try {
			long begin = System.currentTimeMillis();
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			String returnChannelid = report.getString("channelid");//平台编号
			// With no content the payload is treated as the audit result for a template submitted
			// earlier.
			if(report.getString("content")==null || report.getString("content") == null) {//审核结果处理
				int result = 1;
				String templetId = report.getString("templateCode");
				String status = report.getString("status");
				String reason = report.getString("reason");
				  String notifyTime = SmsNotifyService.fdt.format(new Date());
				// Status "0" maps to result 2 and any other status, including null, maps to 0;
				// result 1 is never written on this branch.
				if("0".equals(status)){result=2; } else {result=0;}
				writerNotify(result + "", reason, templetId, notifyTime);
			} else {//提交模板处理
				String content = report.getString("content");//接收form模板 模板信息
				String extNum = report.getString("extNum");//扩展号码
				String spid = report.getString("spid");//创建者
				String name = report.getString("name");//模板名称
				String local_template=report.getString("local_template");//唯一标示ID
				JSONObject contents = JSONObject.parseObject(content);
				String Subject = contents.getString("subject");//彩信主题
				String mmsContent = contents.getString("mmsbody");//彩信详细功能
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				
				JSONObject map = new JSONObject();
				JSONArray mmsContents = new JSONArray();
				String now = SmsNotifyService.fast2.format(new Date());
				//彩信模板
				String signtxt = ""; //签名
				// order starts at 1 and advances for every element, even one of an unknown type
				// that adds no material, so site is the element's 1-based position; the third
				// element gives "3-1".
				Integer order = 1;
				for(int i=0;i<jsonContent.size();i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					JSONObject TemplateContent = new JSONObject();
					if("txt".equals(contentA.getString("type"))) {
						String t = contentA.getString("body");
							// Only the first text element has its signature extracted; whatever
							// ReplaceSignUtil.hasSign returns is removed from that text and later,
							// with 【 and 】 stripped, becomes templateSign.
							if(signtxt == null || "".equals(signtxt)) {
								signtxt = ReplaceSignUtil.hasSign(contentA.getString("body"));
								t=t.replace(signtxt, "");
						}
						
						// The test uses the unstripped body; replaceAllVar rewrites each {$vN}
						// placeholder as ${vN}.
						if(contentA.getString("body").contains("{$v")) {
							t = replaceAllVar(t);
						}
						TemplateContent.put("material", t);
						TemplateContent.put("type", 0);
						TemplateContent.put("site", order + "-1");
						// Text size is the UTF-8 byte count after the signature is removed and
						// placeholders are rewritten.
						TemplateContent.put("size", t.getBytes("utf-8").length);
						mmsContents.add(TemplateContent);
					} else if("video".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						// The local file is used only for its length, while the material sent is a
						// URL built from url, the kind folder, spid and filename; File.length()
						// gives 0 when the file is absent.
						File file = attachedFile(file_video, spid, filename);
						String send_URL = urlFile + "/sms-admin/attached/video/" +spid + "/" + contentA.getString("body");
						TemplateContent.put("material", send_URL);
						TemplateContent.put("type", 2);
						TemplateContent.put("site", order + "-1");
						TemplateContent.put("size", file.length());
						mmsContents.add(TemplateContent);
					} else if("image".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						String send_URL = urlFile + "/sms-admin/attached/image/" +spid + "/" + contentA.getString("body");
						File file = attachedFile(file_image, spid, filename);
						TemplateContent.put("material", send_URL);
						TemplateContent.put("type", 1);
						TemplateContent.put("site", order + "-1");
						TemplateContent.put("size", file.length());
						mmsContents.add(TemplateContent);
					} else if("media".equals(contentA.getString("type"))) {
						String filename = contentA.getString("body");
						String send_URL =urlFile + "/sms-admin/attached/media/" +spid + "/" + contentA.getString("body");
						File file = attachedFile(file_media, spid, filename);
						TemplateContent.put("material", send_URL);
						TemplateContent.put("type", 3);
						TemplateContent.put("site", order + "-1");
						TemplateContent.put("size", file.length());
						mmsContents.add(TemplateContent);
					}
					order ++;
				}
				
				String timestamp = fdt.format(new Date()); //yyyyMMddHHmmss
				String nonce = SequeuesHandler.nextId();//nonce唯一
				Map<String,String> headers = new HashMap<String,String>();
				
				// The same nonce, timestamp and sign also go into the request body below.
				String sign = cn.com.talrolor.sms.channel.util.MD5Util.getMD5(nonce + timestamp + appKey + appSecret); //md5(nonce + timestamp + appKey + appSecret)
				
				String secret = "<HMAC_SECRET>"; // 密钥
				// (url +  sign ) 进行hamc加密处理 HmacSHA256  加密算法   .并base64 加密
				String message = url + sign;
				
				//使用hmac sha-256 哈希算法进行加密：
				Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
	            // Authorization is built in layers: an HMAC-SHA256 of the path plus sign, written
	            // as 64 lowercase hex characters, then Base64 of that hex text, then URL-encoding
	            // so that characters such as + / = are carried as percent escapes in the header.
	            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes("utf-8"), "HmacSHA256");
	            sha256_HMAC.init(secretKey);
	            //输出加密后结果：
	            byte[] hash= sha256_HMAC.doFinal(message.getBytes("utf-8"));
	            //转为16进制字符串：
	            String SHA256 = byteToHex(hash);
	           
	            //用base64直接加密SHA256转为字符串
	            String encodeStr = Base64.getEncoder().encodeToString(SHA256.getBytes("utf-8"));
	            //用URLEncoder对字符串进行URL方式编码
	            String Authorization = URLEncoder.encode(encodeStr, "utf-8");
	            
	              headers.put("Authorization", Authorization);
				  
				map.put("templateName", name);
				map.put("templateSign", signtxt.replaceAll("【|】", ""));
				map.put("title", Subject);
				map.put("contents", mmsContents);//多个模板素材（array）
				map.put("describes", "1");
				map.put("timestamp", timestamp);
				map.put("nonce", nonce);
				map.put("sign", sign);
				map.put("appKey", appKey);
				    //发送请求
				String resp = HttpClientUtil.post(sendurl,map , "utf-8",headers);
				logger.info("参数："+map+",响应：" + resp + ",sendurl:" + sendurl);
				JSONObject res = JSONObject.parseObject(resp);
				String ResMsg = res.getString("msg");
				String desc = "material";
				String MsgID;
				String result = "1";//提交失败直接返回错误原因
				String time = null;
				// Only code "200" counts as success: data becomes the message ID, the current time
				// is recorded and the result is 0; otherwise the response msg is passed in the ID
				// position, with result 1 and a null time.
				if("200".equals(res.getString("code"))) {
				MsgID = res.getString("data");
				Date d = new Date();
				time = SmsNotifyService.fdt.format(d);
				result = "0";
				} else {
				MsgID = ResMsg;
				}
				writerNotify(result+ "", desc, MsgID, time, local_template);
			}
		} catch (Exception e) {
			// A failure at any step, including a missing field or an attachment path rejected by
			// attachedFile, ends here, so no notify is written for that message.
			logger.error(msg + "_" + e.getMessage(),e);
		}
	}
	
	//Base64加密
	public  String Base64(String st){
		// Returns the Base64 of st's UTF-8 bytes; it stays empty only if UTF-8 encoding is
		// unsupported.
		String base = "";
		try {
			base = Base64.getEncoder().encodeToString(st.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return base;
	}
	
	/**
	 * Copies the text character by character and rewrites each {$...} placeholder as ${v...}. On
	 * "{$" the flag suppresses copying until the closing brace, and the text between "{$v" and "}"
	 * is emitted once. For example, "{$v12}x" finds '{' at 0, moves i to '$', emits "${v" +
	 * substring(3,5) + "}" = "${v12}", skips to '}', then copies x. Null or empty input returns an
	 * empty string.
	 */
	public String replaceAllVar(String tempContent) {
		String temp="";
		boolean falg = false;
		boolean isAdd = true;
		if(null!=tempContent && !"".equals(tempContent)){
			char [] chars = tempContent.toCharArray();
			//{$v1}用户姓名{$v2}在2019-07-26 15:52:13购买了瑞士手表{$v3}块 
			for(int i=0;i<chars.length;i++){
				if(chars[i] =='{' && chars[i+1] == '$'){
					falg = true;
					i++;
				}
                if(falg) {
	              if(isAdd){
					// Math.max keeps the substring at least one character long even when the
					// closing brace comes directly after v.
					temp+="${v"+tempContent.substring(i+2, Math.max(i+3, tempContent.indexOf('}', i)))+"}";
					isAdd = false;
				  }
					
                } else {
                	temp += chars[i];
                }
				// A closing brace ends the placeholder and allows emission for the next one; the
				// brace itself is never copied.
				if(chars[i] =='}'){
					falg = false;
					isAdd = true;
				}
			}
		}
		return temp;
	}
	
	/**
	 * Resolves base + spid + "/" + filename to a canonical path and throws IOException when it
	 * falls outside the canonical base folder; for example, spid "a" with filename "../../x"
	 * climbs above base. The file need not exist.
	 */
	private static File attachedFile(String base, String spid, String filename) throws IOException {
		File dir = new File(base).getCanonicalFile();
		File f = new File(base + spid + "/" + filename).getCanonicalFile();
		if (!f.toPath().startsWith(dir.toPath())) {
			throw new IOException("attachment path outside folder: " + spid + "/" + filename);
		}
		return f;
	}
	
	 // byte转16进制字符串
	 private static String byteToHex(byte[] bytes){
	    // A null input gives null output.
	    if(bytes == null){
	       return null;
	    }
	    StringBuffer stringBuffer = new StringBuffer();
	    String temp = null;
	    for (int i = 0; i<bytes.length; i++ ) {
	          //将每个byte依次转换成16进制表示形式
	          temp = Integer.toHexString(bytes[i]&0xFF);
	          if(temp.length()==1){
	              //1得到一位的进行补0操作
	             stringBuffer.append("0");
	          }
	          stringBuffer.append(temp);
	         }
	         return stringBuffer.toString();
	    }

}
