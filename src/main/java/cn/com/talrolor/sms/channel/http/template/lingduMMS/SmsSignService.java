/*
 * Uploads MMS signature files and records signature review results, choosing the path by whether
 * the parsed body has a "content" field. With content, every listed file under the sign folder is
 * attached to one multipart POST to the configured send URL, together with a JSON "Data" part, and
 * the reply is recorded through writerCrateSign. Without it, the body's "signdatas" array is read
 * as review results and each entry is recorded through writerCheckSign. The incoming message is
 * JSON whose "body" field is itself a JSON string. Any failure is logged with the raw message and
 * is not rethrown.
 */
package cn.com.talrolor.sms.channel.http.template.lingduMMS;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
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

	private static Logger logger = LoggerFactory.getLogger(SmsSignService.class);
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	/**
	 * Files are looked up as attached_path/mmsSign/<spid>/<filename>, so spid picks a per-sender
	 * subfolder.
	 */
	private static String file_sign = file + "mmsSign" + File.separator;

	@Override
	public void parseMsg(String msg) {

		try {
			logger.info("lingduMMS SmsSignService:" + msg);
			// Parsing happens twice because the outer object's "body" value is a string holding a
			// second JSON object.
			JSONObject body = JSONObject.parseObject(msg);
			String bodyStr = body.getString("body");
			JSONObject report = JSONObject.parseObject(bodyStr);
			if (report.getString("content") != null) {

				HttpClient httpclient = new HttpClient();
				String sendurl = param.getString("sendurl");
				sendurl = sendurl + "/do_mms/signUpload.do";

				PostMethod post = new PostMethod(sendurl);
				post.getParams().setParameter("http.protocol.content-charset", "UTF-8");

				String userid = param.getString("userid");// 用户名
				String pwd = param.getString("pwd");
				// The password is sent as the upper-cased result of MD5Util.getMD5 on the
				// configured pwd, never as the raw value.
				pwd = MD5Util.getMD5(pwd).toUpperCase();

				String content = report.getString("content");
				String spid = report.getString("spid");
				// 签名的sign
				String sign = report.getString("sign");
				// 扩展号（可以不传）
				String extNum = report.getString("extNum") == null ? "" : report.getString("extNum");

				String local_signid = report.getString("local_signid");
				// content is itself JSON, and its "signBody" field is a JSON array string whose
				// entries name the files in their "body" field.
				JSONObject contents = JSONObject.parseObject(content);
				String mmsContent = contents.getString("signBody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONObject param_json = new JSONObject();
				List<Part> list = new ArrayList<Part>();
				// After the loop this holds only the last entry's name, so Data carries one
				// filename even when several "file" parts are attached. With an empty array it
				// stays "" and only Data is sent.
				String filename = "";
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					filename = contentA.getString("body");
					String pathname = file_sign + spid + "/" + filename;
					logger.info("彩信签名文件路径:" + pathname);
					File send_file = new File(pathname);
					// Comparing canonical paths rejects names such as "../x" that resolve outside
					// the sign folder. The throw lands in the catch, so nothing is posted and
					// nothing is recorded.
					if (!isInsideBase(new File(file_sign), send_file)) {
						throw new IllegalArgumentException("sign file path outside of sign folder: " + pathname);
					}
					list.add(new FilePart("file", send_file));
				}
				param_json.put("userid", userid);
				param_json.put("pwd", pwd);
				param_json.put("ext", extNum);
				// The full-width brackets are stripped before sending, e.g. "【ABC】" becomes "ABC".
				sign = sign.replace("【", "");
				sign = sign.replace("】", "");
				param_json.put("sign", sign);
				param_json.put("filename", filename);
				list.add(new StringPart("Data", param_json.toJSONString(), "UTF-8"));
				Part[] part = new Part[list.size()];
				for (int i = 0; i < list.size(); i++) {
					part[i] = list.get(i);
				}
				MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
				post.setRequestEntity(mrp);
				long bt = System.currentTimeMillis();

				httpclient.executeMethod(post);
				long et = System.currentTimeMillis();

				String info = new String(post.getResponseBody(), "UTF-8");
				// Only the cloned copy loses pwd, because the log must not show it, and the
				// original was already serialized into the Data part.
				JSONObject log_json = (JSONObject) param_json.clone();
				log_json.remove("pwd");
				logger.info("param:" + log_json + ",resp：" + info + ",sendurl:" + sendurl + ",t:" + (et - bt) + "(ms)");
				JSONObject res = JSONObject.parseObject(info);

				String ResMsg = res.getString("statusMsg");
				String result = "fail";
				String signId = null;

				// On status "0" the reply's msgid becomes the id. On any other status the
				// statusMsg text is stored in that slot, so the reason reaches writerCrateSign.
				if ("0".equals(res.getString("status"))) {
					signId = res.getString("msgid");
					result = "success";
				} else {
					signId = ResMsg;
				}
				Date d = new Date();

				String time = fast2.format(d);
				writerCrateSign(result, signId, time, local_signid);
			} else {
				JSONArray signdatas = report.getJSONArray("signdatas");
				logger.info("signdatas:" + signdatas.toJSONString());
				for (int i = 0; i < signdatas.size(); i++) {
					JSONObject item = signdatas.getJSONObject(i);
					String signid = item.getString("signid");
					String checkstate = item.getString("checkstate");
					String reason = item.getString("reason");
					// reason arrives URL-encoded and is decoded as UTF-8. A missing reason stays
					// null.
					reason = reason == null ? null : URLDecoder.decode(reason, "UTF-8");
					String returntime = item.getString("returntime");
					item.getString("operaid");
					// resultStatus=0(成功) 2(失败)
					String result = null;
					// Only checkstate "2" is a failure. Any other value, including a missing one,
					// is recorded as "0".
					if ("2".equals(checkstate)) {
						result = "2";
					} else {
						result = "0";
					}

					logger.info("checkstate" + checkstate + ",reason" + reason + ",signid" + signid + ",returntime" + returntime);
					writerCheckSign(result, reason, signid, returntime);
				}

			}

		} catch (Exception e) {
			logger.error("报错" + msg + "_" + e.getMessage(), e);
		}

	}

	/**
	 * Checks containment by canonical path. The trailing separator stops a sibling from passing:
	 * with base "/a/mmsSign", the path "/a/mmsSignX/f" fails because it does not start with
	 * "/a/mmsSign/".
	 */
	private static boolean isInsideBase(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

}
