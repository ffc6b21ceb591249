/*
 * Handles signature messages that arrive as JSON with a nested body string. With content, it
 * attaches each listed file from a spid subfolder under mmsSign. It posts them, together with a
 * Data part holding the authenticated sign request, to the sign audit path and records success or
 * fail through writerCrateSign. Without content, the body is a signature audit callback whose
 * state is recorded through writerCheckSign. attachedFile refuses any file that resolves outside
 * the signature folder.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSignService extends LogParser {
	private static Logger logger = LoggerFactory
			.getLogger(SmsSignService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	private static String file = SystemMessage.getString("attached_path")
			+ File.separator;
	private static String file_sign = file + "mmsSign" + File.separator;
	
	public void parseMsg(String msg) {
		String info = null;
		try {
			logger.info("联通视频签名msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			if (report.getString("content")!=null) {
				HttpClient httpclient = new HttpClient();
				String sendurl = this.param.getString("sendurl");
				sendurl += "/api/sign/auditSubmit";
				PostMethod post = new PostMethod(sendurl);
				post.getParams().setParameter("http.protocol.content-charset", "UTF-8");
				String appKey = this.param.getString("appKey");
				String secret = this.param.getString("secret");
				String content = report.getString("content");
				String spid = report.getString("spid");
				String sign = report.getString("sign");
				// A missing extNum is sent as an empty string rather than omitted.
				String extNum = report.getString("extNum")==null?"":report.getString("extNum");
				String local_signid = report.getString("local_signid");
				JSONObject contents = JSONObject.parseObject(content);
				String mmsContent = contents.getString("signBody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject param_json = new JSONObject();
				List<Part> list = new ArrayList<Part>();
				String filename = "";
				// filename is overwritten on each pass, so every file is attached but only the
				// last file's name goes into fileName; an empty signBody sends fileName "".
				for(int i = 0;i<jsonContent.size();i++){
					JSONObject contentA = jsonContent.getJSONObject(i);
					filename = contentA.getString("body");
					String pathname = file_sign + spid+"/"+filename;
					logger.info("彩信签名文件路径:"+pathname);
					File send_file = attachedFile(file_sign, pathname);
					list.add(new FilePart(send_file.getName(),send_file));
				}
				Long ts = System.currentTimeMillis();
				// authenticator is the MD5 of appKey, ts and secret concatenated in that order.
				String authenticator = MD5Util.getMD5(appKey+ts+secret);

				param_json.put("appKey", appKey);
				param_json.put("authenticator", authenticator);
				param_json.put("ts", ts+"");
				param_json.put("sign", sign);
				param_json.put("extNum", extNum);
				param_json.put("fileName", filename);

				StringPart Data = new StringPart("Data",param_json.toJSONString(),"UTF-8");
				list.add(Data);
				Part[] part = new Part[list.size()];
				for(int i = 0;i<list.size();i++){
					part[i] = (Part) list.get(i);
				}
				MultipartRequestEntity mrp = new MultipartRequestEntity(part,post.getParams());
				post.setRequestEntity(mrp);
				httpclient.executeMethod(post);
				info = new String(post.getResponseBody(), "UTF-8");
				logger.info("联通签名Data" + param_json + ",响应：" + info + ",sendurl:"+sendurl);
				String ResMsg = "";
				String signId = "";
				JSONObject res = JSONObject.parseObject(info);
				ResMsg = res.getString("msg");
				String result = "fail";
				// Code "0000" gives "success" with the new signId; otherwise "fail", with msg
				// placed in the signId slot.
				if ("0000".equals(res.getString("code"))) {
					signId = res.getString("signId");
					result = "success";
				}else{
					signId = ResMsg;
				}
				Date d = new Date();
				String time = fast2.format(d);
				
				writerCrateSign(result, signId, time,local_signid);
			}else{
				String result = "1";
				String signId = report.getString("signId");
				String status = report.getString("state");
				String reason = report.getString("reason");
				String notifyTime = formatter.format(new Date());
				// State "80" gives result "2" and any other state gives "0"; unlike the template
				// callback, this branch has no "1" outcome.
				if ("80".equals(status)) {
					result = "2";
				} else {
					result = "0";
				}
				writerCheckSign(result, reason, signId, notifyTime);
			}
		} catch (Exception e) {
			// Failures, including a file refused by attachedFile, are only logged and nothing is
			// written.
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}
		
	}

	/**
	 * Throws IOException unless the canonical target path starts with the canonical base plus a
	 * separator, so "../x" names that leave mmsSign are refused.
	 */
	private static File attachedFile(String base, String pathname) throws IOException {
		File target = new File(pathname);
		String basePath = new File(base).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("file not under " + base + ": " + pathname);
		}
		return target;
	}

}
