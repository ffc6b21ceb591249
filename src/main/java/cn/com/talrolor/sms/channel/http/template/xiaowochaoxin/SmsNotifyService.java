/*
 * Handles two kinds of template message for this channel, picked by whether the body has a content
 * field. A create request turns the mmsbody entries into material items, finds the sign id for the
 * sign text, MD5-signs the parameters and posts them to sendurl plus /rest/v1.0/template/create,
 * then records the outcome through writerNotify. A body without content is read as a review
 * notice, and its status fields are mapped to a result. The sign map comes from a SpInfoHandler
 * that this instance creates once and keeps.
 */
package cn.com.talrolor.sms.channel.http.template.xiaowochaoxin;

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
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	/**
	 * Formats the time passed to writerNotify as 14 digits, from year to second.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	/**
	 * These relative folders go between the configured url and spid/filename. On a system whose
	 * separator is /, an image body a.jpg for spid 7 becomes url +
	 * sms-admin/attached/image/7/a.jpg.
	 */
	private static String file_video = "sms-admin/attached/video" + File.separator;
	private static String file_image = "sms-admin/attached/image" + File.separator;
	private static String file_media = "sms-admin/attached/media" + File.separator;
	/**
	 * Maps sign text to sign id, and is replaced on each create request by the handler's current
	 * map.
	 */
	private Map<String, String> template = new HashMap<String, String>();
	private SpInfoHandler spinfohandler = null;

	public void parseMsg(String msg) {
		try {
			logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
			String send_url = this.param.getString("sendurl");
			send_url = send_url + "/rest/v1.0/template/create";

			JSONObject report = JSONObject.parseObject(body.getString("body"));
			if ((report.getString("content") != null) && (report.getString("content") != null)) {
				String channelid = report.getString("channelid");
				// The handler is created only once per service instance, so the channelid of the
				// first create request fixes which sign file is watched; later channelids reuse
				// it.
				if (this.spinfohandler == null)
					this.spinfohandler = new SpInfoHandler(channelid);
				this.template = this.spinfohandler.getSpInfoMap();
				String content = report.getString("content");
				String spid = report.getString("spid");
				String local_template = report.getString("local_template");
				JSONObject contents = JSONObject.parseObject(content);
				String name = contents.getString("subject");
				Integer type = this.param.getInteger("type2");

				// Any configured type2 other than 0 or 1 is sent as 2.
				if (type.intValue() == 0)
					type = Integer.valueOf(0);
				else if (type.intValue() == 1)
					type = Integer.valueOf(1);
				else {
					type = Integer.valueOf(2);
				}
				Integer sign_position = Integer.valueOf(1);
				Integer sms_type = Integer.valueOf(1);
				String api_key = this.param.getString("api_key");
				String secret_key = this.param.getString("secret_key");
				String url = this.param.getString("url");
				// Unix seconds; the same value goes into the signed string and into the posted
				// timestamp.
				Number timestamp = Long.valueOf(System.currentTimeMillis() / 1000L);

				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);
				JSONArray ContentList = new JSONArray();
				logger.info("打印的信息为：name：" + name + ",type:" + type + ",sms_type:" + sms_type + ",sign_position: "
						+ sign_position + ",sign_id: ");
				String signtxt = null;
				// Entries of an unrecognised type are skipped. Material type codes are 0 text, 1
				// image, 2 video and 3 media, and the list keeps the order of mmsbody.
				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);

					if ("image".equals(contentA.getString("type"))) {
						JSONObject Contentfile = new JSONObject();
						String send_URL = url + file_image + spid + "/" + contentA.getString("body");
						Contentfile.put("type", Integer.valueOf(1));
						Contentfile.put("material", send_URL);
						ContentList.add(Contentfile);
					} else if ("video".equals(contentA.getString("type"))) {
						JSONObject Contentfile = new JSONObject();
						String send_URL = url + file_video + spid + "/" + contentA.getString("body");
						Contentfile.put("type", Integer.valueOf(2));
						Contentfile.put("material", send_URL);
						ContentList.add(Contentfile);
					} else if ("media".equals(contentA.getString("type"))) {
						JSONObject Contentfile = new JSONObject();
						String send_URL = url + file_media + spid + "/" + contentA.getString("body");
						Contentfile.put("type", Integer.valueOf(3));
						Contentfile.put("material", send_URL);
						ContentList.add(Contentfile);
					} else if ("txt".equals(contentA.getString("type"))) {
						JSONObject Contentfile = new JSONObject();
						Contentfile.put("type", Integer.valueOf(0));
						String txt = contentA.getString("body");
						// strip the leading 【sign】 from the text
						if (contentA.getString("body").contains("】")) {
							Integer index = Integer.valueOf(contentA.getString("body").indexOf('】'));
							// Only the text up to the first 】 is dropped, so 【Shop】Hi【x】 gives
							// Hi【x】; a body without 】 is sent whole.
							txt = txt.substring(index.intValue() + 1);
						}
						Contentfile.put("material", txt);
						// The sign comes from the first txt entry for which hasSign gives a
						// non-empty value; later entries cannot change it.
						if ((signtxt == null) || ("".equals(signtxt)))
							signtxt = ReplaceSignUtil.hasSign(contentA.getString("body"));
						ContentList.add(Contentfile);
					}
				}
				// No txt entry or an unknown sign gives a null sign_id.
				String sign_id = signtxt == null ? null : this.template.get(signtxt);

				String contentMMS = ContentList.toJSONString();

				// The keys appear in alphabetical order, joined with no separators, between POST
				// plus the endpoint and the secret. The whole string is URL-encoded as UTF-8 and
				// MD5-hashed. The values must match those posted below, which is why sms_type and
				// sign_position are 1 in both places.
				String urlencode = URLEncoder.encode("POST" + send_url + "api_key=" + api_key + "context=" + ContentList
						+ "name=" + name + "sign_id=" + sign_id + "sign_position=" + sign_position + "sms_type="
						+ sms_type + "timestamp=" + timestamp + "type=" + type + secret_key, "utf-8");
				String sign = MD5Util.getMD5(urlencode);
				logger.info("经过MD5加密后的字符串为:" + sign);

				logger.info("获取到的内容信息为:" + ContentList);
				Map<String, String> param = new HashMap<String, String>();
				param.put("name", name);
				param.put("type", type.toString());
				param.put("sms_type", "1");
				param.put("api_key", api_key);
				param.put("context", contentMMS);
				param.put("sign_position", "1");
				// This may be null when no sign was found.
				param.put("sign_id", sign_id);
				param.put("timestamp", timestamp.toString());
				param.put("sign", sign);

				logger.info("timestamp" + timestamp);
				String resp = HttpClientUtil.post(send_url, param, "utf-8");
				logger.info("param:" + JSONObject.toJSONString(param) + ",响应：" + resp + ",url:" + send_url);
				JSONObject res = JSONObject.parseObject(resp);
				String MsgID = null;
				String desc = "material";
				String result = "1";
				String time = null;
				// On success, the template_id inside the resp JSON string becomes the message id,
				// with result 0 and the current time. Otherwise error_msg takes its place, result
				// stays 1 and time stays null.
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
				// The create path passes local_template so the remote template is linked to the
				// local one; the status path below does not.
				writerNotify(result, desc, MsgID, time, local_template);
			} else if (report.size() > 0) {
				String MsgID = report.getString("template_id");
				String CheckState = report.getString("template_status");
				String unicomStatus = report.getString("unicomStatus");
				String mobileStatus = report.getString("mobileStatus");
				String telcomStatus = report.getString("telcomStatus");
				String Reason = report.getString("error_msg");
				String new_reportTime = fdt.format(new Date());
				String desc = Reason;
				String result = "1";
				// A 0 from any carrier or from template_status gives result 2, so mobileStatus 0
				// with the others 1 gives 2. Otherwise the result is 0, so the initial 1 is always
				// overwritten.
				if (("0".equals(unicomStatus)) || ("0".equals(mobileStatus)) || ("0".equals(telcomStatus))
						|| ("0".equals(CheckState)))
					result = "2";
				else {
					result = "0";
				}
				writerNotify(result, desc, MsgID, new_reportTime);
			}
		} catch (Exception e) {
			// Any failure, such as unparseable JSON or a missing field, is only logged with the
			// raw message; nothing is written through writerNotify.
			logger.error("报错信息：" + msg + "_" + e.getMessage(), e);
		}
	}
}
