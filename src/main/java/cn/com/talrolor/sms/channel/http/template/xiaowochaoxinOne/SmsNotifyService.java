/*
 * Handles two kinds of pushed messages about multimedia message templates; the message's "body"
 * field is itself JSON. When it carries "content", the subject and the parts listed in "mmsbody"
 * become a signed template-create request, which is posted to the provider. The returned template
 * id, or else the error message, is then written with writerNotify along with the local template
 * id. Otherwise, a non-empty body is treated as a review report, and its carrier and template
 * statuses are folded into one result before writerNotify. Signature ids are looked up by
 * signature text in a map kept by SpInfoHandler, which is created on the first content message and
 * reused afterwards.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxinOne;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {

	private static Logger logger = LoggerFactory
			.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat
			.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private static String file = SystemMessage.getString("attached_path")
			+ File.separator;

	/**
	 * Each link is the configured "url", this folder, spid, "/", then the part's file name. On a
	 * system whose separator is "/", url U, spid "9" and image "a.jpg" give U +
	 * "sms-admin/attached/image/9/a.jpg".
	 */
	private static String file_video = "sms-admin/attached/video"
			+ File.separator;
	private static String file_image = "sms-admin/attached/image"
			+ File.separator;
	private static String file_media = "sms-admin/attached/media"
			+ File.separator;

	private Map<String, String> template = new HashMap<String, String>();
	/**
	 * Built once from the channelid of the first content message and kept for this instance, so
	 * later messages naming another channel still use the first channel's sign file.
	 */
	private SpInfoHandler spinfohandler = null;

	public void parseMsg(String msg) {

		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String send_url = param.getString("sendurl");
			send_url = send_url + "/rest/v1.0/template/create";
			JSONObject report = JSONObject.parseObject(body.getString("body"));
			// 通知推送
			if (report.getString("content") != null
					&& report.getString("content") != null) {

				String channelid = report.getString("channelid");
				if (spinfohandler == null) {
					spinfohandler = new SpInfoHandler(channelid);
				}

				// The map is fetched again for every message, so a reload done by the handler's
				// thread is seen from the next message on.
				template = spinfohandler.getSpInfoMap();

				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");

				JSONObject contents = JSONObject.parseObject(content);

				String name = contents.getString("subject"); // 彩信模板标题
				// Read from channel parameters; any value other than 0 or 1 is sent as 2.
				Integer type = param.getInteger("type2"); // 类型

				if (type == 0) {
					type = 0;
				} else if (type == 1) {
					type = 1;
				} else {
					type = 2;
				}
				// The request map below writes these two as literal "1" strings, so changing the
				// locals alone would make the signature disagree with the fields sent.
				Integer sign_position = 1; // 短信签名位置
				Integer sms_type = 1; // 信息类型

				// 获取平台参数信息

				String api_key = param.getString("api_key");
				String secret_key = param.getString("secret_key");
				String url = param.getString("url");

				Number timestamp = System.currentTimeMillis() / 1000;

				// 内容List
				String mmsContent = contents.getString("mmsbody");

				JSONArray jsonContent = JSONArray.parseArray(mmsContent);

				JSONArray ContentList = new JSONArray(); // 存储所有的文件

				logger.info("打印的信息为：" + "name：" + name + ",type:" + type
						+ ",sms_type:" + sms_type + ",sign_position: "
						+ sign_position + ",sign_id: ");

				String signtxt = null;
				// Each part becomes one material entry, in order: image as 1, video as 2 and media
				// as 3, each as a link, and txt as 0 with its text. Parts of any other type are
				// left out.
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);
					if ("image".equals(contentA.getString("type"))) {
						JSONObject Contentfile = new JSONObject();
						String send_URL = url + file_image + spid + "/"
								+ contentA.getString("body");
						Contentfile.put("type", 1);
						Contentfile.put("material", send_URL);
						ContentList.add(Contentfile);
					} else if ("video".equals(contentA.getString("type"))) {
						JSONObject Contentfile = new JSONObject();
						String send_URL = url + file_video + spid + "/"
								+ contentA.getString("body");
						Contentfile.put("type", 2);
						Contentfile.put("material", send_URL);
						ContentList.add(Contentfile);
					} else if ("media".equals(contentA.getString("type"))) {
						JSONObject Contentfile = new JSONObject();
						String send_URL = url + file_media + spid + "/"
								+ contentA.getString("body");
						Contentfile.put("type", 3);
						Contentfile.put("material", send_URL);
						ContentList.add(Contentfile);
					} else if ("txt".equals(contentA.getString("type"))) {
						JSONObject Contentfile = new JSONObject();
						Contentfile.put("type", 0);
						String txt = contentA.getString("body");

						// Text up to and including the first "】" is cut off, so "【Shop】Hello" is
						// sent as "Hello".
						if (contentA.getString("body").contains("】")) {

							Integer index = contentA.getString("body").indexOf(
									'】');
							txt = txt.substring(index + 1);
						}

						Contentfile.put("material", txt);
						// The signature text comes from the first text part for which
						// ReplaceSignUtil.hasSign gives a non-empty value.
						if (signtxt == null || "".equals(signtxt)) {
							signtxt = ReplaceSignUtil.hasSign(contentA
									.getString("body"));
						}

						ContentList.add(Contentfile);
					}
				}

				// sign_id is null when no text part had a signature or the text is not in the sign
				// file. The concatenation below then signs it as "null".
				String sign_id = signtxt == null ? null : template.get(signtxt);
				String contentMMS = ContentList.toJSONString();

				// The signed text is "POST", the URL, the name=value pairs in alphabetical name
				// order with no separators, then the secret key. ContentList's string form here is
				// the same JSON text that is sent as context.
				String urlencode = URLEncoder
						.encode("POST" + send_url + "api_key" + "="
								+ api_key + "context" + "=" + ContentList
								+ "name" + "=" + name + "sign_id" + "="
								+ sign_id + "sign_position" + "="
								+ sign_position + "sms_type" + "=" + sms_type
								+ "timestamp" + "=" + timestamp + "type" + "="
								+ type + secret_key, "utf-8");

				String sign = MD5Util.getMD5(urlencode);

				logger.info("经过MD5加密后的字符串为:" + sign);

				logger.info("获取到的内容信息为:" + ContentList);

				Map<String, String> params = new HashMap<String, String>();
				params.put("name", name);
				params.put("type", type.toString());
				params.put("sms_type", "1");
				params.put("api_key", api_key);
				params.put("context", contentMMS);
				params.put("sign_position", "1");
				params.put("sign_id", sign_id);
				params.put("timestamp", timestamp.toString());
				params.put("sign", sign);

				logger.info("timestamp" + timestamp);

				String resp = HttpClientUtil.post(send_url, params, "utf-8");

				logger.info("param:" + JSONObject.toJSONString(params) + ","
						+ "响应：" + resp + "," + "url:" + send_url);

				JSONObject res = JSONObject.parseObject(resp);

				// On ret_code "200", MsgID is the new template id from the nested "resp" JSON and
				// a send time is stamped. Otherwise MsgID carries the provider's error_msg and
				// time stays null.
				String MsgID;
				String desc = "material";
				String result = "1";
				String time = null;
				if ("200".equals(res.getString("ret_code"))) {

					String respStr = res.getString("resp");
					JSONObject respJson = JSONObject.parseObject(respStr);

					MsgID = respJson.getString("template_id");

					logger.info("打印的MsgId为:" + MsgID);

					Date d = new Date();
					time = fdt.format(d);
					result = "0";
				} else {
					MsgID = res.getString("error_msg");
				}

				// This form also passes local_template, tying the provider's template id to the
				// local one; the report branch uses the four-argument form.
				writerNotify(result, desc, MsgID, time, local_template);

			} else if (report.size() > 0) {

				String MsgID = report.getString("template_id"); // 模版ID
				String CheckState = report.getString("template_status"); // 模版状态
				String unicomStatus = report.getString("unicomStatus"); // 联通状态
				String mobileStatus = report.getString("mobileStatus"); // 移动状态
				String telcomStatus = report.getString("telcomStatus"); // 电信状态
				String Reason = report.getString("error_msg"); // 拒绝原因

				String new_reportTime = fdt.format(new Date());
				String desc = Reason;
				String result = "1";

				// 任一状态为0时结果为2，否则为0
				if ("0".equals(unicomStatus) || "0".equals(mobileStatus)
						|| "0".equals(telcomStatus) || "0".equals(CheckState)) {
					result = "2";
				} else {
					result = "0";
				}
				writerNotify(result, desc, MsgID, new_reportTime);
			}
		} catch (Exception e) {
			logger.error("报错信息：" + msg + "_" + e.getMessage(), e);
		}
	}
}
