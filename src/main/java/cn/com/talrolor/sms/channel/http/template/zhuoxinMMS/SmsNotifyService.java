/*
 * Handles two kinds of JSON messages in parseMsg. A material submission (raw text containing
 * "content") is turned into a frame-based template of text, image, video and audio items. Its
 * media files are read from per-type folders under attached_path, encoded by ImageBase64Util and
 * posted to the addtemplate API. The outcome is recorded through writerNotify against the local
 * template. Any other message is treated as a list of template audit statuses per carrier, each
 * recorded through writerNotify. resolveFile keeps each media path inside its type folder.
 */
package cn.com.talrolor.sms.channel.http.template.zhuoxinMMS;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ImageBase64Util;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 素材审核和状态回执
 */
public class SmsNotifyService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);

    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");// 日期格式化

    /**
     * Media files live at attached_path/<type>/<spid>/<filename>.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;

    public void parseMsg(String msg) {

        try {

            logger.info("zhuoxinMMS SmsNotifyService msg:" + msg);
            if (StringUtil.isNullOrEmpty(msg)) {
                return;
            }

            String send_url = param.getString("sendurl");
            String secretName = param.getString("secretName");
            String secretKey = param.getString("secretKey");

            JSONObject body = JSONObject.parseObject(msg);
            // The choice rests on the substring "content" anywhere in the raw text. A status
            // callback containing that word would take this branch.
            if (msg != null && msg.contains("content")) { // 提交素材审核

                // The "body" field is itself a JSON string and is parsed a second time.
                JSONObject report = JSONObject.parseObject(body.getString("body"));

                String content = report.getString("content");
                String extNum = report.getString("extNum");
                String spid = report.getString("spid");
                String remark = report.getString("remark");
                String local_template = report.getString("local_template");
                JSONObject contents = JSONObject.parseObject(content);
                String subject = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                // 模板类型：文本含变量时为2，否则为1

                int type = 1;

                send_url = send_url + "/videosms/api/addtemplate";

                JSONArray jsonContent = JSONArray.parseArray(mmsContent);

                // More than 8 items are rejected before any file is read, with a null time.
                if (jsonContent.size() > 8) {
                    writerNotify("1", "material", "帧参数超长，最多8帧", null, local_template);
                    return;
                }

                // frames starts with one empty frame. frame and details are reassigned whenever a
                // new frame starts, so each later item goes to the newest frame.
                JSONArray frames = new JSONArray();
                JSONObject frame = new JSONObject();
                JSONArray details = new JSONArray();
                frame.put("Details", details);
                frames.add(frame);
                String sign = "";
                String lastItemType = "";
                for (int i = 0; i < jsonContent.size(); i++) {
                    JSONObject contentA = jsonContent.getJSONObject(i);
                    String itemType = contentA.getString("type");
                    Map<String, Object> contentFile = new HashMap<>();
                    if ("txt".equals(itemType)) {// 文字
                        // {$v}第{$n}批 扩展{$num} 成都
                        String text = contentA.getString("body");
                        // The first text item that yields a signature fixes it, and the signature
                        // is stripped from that item and from every later text item. A null result
                        // lets the next text item try again.
                        if (StringUtil.isNullOrEmpty(sign)) {// 获取签名
                            sign = ReplaceUtils.getSmsSignStr(text);
                            text = sign == null ? text : text.replace(sign, "");
                        } else {
                            text = text.replace(sign, "");
                        }

                        // Once any text item has a variable, the template type stays 2 for the
                        // whole submission.
                        if (text.contains("{$v")) {
                            type = 2;
                            text = text.replace("{$", "{");// {v}第{n}批 扩展{num}
                        }

                        contentFile.put("Content", text);
                        contentFile.put("Type", "text");

                    } else if ("video".equals(itemType)) {
                        String filename = contentA.getString("body");
                        String send_file = ImageBase64Util.encodeImage(resolveFile(file_video, spid, filename));
                        contentFile.put("Content", send_file);
                        contentFile.put("FileName", filename);
                        contentFile.put("Type", "video");

                    } else if ("image".equals(itemType)) {
                        String filename = contentA.getString("body");
                        String send_file = ImageBase64Util.encodeImage(resolveFile(file_image, spid, filename));
                        contentFile.put("Content", send_file);
                        contentFile.put("FileName", filename);
                        contentFile.put("Type", "image");

                    } else if ("media".equals(itemType)) {
                        String filename = contentA.getString("body");
                        String send_file = ImageBase64Util.encodeImage(resolveFile(file_media, spid, filename));
                        contentFile.put("Content", send_file);
                        contentFile.put("FileName", filename);
                        contentFile.put("Type", "audio");

                    }

                    // With one or two items, all go in the first frame with Index 1 and 2.
                    if (jsonContent.size() <= 2) {// 不超过两条内容，放在同一帧
                        contentFile.put("Index", i + 1);
                        details.add(contentFile);

                    } else {// 多条内容
                        // For items [image, video, txt], the image gets Index 1 in frame 1, and
                        // the video starts frame 2 with Index 1. The text then takes Index 2 in
                        // frame 2, since details holds one item.
                        if (i > 0 && !"txt".equals(itemType) && !"txt".equals(lastItemType)) {// 连续两条非文字内容，另起一帧
                            details = new JSONArray();
                            frame = new JSONObject();
                            frame.put("Details", details);
                            frames.add(frame);
                            contentFile.put("Index", 1);
                            details.add(contentFile);
                        } else {
                            if (details.size() < 2) {// 当前帧未满两条
                                contentFile.put("Index", details.size() + 1);
                                details.add(contentFile);
                            } else {
                                // The current frame already holds two items, so a new frame
                                // starts; Index is 1 because the new details list is empty.
                                details = new JSONArray();
                                frame = new JSONObject();
                                frame.put("Details", details);
                                frames.add(frame);
                                contentFile.put("Index", details.size() + 1);
                                details.add(contentFile);
                            }
                        }

                    }
                    lastItemType = itemType;
                }

                // A signature that is still blank after all items are scanned rejects the
                // submission without sending anything.
                if (StringUtils.isBlank(sign)) {//签名为空
                    writerNotify("1", "material", "签名不能为空", fast2.format(new Date()), local_template);
                    return;
                }
                String desc = "material";
                String result = "1";
                String time = null;

                JSONObject paramJson = new JSONObject();

                paramJson.put("SecretName", secretName);
                paramJson.put("SecretKey", secretKey);
                paramJson.put("Type", type);
                paramJson.put("Title", subject);
                paramJson.put("Remark", remark);
                paramJson.put("SignName", sign);
                paramJson.put("Frames", frames);

                String resp = HttpClientUtil.post(send_url, paramJson, "utf-8");
                // 日志中不输出密钥
                JSONObject logParam = (JSONObject) paramJson.clone();
                logParam.put("SecretKey", "******");
                logger.info("zhuoxinMMS|SmsNotifyService url:" + send_url + ",param:" + logParam + ",resp:" + resp);
                if (StringUtil.isNullOrEmpty(resp)) {
                    writerNotify("1", "material", "resp null", fast2.format(new Date()), local_template);
                    return;
                }
                JSONObject res = JSONObject.parseObject(resp);
                String MsgID;
                // On code "0", data is recorded as the id, with the current time. Otherwise msg is
                // passed in the id position and the time stays null.
                if ("0".equals(res.getString("code"))) {
                    MsgID = res.getString("data");
                    Date d = new Date();
                    time = fast2.format(d);
                    result = "0";
                } else {
                    MsgID = res.getString("msg");
                }

                writerNotify(result, desc, MsgID, time, local_template);
            } else {//状态回执
                // Status callbacks carry a JSON array string in "body"; an empty body is ignored.
                String report = body.getString("body");
                if (StringUtil.isNullOrEmpty(report)) {
                    return;
                }
                JSONArray reportList = JSONArray.parseArray(report);
                for (int i = 0; i < reportList.size(); i++) {
                    JSONObject item = reportList.getJSONObject(i);
                    String TemplateId = item.getString("TempplateId");
                    // Each status is unboxed to int. A missing field throws into the outer catch,
                    // which abandons the remaining items.
                    int MobileStatus = item.getInteger("MobileStatus");
                    String MobileReason = item.getString("MobileReason");
                    int UnicomStatus = item.getInteger("UnicomStatus");
                    String UnicomReason = item.getString("UnicomReason");
                    int TelecomStatus = item.getInteger("TelecomStatus");
                    String TelecomReason = item.getString("TelecomReason");
                    String desc = "";
                    String result;
                    // Checked in order: any carrier status of 1 gives "2". Only all three at 2
                    // gives "0", with MobileReason as the description. Anything else gives "1",
                    // e.g. statuses 2, 2 and 0.
                    if (MobileStatus == 1 || UnicomStatus == 1 || TelecomStatus == 1) {
                        result = "2";
                        desc = "成功";
                    } else if (MobileStatus == 2 && UnicomStatus == 2 && TelecomStatus == 2) {// 成功
                        result = "0";
                        desc = MobileReason;
                    } else {// 审核中
                        result = "1";
                        desc = "审核中";
                    }
                    // The four-argument writerNotify is used here, with no local template.
                    writerNotify(result, desc, TemplateId, fast2.format(new Date()));
                }

            }
        } catch (Exception e) {
            logger.error("zhuoxinMMS|SmsNotifyService|报错" + msg + "_" + e.getMessage(), e);
        }

    }

    /**
     * Both paths are canonicalized, and any target outside baseDir is rejected. With spid "a",
     * filename "../x" stays inside baseDir and passes, while "../../x" escapes and throws. The
     * uncanonicalized path is returned. The IOException reaches the catch in parseMsg, so no
     * notify is written for that submission.
     */
    private static String resolveFile(String baseDir, String spid, String filename) throws IOException {
        String path = baseDir + spid + "/" + filename;
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("invalid file path: " + spid + "/" + filename);
        }
        return path;
    }

}
