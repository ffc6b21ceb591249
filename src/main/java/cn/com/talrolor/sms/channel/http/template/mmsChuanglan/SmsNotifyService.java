/*
 * Handles two kinds of incoming callback and records both through writerNotify. A message whose
 * raw text contains "content" is a request to register a rich-media template. Its text, video,
 * image and audio parts are turned into a signed JSON body, with file parts base64-encoded from
 * the attachment directory. That body is posted to the remote template endpoint, and the returned
 * template id is saved against the local template. Any other message is treated as an audit result
 * for a template, and its status is mapped onto local result codes. Every exception is caught and
 * only logged.
 */
package cn.com.talrolor.sms.channel.http.template.mmsChuanglan;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    /**
     * Output format for audit report times, such as 20240101120000 without separators.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Format for the time stored when a template is accepted.
     */
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Attachment root read from system settings. Each media type has its own subfolder, and
     * resolveAttachment adds an spid folder below it.
     */
    private static String file = SystemMessage.getString("attached_path")+File.separator;
    private static String file_video = file + "video"+File.separator;
    private static String file_image = file + "image"+File.separator;
    private static String file_media = file + "media"+File.separator;
    @Override
    public void parseMsg(String msg) {
        try
        {
            logger.info("mmsChuanglan|SmsNotifyService|msg:"+msg);
            JSONObject body = JSONObject.parseObject(msg);

            String send_url = this.param.getString("sendurl");
            String appid = this.param.getString("appid");
            String apikey = this.param.getString("apikey");
            Long timestamp = System.currentTimeMillis() / 1000;
            // The routing test is on the raw message text, so the word "content" anywhere in it
            // selects the template branch.
            if(msg !=null && msg.contains("content")) {
                if (body.getString("body") == null || body.getString("body") == null) {
                    return;
                }
                // The payload is a JSON string nested inside "body". Its "content" field is itself
                // another JSON string carrying subject and mmsbody.
                JSONObject report = JSONObject.parseObject(body.getString("body"));
                String content = report.getString("content");

                String ExCode = report.getString("extNum");
                String spid = report.getString("spid");
                String local_template = report.getString("local_template");
                JSONObject contents = JSONObject.parseObject(content);
                String subject = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                String mmstemplate = "0";
                // Placeholders written as {$v1} are rewritten to ${v1} before being passed to
                // ReplaceUtils with the names v1 to v5, and the template is flagged as dynamic.
                if(mmsContent!=null && mmsContent.contains("{$v")){
                    mmstemplate = "1";
                    mmsContent = mmsContent.replace("{$","${");
                    mmsContent = ReplaceUtils.replaceContentInfo(mmsContent,"v1,v2,v3,v4,v5");
                }
                // Template registration uses its own path under the same base URL that sending
                // uses.
                send_url=send_url+"/rcs/api/v2/template/addVideo";
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                List<Map<String,Object>> mmsbody = new ArrayList<Map<String,Object>>();
                String sign = "";
                // Each element of the mmsbody array carries a "type" and a "body". Elements of any
                // other type are skipped without error.
                for (int i = 0; i < jsonContent.size(); i++) {
                    JSONObject contentA = jsonContent.getJSONObject(i);
                    if("txt".equals(contentA.getString("type")))
                    {
                        // The sign found in a text part is removed from its content and kept
                        // apart. With several text parts, the last one that has a sign decides it.
                        String tempSign = ReplaceUtils.getSmsSignStr(contentA.getString("body"));
                        Map<String,Object> ContentFile = new TreeMap<>();
                        if(!StringUtil.isNullOrEmpty(tempSign))
                        {
                            ContentFile.put("content",contentA.getString("body").replace(tempSign,""));
                            sign = tempSign;
                        }else{
                            ContentFile.put("content",contentA.getString("body"));
                        }
                        ContentFile.put("exType","txt");
                        // Every part is given the same sort value "1".
                        ContentFile.put("sort","1");
                        ContentFile.put("type","text");
                        mmsbody.add(ContentFile);
                    }
                    else if("video".equals(contentA.getString("type")))
                    {
                        Map<String,Object> ContentFile = new TreeMap<>();
                        String filename = contentA.getString("body");

                        // The file is located as base, then spid, then file name, and the path is
                        // checked before its bytes are encoded into the part content.
                        String send_file = ImageBase64Util.encodeImage(resolveAttachment(file_video, spid, filename));

                        ContentFile.put("content",send_file);
                        ContentFile.put("contentType",1);

                        // exType is set only for the listed extensions. Any other file name leaves
                        // it absent from the part.
                        if(filename.endsWith(".mp4")){
                            ContentFile.put("exType","mp4");
                        }
                        else if(filename.endsWith(".3gp")){
                            ContentFile.put("exType","3gp");
                        }
                        ContentFile.put("sort","1");
                        ContentFile.put("type","video");
                        mmsbody.add(ContentFile);
                    }
                    else if("image".equals(contentA.getString("type")))
                    {
                        Map<String,Object> ContentFile = new TreeMap<>();
                        String filename = contentA.getString("body");

                        String send_file= ImageBase64Util.encodeImage(resolveAttachment(file_image, spid, filename));

                        ContentFile.put("content",send_file);
                        ContentFile.put("contentType",1);

                        if(filename.endsWith(".png")){
                            ContentFile.put("exType","png");
                        }
                        else if(filename.endsWith(".jpg")){
                            ContentFile.put("exType","jpg");
                        }
                        else if(filename.endsWith(".jpeg")){
                            // ".jpeg" files are reported with the same "jpg" type as ".jpg".
                            ContentFile.put("exType","jpg");
                        }
                        else if(filename.endsWith(".gif")){
                            ContentFile.put("exType","gif");
                        }
                        ContentFile.put("sort","1");
                        ContentFile.put("type","image");
                        mmsbody.add(ContentFile);
                    }
                    else if("media".equals(contentA.getString("type")))
                    {
                        Map<String,Object> ContentFile = new TreeMap<>();
                        String filename = contentA.getString("body");

                        String send_file = ImageBase64Util.encodeImage(resolveAttachment(file_media, spid, filename));

                        ContentFile.put("content",send_file);
                        ContentFile.put("contentType",1);

                        if(filename.endsWith(".mp3")){
                            ContentFile.put("exType","mp3");
                        }
                        else if(filename.endsWith(".amr")){
                            ContentFile.put("exType","amr");
                        }
                        else if(filename.endsWith(".aac")){
                            ContentFile.put("exType","aac");
                        }
                        ContentFile.put("sort","1");
                        // Parts sent as "media" are registered remotely with type "audio".
                        ContentFile.put("type","audio");
                        mmsbody.add(ContentFile);
                    }
                }
                // The desc "material" tags every record written by the template branch.
                String desc = "material";
                String result = "1";
                String time = null;
                Map<String,Object> map = new TreeMap<>();
                map.put("appId",appid);
                map.put("body",mmsbody);
                map.put("templateName",subject);
                // No sign found in any text part ends the request here. A failure record is
                // written with the message that the signature must not be empty, and nothing is
                // posted.
                if(StringUtils.isBlank(sign))
                {
                    writerNotify(result,desc,"签名不能为空", time, local_template);
                    return;
                }
                map.put("sign",sign);
                // isDynamic is sent only for templates with placeholders, so it joins the signed
                // fields only in that case.
                if(Objects.equals(mmstemplate, "1")){
                    map.put("isDynamic",1);
                }
                map.put("timestamp",timestamp);
                // The signature is computed last, over all other fields of the sorted map.
                map.put("signature",SignUtil.sha256(map,apikey));
                String resp = HttpClientUtil.post(send_url, JSON.toJSONString(map), "utf-8", false, "application/json");
                logger.info("mmsChuanglan|SmsNotifyService|响应："+resp+",url:"+send_url+",mmstemplate:"+mmstemplate+",param:"+map);
                //解析响应
                JSONObject res = JSONObject.parseObject(resp);

                String ResMsg = res.getString("message");

                JSONObject data = res.getJSONObject("data");
                String MsgID = "";
                // On code 102000 the remote templateId and the current time are stored with result
                // "0". Otherwise the server message is stored in place of the id.
                if("102000".equals(res.getString("code"))) {
                    MsgID = data.getString("templateId");
                    Date d = new Date();
                    time = fast2.format(d);
                    result = "0";
                }
                else
                {
                    MsgID = ResMsg;
                }
                writerNotify(result, desc, MsgID, time, local_template);
            }
            else
            {
                if (body.getString("body") == null || body.getString("body") == null) {
                    return;
                }

                // In an audit callback, "body" is a JSON object carrying time, templateId, status
                // and remark. An empty object writes nothing.
                JSONObject report = JSONObject.parseObject(body.getString("body"));
                if(report.size()>0) {
                    String reportTime = report.getString("time");
                    String MsgID = report.getString("templateId");
                    String CheckState = report.getString("status");
                    String Reason = report.getString("remark");
                    String cmccStatus = report.getString("cmccStatus");
                    String cuccStatus = report.getString("cuccStatus");
                    String ctccStatus = report.getString("ctccStatus");
                    logger.info("mmsChuanglan|MsgID:" + MsgID + "模版审核结果：" + CheckState + "Reason" + Reason);
                    // The default is the current time. A supplied time may use either compact or
                    // dashed form and is always rewritten in compact form.
                    String new_reportTime = fdt.format(new Date());
                    if (reportTime != null && !"".equals(reportTime)) {
                        Date d = DateUtils.parseDate(reportTime, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
                        new_reportTime = fdt.format(d);
                    }
                    String desc = Reason;
                    String result = "1";
                    // Status "3" maps to result "2" and status "4" to "0". Every other status maps
                    // to "1", and the remark is kept as desc.
                    if ("3".equals(CheckState)) {
                        result = "2";
                    } else if ("4".equals(CheckState)) {
                        result = "0";
                    } else {
                        result = "1";
                    }
                    writerNotify(result, desc, MsgID, new_reportTime);
                }

            }


        }
        catch(Exception e)
        {
            // A failed attachment check, bad JSON or HTTP error ends handling here, with only a
            // log entry and no writerNotify call.
            logger.error("mmsChuanglan|SmsNotifyService|报错" + msg + "_"
                    + e.getMessage(), e);
        }
    }

    /**
     * Returns the joined path unchanged after checking that, once normalized, the spid folder
     * stays inside base and the file stays inside that folder. For example, a file name of
     * "../x.mp4" normalizes to base/x.mp4, which is outside base/spid, so it is rejected.
     */
    private static String resolveAttachment(String base, String spid, String filename) {
        String location = base + spid + "/" + filename;
        Path baseDir = Paths.get(base).toAbsolutePath().normalize();
        Path spidDir = Paths.get(base + spid).toAbsolutePath().normalize();
        Path target = Paths.get(location).toAbsolutePath().normalize();
        if (!spidDir.startsWith(baseDir) || !target.startsWith(spidDir)) {
            throw new IllegalArgumentException("invalid attachment path: " + spid + "/" + filename);
        }
        return location;
    }

}
