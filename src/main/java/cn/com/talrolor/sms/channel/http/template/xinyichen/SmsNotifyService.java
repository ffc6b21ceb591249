/*
 * Handles vendor callbacks for multimedia templates in one entry point. A message containing both
 * "content" and "body" is treated as a template to create. Its parts are written or copied into a
 * per-spid, per-template folder, zipped, Base64-encoded and posted to the configured /createVms
 * URL, and the reply is recorded through writerNotify. Any other message is read as an audit
 * status update for a template id and is also recorded through writerNotify. inside checks the
 * folder and media paths so they stay beneath their base folders, and copyPic does the byte
 * copies.
 */
package cn.com.talrolor.sms.channel.http.template.xinyichen;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板审核状态报告
 * SmsNotifyService
 * 
 */
public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Base folder for uploaded media; copy sources are looked up in its video, image and media
	 * subfolders by spid and file name.
	 */
	private static String file = SystemMessage.getString("attached_path") + File.separator;
	/**
	 * Working folder where template parts and zips are built, under spid/local_template.
	 */
	private static String mmsFile = SystemMessage.getString("xinyichen", "/data/sms/xinyichen") + File.separator;
	private static String file_video = file + "video" + File.separator;
	private static String file_image = file + "image" + File.separator;
	private static String file_media = file + "media" + File.separator;

	public void parseMsg(String msg) {
		try {
			logger.info("liandongyoushi SmsNotifyService msg:" + msg);
			// The branch is chosen by plain substring checks on the raw text, not by parsed
			// fields.
			if (msg.contains("content") && msg.contains("body")) {
				// 下发模板，生成本地模版，资源，下发模版
				JSONObject body = JSONObject.parseObject(msg);

				JSONObject report = JSONObject.parseObject(body.getString("body"));
				String content = report.getString("content"); // 内容
				String spid = report.getString("spid"); // spid
				String local_template = report.getString("local_template"); // 模板id

				// content is itself a JSON string holding subject and mmsbody, and mmsbody is a
				// JSON array string of parts, each with a type and a body.
				JSONObject contents = JSONObject.parseObject(content);

				// 主题
				String Subject = contents.getString("subject");
				String mmsContent = contents.getString("mmsbody");
				JSONArray jsonContent = JSONArray.parseArray(mmsContent);

				// 时间戳命名zip包
				Long timestamp = System.currentTimeMillis();
				Integer size = 0;
				size = jsonContent.size();
				// files keeps one slot per part by index, so the zip follows part order; a part of
				// an unrecognised type leaves its slot unset.
				File[] files = new File[size];
				// Both folders pass through inside before creation, so a spid or template id that
				// resolves outside mmsFile raises IOException and the whole message ends in the
				// outer catch.
				File mmsSpId = new File(inside(mmsFile, mmsFile + spid));
				if (!mmsSpId.exists()) {
					mmsSpId.mkdirs();
				}
				File mmsTemId = new File(inside(mmsFile, mmsFile + spid + "/" + local_template));
				if (!mmsTemId.exists()) {
					mmsTemId.mkdirs();
				}
				JSONArray material = new JSONArray();
				String signtxt = null;

				for (int i = 0; i < jsonContent.size(); i++) {
					JSONObject contentA = jsonContent.getJSONObject(i);// rows内容
					JSONObject contentFile = new JSONObject();
					// 文本
					if ("txt".equals(contentA.getString("type"))) {
						String txtContent = contentA.getString("body");

						// The signature comes from the first text part for which hasSign gives a
						// non-empty value; later texts are not checked.
						if (signtxt == null || "".equals(signtxt)) {
							signtxt = ReplaceSignUtil.hasSign(txtContent);
						}

						// 针对变量做处理，{$v...} 变量转为 #...# 形式
						if (txtContent.contains("{$v")) {
							// The {$v prefix is swapped for ${ before ReplaceUtils runs with the
							// names p_1 to p_10. Afterwards every remaining ${ and every } in the
							// text becomes #.
							txtContent = txtContent.replace("{$v", "${");
							txtContent = ReplaceUtils.replaceContentInfo(txtContent, "p_1,p_2,p_3,p_4,p_5,p_6,p_7,p_8,p_9,p_10");
							txtContent = txtContent.replace("${", "#");
							txtContent = txtContent.replace("}", "#");
						}
						// The index prefix keeps text parts apart in the folder; an existing file
						// at this path is reused without being rewritten.
						File txt = new File(mmsFile + spid + "/" + local_template + "/" + i + "textContent.txt");
						if (!txt.exists()) {
							cn.com.talrolor.sms.channel.http.template.mmsZGDX3New2.CreateFileUtil.writeFile(txtContent, mmsFile + spid + "/" + local_template + "/" + i + "textContent.txt");
						}
						files[i] = txt;
					} else if ("video".equals(contentA.getString("type"))) {
						// 视频
						String fileName = contentA.getString("body");
						// Prefixing the index keeps copies distinct when two parts use the same
						// file name.
						String newName = i + "" + fileName;
						File send_file = copyPic(inside(file_video, file_video + spid + "/" + fileName), inside(mmsFile, mmsFile + spid + "/" + local_template + "/" + newName));
						files[i] = send_file;
					} else if ("image".equals(contentA.getString("type"))) {
						// 图片
						String fileName = contentA.getString("body");
						String newName = i + "" + fileName;
						File send_file = copyPic(inside(file_image, file_image + spid + "/" + fileName), inside(mmsFile, mmsFile + spid + "/" + local_template + "/" + newName));
						files[i] = send_file;
					} else if ("audio".equals(contentA.getString("type")) || "media".equals(contentA.getString("type"))) {
						// 音频
						String fileName = contentA.getString("body");
						String newName = i + "" + fileName;
						File send_file = copyPic(inside(file_media, file_media + spid + "/" + fileName), inside(mmsFile, mmsFile + spid + "/" + local_template + "/" + newName));
						files[i] = send_file;
					}
					material.add(contentFile);
				}
				// 模版素材生成zip包
				String zipName = timestamp + ".zip";
				cn.com.talrolor.sms.channel.http.template.mmsZGDX3New2.CreateFileUtil.zipFile(files, mmsFile + spid + "/" + local_template + "/" + zipName);

				// 转base64
				String fileZip = ImageBase64Util.encodeImage(mmsFile + spid + "/" + local_template + "/" + zipName);

				String send_url = this.param.getString("sendurl") + "/createVms";
				String loginName = this.param.getString("loginName");
				String password = this.param.getString("password");
				Map<String, String> param = new HashMap<String, String>();
				param.put("loginName", loginName);
				param.put("password", password);
				param.put("title", Subject);
				// sign is sent only when a signature was found.
				if (!StringUtil.isNullOrEmpty(signtxt)) {
					param.put("sign", signtxt);
				}
				param.put("content", fileZip);
				
				String resp = HttpClientUtil.post(send_url, param, "utf-8");
				// 日志中隐藏密码
				Map<String, String> logParam = new HashMap<String, String>(param);
				logParam.put("password", "******");
				logger.info("sendurl:" + send_url + ",param:" + logParam + ",resp：" + resp);

				// ***************创建模板***************
				String MsgID = null;
				// desc is fixed to "material" in this branch. Status 0 gives result "0" with the
				// returned id; otherwise result stays "1" and the id holds the reply's message, or
				// the raw reply when it did not parse to an object.
				String result = "1";
				String desc = "material";
				JSONObject res = JSONObject.parseObject(resp);
				int code = null != res ? res.getInteger("status") : -1;
				if (null != res && code == 0) {
					MsgID = res.getString("data");
					result = "0";
				} else {
					MsgID = null != res ? res.getString("message") : resp;
				}
				String new_reportTime = fdt.format(new Date());
				writerNotify(result, desc, MsgID, new_reportTime, local_template);
			} else {
				String result = "1";
				String desc = "";

				JSONObject body = JSONObject.parseObject(msg);

				JSONObject jsonObject = JSONObject.parseObject(body.getString("body"));
				String msgID = jsonObject.getString("templateId");
				String status = jsonObject.getString("status");
				jsonObject.getString("ydEnabled");
				jsonObject.getString("ltEnabled");
				jsonObject.getString("dxEnabled");

				String notifyTime = fdt.format(new Date());

				// Status "3" records result "2" with 通过, and "4" records result "0" with 驳回.
				// Anything else, including null, records "1" with 审核中.
				if ("3".equals(status)) {
					result = "2";
					desc = "通过";
				} else if ("4".equals(status)) {
					result = "0";
					desc = "驳回";
				} else {
					result = "1";
					desc = "审核中";
				}

				writerNotify(result, desc, msgID, notifyTime);
			}

		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Resolves both paths canonically, so .. segments and links are followed, and throws
	 * IOException when the target is not under the base. On success it returns the original,
	 * non-canonical path.
	 */
	private static String inside(String base, String path) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("path outside base folder: " + path);
		}
		return path;
	}

	/**
	 * Copies srcpic to despic through one read buffer sized to the source length. Errors are only
	 * printed, and the destination File is returned in every case.
	 */
	public File copyPic(String srcpic, String despic) {
		File file1 = new File(srcpic);
		File file2 = new File(despic);
		byte[] b = new byte[(int) file1.length()];
		/* 创建输入流，输出流。 */
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(file1);
			out = new FileOutputStream(file2);
			/* 边读边写 */
			int len;
			while ((len = in.read(b)) > 0) {
				out.write(b, 0, len);
			}
			out.flush();
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file2;
	}
}
