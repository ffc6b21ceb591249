/*
 * Handles two kinds of pushed notices for this channel, told apart by whether the inner body has a
 * content field. With content, the MMS template it describes is rebuilt as a list of typed parts:
 * text, mp4 video and jpg/png/jpeg images read from the attached path under spid. The list is
 * signed and posted to sendurl plus /api/createTemplate, and the outcome is recorded with
 * writerNotify. Without content, a non-empty body is a review result for an existing template and
 * is recorded with a mapped status. resolveUnder keeps media reads inside their base directory;
 * getSign and Base64 are standalone static helpers.
 */
package cn.com.talrolor.sms.channel.http.template.lengjingV2;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Media directories are derived once at class load from the attached_path setting.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;
    private Map<String, String> template = new HashMap<String, String>();


    @Override
    public void parseMsg(String msg) {
        try {
            logger.info("lengjingV2|SmsNotifyService msg:" + msg);
            JSONObject body = JSONObject.parseObject(msg);
            // The message is an envelope whose body field holds a second JSON string with the
            // actual notice.
            JSONObject report = JSONObject.parseObject(body.getString("body"));
            // Both tests are the same, so only the presence of content selects the
            // template-creation branch.
            if (report.getString("content") != null && report.getString("content") != null ) {
                String cpid = this.param.getString("cpid");
                String key = this.param.getString("key");
                String send_url = this.param.getString("sendurl");

                String local_template = report.getString("local_template");
                String spid = report.getString("spid");
                String content = report.getString("content");
                JSONObject contents = JSONObject.parseObject(content);
                String subject = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                JSONArray word = new JSONArray();
                String sign = "";
                // Each kept part gets tSort = index + 1, so skipped parts leave gaps. For example,
                // parts txt, gif image, txt give tSort 1 and 3. A part of any other type adds an
                // empty object.
                for (int i = 0; i < jsonContent.size(); i++) {
                    JSONObject jsonObject = jsonContent.getJSONObject(i);
                    String type = jsonObject.getString("type");
                    JSONObject wordInfo = new JSONObject();
                    if ("txt".equals(type)) {
                        wordInfo.put("tType", "text/plain");

                        String text = jsonObject.getString("body");
                        // Converts placeholders to the provider form: "Hi {$name}" becomes "Hi
                        // #name#". Once "{$" is present, every "}" in the text is replaced.
                        if(text != null && text.contains("{$")){
                            text = text.replace("{$","#");
                            text = text.replace("}","#");
                        }
                        wordInfo.put("tContent", text);
                        // The sign is taken from the unmodified body, with its first and last
                        // characters removed. A later txt part with a sign overwrites it; one
                        // without a sign keeps it.
                        String partSign = ReplaceUtils.getSmsSignStr(jsonObject.getString("body"));
                        if(!StringUtil.isNullOrEmpty(partSign)) {
                            sign = partSign.substring(1, partSign.length() - 1);
                        }
                        wordInfo.put("tSort", (i+1));
                    } else if ("video".equals(type)) {
                        String filename = jsonObject.getString("body");
                        // Only names ending in .mp4 are sent; other video parts are silently
                        // dropped.
                        if (!filename.endsWith(".mp4")) {
                            continue;
                        }
                        wordInfo.put("tType", "video/mp4");

                        // Null means the spid/filename combination resolves outside the video
                        // directory, so the part is skipped.
                        String videoPath = resolveUnder(file_video, spid, filename);
                        if (videoPath == null) {
                            logger.warn("lengjingV2|SmsNotifyService|file outside attached path:" + spid + "/" + filename);
                            continue;
                        }
                        String send_file = ImageBase64Util.encodeImage(videoPath);
                        wordInfo.put("tContent", send_file);
                        wordInfo.put("tSort", (i+1));
                    } else if ("image".equals(type)) {
                        String filename = jsonObject.getString("body");
                        // Extension match is case-sensitive, so "photo.JPG" is skipped.
                        if (filename.endsWith(".jpg")) {
                            wordInfo.put("tType", "image/jpg");
                        } else if (filename.endsWith(".png")) {
                            wordInfo.put("tType", "image/png");
                        } else if (filename.endsWith(".jpeg")) {
                            wordInfo.put("tType", "image/jpeg");
                        } else {
                            continue;
                        }
                        String imagePath = resolveUnder(file_image, spid, filename);
                        if (imagePath == null) {
                            logger.warn("lengjingV2|SmsNotifyService|file outside attached path:" + spid + "/" + filename);
                            continue;
                        }
                        String send_file = ImageBase64Util.encodeImage(imagePath);
                        wordInfo.put("tContent", send_file);
                        wordInfo.put("tSort", (i+1));
                    }
                    word.add(wordInfo);
                }
                JSONObject param = new JSONObject();
                fast2.format(new Date());
                // Fixed values; they are part of the MD5 input below, so changing them here
                // without changing the signature breaks verification.
                String optype = "1,2,3";
                String titleposition = "1";
                //进行base64
                String templatecontent = Base64.getUrlEncoder().encodeToString(word.toString().getBytes());



                // Concatenation order cpid, templatename, optype, templatetitle, titleposition,
                // templatecontent, key must match the fields sent. Unlike the send path, no case
                // conversion is applied.
                String md5Sign = MD5Util.getMD5(cpid + subject + optype + sign + titleposition + templatecontent + key);
                param.put("cpid", cpid);
                param.put("templatename", subject);
                param.put("optype", optype);
                param.put("templatetitle", sign);
                param.put("titleposition", titleposition);
                param.put("sign", md5Sign);

                param.put("templatecontent", templatecontent);
                send_url = send_url + "/api/createTemplate";
                logger.info("template param:"+param.toJSONString());
                String resp = HttpClientUtil.post(send_url, param.toJSONString(), "utf-8", false,"application/json");

                logger.info("lengjingV2|SmsNotifyService|响应：" + resp + ",url:" + send_url);
                // A reply that cannot be read as a JSON object throws here. The catch below logs
                // it, and no notify record is written.
                JSONObject res = JSONObject.parseObject(resp);

                String status = res.getString("resultcode");
                String resultmsg = res.getString("resultmsg");
                String resultdata = res.getString("resultdata");
                String result = "1";
                String time = null;
                String desc = "material";
                String MsgID = null;
                // On success the provider templateid is the id, with the current time. On failure
                // the id field carries resultmsg and the time stays null. desc is always
                // "material".
                if ("0".equals(status)) {
                    JSONObject jsonObject = JSONObject.parseObject(resultdata);
                    MsgID = jsonObject.getString("templateid");
                    Date d = new Date();
                    time = fast2.format(d);
                    result = "0";
                } else {
                    MsgID = resultmsg;
                }
                // The five-argument form also passes local_template, tying the provider id to the
                // local template.
                writerNotify(result, desc, MsgID, time, local_template);
            }else if(report.size()>0){
                logger.info("lengjingV2|SmsNotifyService|模板审核通知：" + report.toJSONString());
                String templateid = report.getString("templateid");
                String code = report.getString("code");
                String desc = report.getString("msg");
                String new_reportTime = fdt.format(new Date());

                String result = "1";
                if ("0".equals(code)) {
                    result = "2";
                }else {
                    result = "0";
                }
                writerNotify(result, desc, templateid, new_reportTime);
            }

            return;
        } catch (Exception e) {
            logger.error("报错信息：" + msg + "_" + e.getMessage(), e);
        }
    }


    /**
     * Canonicalizes both paths and returns null when the target is not strictly inside base. For
     * example, spid "a" with filename "../../x.jpg" resolves above the image directory and is
     * rejected. Path.startsWith compares whole name elements, so a sibling such as "imageX" does
     * not pass. The returned string is the uncanonicalized path.
     */
    private static String resolveUnder(String base, String spid, String filename) throws IOException {
        String path = base + spid + "/" + filename;
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath()) || target.equals(baseDir)) {
            return null;
        }
        return path;
    }

    /**
     * TreeMap iteration gives keys in ascending order, so {b=2, a=1} is signed as the MD5 of
     * "a=1&b=2". A null value throws from toString.
     */
    public static String getSign(TreeMap<String, Object> requestMap)
            throws Exception {
        String sign = "";
        Iterator<Map.Entry<String, Object>> it = requestMap.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> pair = it.next();
            if (StringUtils.isBlank(sign))
                sign = pair.getKey() + "=" + pair.getValue().toString();
            else
                sign += "&" + pair.getKey() + "=" + pair.getValue().toString();
        }
        logger.info("++++++sign:"+sign);
        sign = MD5Util.getMD5(sign);
        return sign;
    }

    /**
     * Standard (not URL-safe) Base64 of the UTF-8 bytes; returns "" if encoding fails.
     */
    public static String Base64(String st) {
        String base = "";
        try {
            base = Base64.getEncoder().encodeToString(st.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base;
    }
}
