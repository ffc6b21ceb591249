/*
 * Handles signature messages for an MMS channel: a message whose inner body has content submits a
 * signature and its files for audit, and one without content records an audit result. A submission
 * resolves each listed file under the mmsSign folder for the spid and signs the request with
 * appKey, timestamp and secret. It posts the files plus a Data JSON part as multipart form data
 * and records the reply through writerCrateSign. Audit results go to writerCheckSign.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGLT;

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
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSignService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsSignService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

	private static String file = SystemMessage.getString("attached_path") + File.separator;
	/**
	 * Signature files are expected under attached_path/mmsSign/<spid>/.
	 */
	private static String file_sign = file + "mmsSign" + File.separator;

	public void parseMsg(String msg) {
		String info = null;
		try {
			logger.info("联通视频签名msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			if (report.getString("content") != null) {

				HttpClient httpclient = new HttpClient();

				String sendurl = param.getString("sendurl");

				sendurl = sendurl + "/api/sign/auditSubmit";
				PostMethod post = new PostMethod(sendurl);
				post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");

				String appKey = param.getString("appKey");
				String secret = param.getString("secret");

				String content = report.getString("content");
				String spid = report.getString("spid");
				String sign = report.getString("sign");
				// A missing extNum is sent as an empty string.
				String extNum = report.getString("extNum") == null ? "" : report.getString("extNum");
				String local_signid = report.getString("local_signid");

				JSONObject contents = JSONObject.parseObject(content);
				String mmsContent = contents.getString("signBody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);

				JSONObject param_json = new JSONObject();

				List<Part> list = new ArrayList<Part>();
				String filename = "";
				// Every signBody entry becomes a file part, but filename keeps only the last
				// entry's name, and that name goes into the Data JSON; with no entries it stays
				// "".
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					filename = contentA.getString("body");
					String pathname = file_sign + spid + "/" + filename;
					logger.info("彩信签名文件路径:" + pathname);
					// Throws, ending processing, if the path resolves outside the spid folder.
					File send_file = resolveAttachment(file_sign, spid, filename);
					list.add(new FilePart(send_file.getName(), send_file));
				}
				Long ts = System.currentTimeMillis();
				// The signature is the MD5 of appKey + ts + secret, with the same ts sent as a
				// string.
				String authenticator = MD5Util.getMD5(appKey + ts + secret);//MD5
				param_json.put("appKey", appKey);
				param_json.put("authenticator", authenticator);
				param_json.put("ts", ts + "");

				param_json.put("sign", sign);
				param_json.put("extNum", extNum);
				param_json.put("fileName", filename);
				// The Data string part follows all the file parts.
				list.add(new StringPart("Data", param_json.toJSONString(), "UTF-8"));
				Part[] part = new Part[list.size()];
				for (int i = 0; i < list.size(); i++) {
					part[i] = list.get(i);
				}
				MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
				post.setRequestEntity(mrp);
				httpclient.executeMethod(post);
				info = new String(post.getResponseBody(), "UTF-8");

				logger.info("联通签名Data" + param_json + ",响应：" + info + ",sendurl:" + sendurl);
				JSONObject res = JSONObject.parseObject(info);
				String ResMsg = res.getString("msg");

				String signId = "";
				String result = "fail";
				// Code "0000" gives "success" with the returned signId; otherwise the result is
				// "fail" and the reply's msg is passed in the signId slot.
				if ("0000".equals(res.getString("code"))) {
					signId = res.getString("signId");
					result = "success";
				} else {
					signId = ResMsg;
				}
				Date d = new Date();
				String time = fast2.format(d);
				writerCrateSign(result, signId, time, local_signid);
			} else {
				String result = "1";

				String signId = report.getString("signId");
				String status = report.getString("state");
				String reason = report.getString("reason");
				String notifyTime = formatter.format(new Date());
				// Only state "80" maps to result "2"; every other state, including a missing one,
				// maps to "0".
				if ("80".equals(status)) {
					result = "2";
				} else {
					result = "0";
				}
				writerCheckSign(result, reason, signId, notifyTime);
			}
		} catch (Exception e) {
			// Failures are only logged, and no sign record is written for them.
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Same containment check as the template service: it throws IOException unless the canonical
	 * spid folder lies in the canonical base and the canonical target lies in that spid folder,
	 * and it returns the uncanonicalised File.
	 */
	private static File resolveAttachment(String base, String spid, String filename) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File spidDir = new File(base + spid).getCanonicalFile();
		File target = new File(base + spid + "/" + filename);
		File canonical = target.getCanonicalFile();
		if (!spidDir.toPath().startsWith(baseDir.toPath()) || !canonical.toPath().startsWith(spidDir.toPath())) {
			throw new IOException("file path outside attachment directory: " + spid + "/" + filename);
		}
		return target;
	}
}
