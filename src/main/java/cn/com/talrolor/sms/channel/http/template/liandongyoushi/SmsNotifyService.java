/*
 * Handles two kinds of queued messages for template registration. When the raw text contains both
 * "content" and "body", parseMsg treats it as a new template. It writes the text frames and copies
 * the media frames into a per-sender, per-template folder, zips them, and uploads the archive in a
 * signed JSON request. It then records the outcome through writerNotify and, if an email is
 * configured, may queue an alert via sendEmail. Any other message is read as an audit callback,
 * whose status is mapped to a result and recorded.
 */
package cn.com.talrolor.sms.channel.http.template.liandongyoushi;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.YD5G.CreateFileUtil;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ImageBase64Util;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * Root for uploaded attachments. parseMsg copies frame files from the video, image and media
     * folders below it, each under a per-sender subfolder.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;

    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;

    /**
     * Working folder for built templates, laid out as <mmsFile>/<spid>/<local_template>/ and
     * holding the frame files and the zip.
     */
    private static String mmsFile = SystemMessage.getString("liandongyoushi","/data/sms/liandongyoushi")+File.separator;

    /**
     * Used by the callback branch; the creation branch uses fdt, and both produce the same
     * yyyyMMddHHmmss form.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

    private static final Pattern URL_PATTERN = Pattern.compile(
            "(https?://)?([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}" +  // 域名
                    "(:\\d{1,5})?" +  // 可选的端口号
                    "(/[^\\s,，]*)?"    // 路径（可选）
    );

    public void parseMsg(String msg) {
        try {

            logger.info("liandongyoushi SmsNotifyService msg:" +msg);

            // The branch is chosen by a substring search over the raw text before any parsing, so
            // only the presence of these two words decides it.
            if (msg.contains("content") && msg.contains("body")) {
                JSONObject body = JSONObject.parseObject(msg);
                // The payload is a JSON string nested in the outer "body" field. Its "content" is
                // again a JSON string, holding the subject and the frame list.
                JSONObject report = JSONObject.parseObject(body.getString("body"));
                String content = report.getString("content");
                String spid = report.getString("spid");
                String local_template = report.getString("local_template");
                JSONObject contents = JSONObject.parseObject(content);
                String Subject = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                Long timestamp = System.currentTimeMillis();
                Integer size = jsonContent.size();
                File[] files = new File[size];
                // If spid or local_template resolves outside its parent folder, inside throws. The
                // outer catch then ends processing and nothing is recorded.
                File mmsSpId = new File(inside(mmsFile, mmsFile+spid));
                if (!mmsSpId.exists()) {
                    mmsSpId.mkdirs();
                }
                File mmsTemId = new File(inside(mmsFile+spid, mmsFile+spid+"/"+local_template));
                if (!mmsTemId.exists()) {
                    mmsTemId.mkdirs();
                }
                JSONArray material = new JSONArray();
                String signtxt = null;
                // frameIndex advances once per frame whatever the frame's type, so it always
                // equals i and the material entries follow mmsbody order.
                int frameIndex = 0;

                for (int i = 0; i < jsonContent.size(); i++) {
                    JSONObject contentA = jsonContent.getJSONObject(i);
                    JSONObject contentFile = new JSONObject();
                    if ("txt".equals(contentA.getString("type"))) {
                        String txtContent = contentA.getString("body");
                        // Until a non-empty signature has been found, each text frame goes through
                        // ReplaceSignUtil.hasSign and the result is removed from that frame's
                        // text. Once a signature is found, later text frames keep theirs.
                        if(signtxt==null || "".equals(signtxt)){
                            signtxt = ReplaceSignUtil.hasSign(txtContent);
                            txtContent = txtContent.replace(signtxt, "");
                        }
                        // Placeholders are rewritten to the upload form, e.g. "{$v1}" becomes
                        // "#$v1$#". Because every "}" is replaced, any other closing brace in the
                        // frame changes too.
                        if(txtContent.contains("{$v")){
                            txtContent = txtContent.replace("{$", "#$");
                            txtContent = txtContent.replace("}", "$#");
                        }
                        // Text frames are saved as <i>textContent.txt; the frame position keeps
                        // the names unique within the template.
                        File txt = new File(mmsFile+spid+"/"+local_template+"/"+i+"textContent.txt");
                        CreateFileUtil.writeFile(txtContent,mmsFile+spid+"/"+local_template+"/"+i+"textContent.txt");
                        files[i] = txt;

                        contentFile.put("index", frameIndex);
                        contentFile.put("fileName", i+"textContent");
                        contentFile.put("fileType", "txt");
                    } else if ("video".equals(contentA.getString("type"))) {
                        String fileName = contentA.getString("body");
                        // The nested inside calls check first that the sender folder lies within
                        // the video root, then that the file lies within the sender folder. The
                        // copy target is checked against the template folder. E.g. a body of
                        // "../x.mp4" resolves outside the sender folder and throws.
                        File send_file = copyPic(inside(file_video, inside(file_video+spid, file_video+spid+"/"+fileName)),
                                inside(mmsFile+spid+"/"+local_template, mmsFile+spid+"/"+local_template+"/"+fileName));
                        files[i] = send_file;
                        String ext = getFileExtension(fileName);
                        contentFile.put("index", frameIndex);
                        contentFile.put("fileName", fileName.replace("."+ext, ""));
                        contentFile.put("fileType", ext);
                    } else if ("image".equals(contentA.getString("type"))) {
                        String fileName = contentA.getString("body");
                        File send_file = copyPic(inside(file_image, inside(file_image+spid, file_image+spid+"/"+fileName)),
                                inside(mmsFile+spid+"/"+local_template, mmsFile+spid+"/"+local_template+"/"+fileName));
                        files[i] = send_file;
                        String ext = getFileExtension(fileName);
                        contentFile.put("index", frameIndex);
                        contentFile.put("fileName", fileName.replace("."+ext, ""));
                        contentFile.put("fileType", ext);
                    } else if ("audio".equals(contentA.getString("type")) || "media".equals(contentA.getString("type"))) {
                        String fileName = contentA.getString("body");
                        File send_file = copyPic(inside(file_media, inside(file_media+spid, file_media+spid+"/"+fileName)),
                                inside(mmsFile+spid+"/"+local_template, mmsFile+spid+"/"+local_template+"/"+fileName));
                        files[i] = send_file;
                        String ext = getFileExtension(fileName);
                        contentFile.put("index", frameIndex);
                        contentFile.put("fileName", fileName.replace("."+ext, ""));
                        contentFile.put("fileType", ext);
                    }
                    frameIndex =frameIndex +1 ;
                    material.add(contentFile);
                }
                // The zip is named after the same millisecond timestamp that is sent as the
                // request timestamp, so each upload writes a new archive.
                String zipName = timestamp+".zip";
                //上传zip包
                CreateFileUtil.zipFile(files,mmsFile+spid+"/"+local_template+"/"+zipName);
                // The archive goes through ImageBase64Util.encodeImage, and the resulting text is
                // sent as the "content" field.
                String fileZip = ImageBase64Util.encodeImage(mmsFile+spid+"/"+local_template+"/"+zipName);
                String sendurl = param.getString("sendurl");
                sendurl = sendurl + "/openApi/addTemplate";
                String acctId = param.getString("acctId");
                String apiKey = param.getString("apiKey");
                String secretKey = param.getString("secretKey");
                String notifyUrl = param.getString("notifyUrl");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("timestamp",timestamp);
                jsonObject.put("acctId",acctId);
                // Signed like SmsConnection's send: SHA256Util.getSHA256 over apiKey, the JSON of
                // {timestamp, acctId}, and secretKey, with the same timestamp placed in the body.
                String token = SHA256Util.getSHA256(apiKey+jsonObject+secretKey);
                // This local variable hides the inherited param, so from here on configuration
                // values must be read through this.param, as the email lookup below does.
                JSONObject param = new JSONObject();
                param.put("acctId", acctId);
                param.put("timestamp", timestamp);
                param.put("tplName", Subject);
                param.put("tplTitle", Subject);
                // The signature is sent only when one was found, and its 【 and 】 brackets are
                // removed first.
                if(!StringUtil.isNullOrEmpty(signtxt)){
                    signtxt = signtxt.replace("【","");
                    signtxt = signtxt.replace("】","");
                    param.put("signName", signtxt);
                }
                param.put("content", fileZip);
                param.put("materials", material);
                param.put("receiptUrl", notifyUrl);
                if(size<=2){//小于等于2帧，自动平铺
                    param.put("tiled", 1);
                }

                Map<String, String> header = new HashMap<>();
                header.put("content-type", "application/json; charset=utf-8");
                header.put("token", token);
                header.put("apiKey", apiKey);
                String resp = HttpClientUtil.post(sendurl, param, "utf-8", header);
                logger.info("sendurl:" + sendurl + ",param:" +param + ",resp：" + resp);
                String MsgID = null;
                String result = "1";
                String desc = "material";
                JSONObject res = JSONObject.parseObject(resp);
                // A null parse result gives code 0 and falls through to the failure branch.
                int code = null != res ? res.getInteger("code") : 0;
                if (null != res && code == 200) {
                    JSONObject data = res.getJSONObject("data");
                    // On acceptance, the provider's templateId becomes the id recorded below. The
                    // alert email check runs only when an email address is configured.
                    MsgID = data.getString("templateId");
                    result = "0";
                    String email = this.param.getString("email");
                    if(!StringUtil.isNullOrEmpty(email)){
                        logger.info(spid+","+channelId+","+local_template+",email:"+email);
                        sendEmail(jsonContent,spid,local_template);
                    }
                } else {
                    // On failure, the id slot carries the reply's message, or the raw reply when
                    // it did not parse into an object, so the error text reaches writerNotify.
                    MsgID = null != res ? res.getString("message") : resp;
                }
                String new_reportTime = fdt.format(new Date());
                // This five-argument form also passes local_template; the callback branch below
                // uses the four-argument form without it.
                writerNotify(result, desc, MsgID, new_reportTime, local_template);
            } else {
                String result = "1";
                String desc = "";
                JSONObject body = JSONObject.parseObject(msg);
                // Audit callbacks carry templateId, status and reason in the JSON string under
                // "body".
                JSONObject reRepot = JSONObject.parseObject(body.getString("body"));
                String msgID = reRepot.getString("templateId");
                String status = reRepot.getString("status");
                desc = reRepot.getString("reason");
                String notifyTime = formatter.format(new Date());
                // Status "3" records result "2" and "4" records "0". Any other status records "1",
                // and a fixed under-review description replaces the reason.
                if ("3".equals(status)) {
                    result = "2";
                }else if ("4".equals(status)) {
                    result = "0";
                } else{
                    result = "1";
                    desc = "审核中";
                }
                writerNotify(result,desc,msgID,notifyTime);
            }
        } catch (Exception e) {
            logger.error(msg+"_"+e.getMessage(), e);
        }
    }

    /**
     * Scans frames in order and stops at the first hit. Text frames are appended to txtContent,
     * each followed by a newline, and the text gathered so far is tested against URL_PATTERN;
     * image frames are tested with containsQRCode. On a hit, the gathered text, which covers only
     * the text frames up to that point, is wrapped in a fixed HTML notice and queued through
     * sendEmailAlarm with type "18". Errors are caught and logged here.
     */
    public void sendEmail(JSONArray jsonContent,String spid,String local_template) {
        try {
            boolean flag = false;
            String txtContent = "";
            for (int i = 0; i < jsonContent.size(); i++) {
                JSONObject contentA = jsonContent.getJSONObject(i);
                if("txt".equals(contentA.getString("type"))){
                    txtContent = txtContent + contentA.getString("body")+"\n";
                    Matcher matcher = URL_PATTERN.matcher(txtContent);
                    if (matcher.find()){
                        flag = true;
                        logger.info(spid+","+channelId+","+local_template+",email check url true");
                        break;
                    }
                }else if("image".equals(contentA.getString("type"))){
                    String fileName = contentA.getString("body");
                    // The image is read from the uploaded attachment path, under the same inside
                    // checks parseMsg uses, not from the copy in the template folder.
                    String filePath = inside(file_image, inside(file_image+spid, file_image+spid+"/"+fileName));
                    boolean containsQR = containsQRCode(filePath);
                    if(containsQR){
                        flag = true;
                        logger.info(spid+","+channelId+","+local_template+",email check QR true");
                        break;
                    }
                }
            }

            if(flag){
                String emailStart = "您好：<br>     新增模板报备，内容如下：<br>1、";
                String emailEnd = "<br>2、模板中带链接/二维码的理由：产品要求<br>3、链接内容的说明：产品主页<br>4、链接安全保障承诺：我公司承诺模板中链接的内容不包含违反法律、法规、政策的信息，不侵犯任何知识产权，相应的责任和后果由我公司自行承担。";
                String content = emailStart+txtContent+emailEnd;
                String email = param.getString("email");
                sendEmailAlarm(email,content,"18");
            }
        }catch (Exception e){
            logger.info("email send error!" + e.getMessage(), e);
        }
    }

    /**
     * 判断图片是否包含二维码
     * @param imagePath 图片路径
     * @return true-包含, false-不包含
     */
    public static boolean containsQRCode(String imagePath) {
        // Any format MultiFormatReader can decode counts as a hit, not only QR codes. A failed
        // decode throws, so no code found, an unreadable file and any other error all return false
        // and are logged at error level.
        try{
            BufferedImage image = ImageIO.read(new File(imagePath));
            if (image == null) {
                throw new IOException("containsQRCode 无法读取图片文件");
            }
            LuminanceSource source = new BufferedImageLuminanceSource(image);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Reader reader = new MultiFormatReader();
            reader.decode(bitmap);
            return true;
        }catch (Exception e){
            logger.error("containsQRCode error!" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Queues the alarm by pushing its JSON onto the Redis list alarm_log. Here alarmObjectType "2"
     * goes with alarmEmail; the SMS variant uses "1" with alarmMdn, and the WeCat variant uses "3"
     * with no target field.
     */
    public void sendEmailAlarm(String email,String content,String alarmType){
        try{
            JSONObject obj = new JSONObject();
            obj.put("alarmContent",content);
            obj.put("msgType","1");
            obj.put("alarmType",alarmType);
            obj.put("alarmObjectType","2");
            obj.put("alarmEmail",email);
            String msg = obj.toJSONString();
            JedisUtil.lpush("alarm_log", new String[] { msg });

            logger.info("send email alarm, type:" + alarmType + ",content:" + content + ",email:" + email);
        }catch (Exception e){
            logger.error("send email alarm error!" + e.getMessage(), e);
        }
    }

    /**
     * Uses the same queue as sendEmailAlarm; the phone is sent both as alarmMdn and as
     * ALARM_OBJECT.
     */
    public void sendSmsAlarm(String phone,String content,String alarmType) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("alarmContent",content);
            obj.put("msgType","1");
            obj.put("alarmType",alarmType);
            obj.put("alarmObjectType","1");
            obj.put("alarmMdn",phone);
            obj.put("ALARM_OBJECT",phone);

            String msg = obj.toJSONString();
            JedisUtil.lpush("alarm_log", new String[] { msg });
            logger.error("send sms alarm, type:" + alarmType + ",content:" + content + ",phone:" + phone);
        } catch (Exception e) {
            logger.error("send sms alarm error!" + e.getMessage(), e);
        }
    }
    public void sendWeCatAlarm(String content,String alarmType){
        try{
            JSONObject obj = new JSONObject();
            obj.put("alarmContent",content);
            obj.put("msgType","1");
            obj.put("alarmType",alarmType);
            obj.put("alarmObjectType","3");
            String msg = obj.toJSONString();
            JedisUtil.lpush("alarm_log", new String[] { msg });

            logger.error("send WeCat alarm, type:" + alarmType + ",content:" + content);
        }catch(Exception e){
            logger.error("send WeCat alarm error!" + e.getMessage(), e);
        }
    }

    /**
     * Copies srcpic to despic through a buffer sized to the source length. Errors are only
     * printed, so the destination File is returned even when the copy fails, and parseMsg adds it
     * to the zip list either way.
     */
    public File copyPic(String srcpic, String despic) {
        File file1 = new File(srcpic);
        File file2 = new File(despic);
        byte[] b = new byte[(int) file1.length()];
        FileInputStream in = null;
        FileOutputStream out = null;
        try
        { // 读取源文件并写到目标文件的输出流
            in = new FileInputStream(file1);
            out = new FileOutputStream(file2);
            int len;
            while ((len = in.read(b)) > 0)
            {
                out.write(b, 0, len);
            }
            out.flush();
            in.close();
            out.close();
        } catch (Exception e)
        {

            e.printStackTrace();

        }
        return file2;
    }

    /**
     * Resolves both paths canonically, which removes ".." and follows symlinks, and requires the
     * target to lie under the base. Path.startsWith compares whole name elements, so /data/a/x
     * passes for base /data/a but /data/ab does not. The original path string is returned, not the
     * canonical one.
     */
    private static String inside(String base, String path) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("path outside " + base + ": " + path);
        }
        return path;
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
     * comes back, e.g. "clip.mp4" gives "mp4" and "clip" gives "clip".
     */
    private String getFileExtension(String filename) {
        int lastDotIndex = filename.lastIndexOf(".");
        return filename.substring(lastDotIndex + 1);
    }
}
