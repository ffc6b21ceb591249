/*
 * Handles callback messages whose body field holds either a template to register or a template
 * review report. A body whose text contains "content" is a template. Its parts become an indexed
 * list of text and encoded file contents, which is signed like a send request and posted to the
 * template-create path, and the reply goes to writerNotify with the local template id. Any other
 * body is read as an array of review results, each passed to writerNotify. Files are looked up in
 * per-kind folders under the attached_path setting with one subfolder per spid, and resolveInside
 * keeps those lookups inside the folders.
 */
package cn.com.talrolor.sms.channel.http.template.shipinduanxin;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频短信模板
 */
public class SmsNotifyService extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    /**
     * Report times use the compact yyyyMMddHHmmss form, while template approval times use fast2.
     * All of these are thread-safe FastDateFormat instances.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * These paths are fixed once, when the class loads. Each kind gets its own folder ending in a
     * separator, so an attached_path of "/data" gives "/data/video/" on a Unix-like system.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file+"video" + File.separator;
    private static String file_image = file+"image" + File.separator;
    private static String file_media = file+"media" + File.separator;
    public void parseMsg(String msg) {
        try {
            logger.info("shipinduanxin SmsNotifyService msg:"+msg);
            JSONObject body = JSONObject.parseObject(msg);
            String tempBody = body.getString("body");
            // The branch is chosen by a plain substring test on the raw body text, not by its JSON
            // shape. A null body throws here and ends in the catch.
            if(tempBody.contains("content")){//模板
                JSONObject report = JSONObject.parseObject(tempBody);
                String send_url = param.getString("sendurl");
                String appId = param.getString("appId");
                String signSecret = param.getString("signSecret");

                Long timestamp = System.currentTimeMillis();
                // This uses the same sign scheme as sending: the MD5 of appId, the millisecond
                // timestamp and signSecret concatenated.
                String sign = MD5Util.getMD5(appId+timestamp+signSecret);
                String content = report.getString("content");
                // content is itself a JSON string holding subject and mmsbody. mmsbody is a JSON
                // array string whose parts each have a type and a body.
                JSONObject contents = JSONObject.parseObject(content);
                send_url+="/open/template/create";
                String spid = report.getString("spid");
                String local_template = report.getString("local_template");
                String subject = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                JSONArray mmsbody = new JSONArray();
                Map<String, String> json = new HashMap<String, String>();
                json.put("appId", appId);
                json.put("sign", sign);
                json.put("timestamp", timestamp+"");
                json.put("title", subject);
                String templateSign ="";
                // Becomes "1" once any text part holds a {$v placeholder, and stays "1" for the
                // rest of the template.
                String hasVars = "0";
                for(int i=0;i<jsonContent.size();i++){
                	logger.info("i"+i);
                    JSONObject contentA = jsonContent.getJSONObject(i);
                    if("txt".equals(contentA.getString("type"))){
                        JSONObject ContentFile = new JSONObject();
                        String txtContent = contentA.getString("body");
                        if(txtContent.contains("{$v")){
                            // Placeholders are renamed, so "{$v1}" becomes "{1}".
                            txtContent = txtContent.replace("{$v","{");
                            hasVars = "1";
                        }
                         // The sign is cut out of the text, then its first and last characters are
                         // dropped, e.g. "[abc]" becomes "abc". A later text part with a sign
                         // overwrites the sign from an earlier one.
                         String partSign = ReplaceUtils.getSmsSignStr(txtContent);
                        if(!StringUtil.isNullOrEmpty(partSign)){
                            txtContent = txtContent.replace(partSign,"");
                            templateSign = partSign.substring(1,partSign.length()-1);
                        }

                        ContentFile.put("content", txtContent);
                        // index is the part's position in the incoming list. Parts that are
                        // dropped leave gaps, so accepting parts 0 and 2 but rejecting part 1
                        // sends indexes 0 and 2.
                        ContentFile.put("index", i);
                        ContentFile.put("name", "text.txt");
                        mmsbody.add(ContentFile);
                    }else{
                        if("video".equals(contentA.getString("type"))){
                            JSONObject ContentFile = new JSONObject();
                            String filename = contentA.getString("body");
                            // The encode call runs before the extension check. A video whose name
                            // does not end in .mp4 still goes through it but is not added.
                            String send_file = ImageBase64Util.encodeImage(resolveInside(file_video, spid, filename));
                            ContentFile.put("content", send_file);
                            ContentFile.put("index", i);
                            ContentFile.put("name", filename);
                            if(filename.endsWith(".mp4")){
                                mmsbody.add(ContentFile);
                            }

                        }else if("image".equals(contentA.getString("type"))){
                            JSONObject ContentFile = new JSONObject();
                            String filename = contentA.getString("body");
                            String send_file = ImageBase64Util.encodeImage(resolveInside(file_image, spid, filename));
                            ContentFile.put("content", send_file);
                            ContentFile.put("index", i);
                            ContentFile.put("name", filename);
                            // The match is case-sensitive, so a name ending in .JPG is dropped.
                            // Types other than txt, video, image and media add no entry at all.
                            if(filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".gif")){
                                mmsbody.add(ContentFile);
                            }
                        }else if("media".equals(contentA.getString("type"))){
                            JSONObject ContentFile = new JSONObject();
                            String filename = contentA.getString("body");
                            String send_file = ImageBase64Util.encodeImage(resolveInside(file_media, spid, filename));
                            ContentFile.put("content", send_file);
                            ContentFile.put("index", i);
                            ContentFile.put("name", filename);
                            if(filename.endsWith(".mp3")){
                                mmsbody.add(ContentFile);
                            }
                        }
                    }
                }
                json.put("hasVars", hasVars);
                json.put("templateSign", templateSign);
                // The parts go in as one JSON array string field inside the form body.
                json.put("content", mmsbody.toJSONString());
                Map<String,String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                String resp = HttpClientUtil.post(send_url, json, "utf-8",header);
                logger.info("param:" + json + ",timestamp:" + timestamp + ",响应：" + resp + ",url:" + send_url);
                JSONObject res = JSONObject.parseObject(resp);
                String ResMsg = res.getString("msg");
                String MsgID = null;

                String desc = "material";
                String result = "1";

                String time = null;
                // On success, MsgID is the returned templateNo and time is the current time in
                // fast2 form. On failure, MsgID carries the reply's msg text and time stays null.
                // In both cases desc is "material".
                if ("0".equals(res.getString("result"))) {
                    MsgID = res.getString("templateNo");
                    Date d = new Date();
                    time = fast2.format(d);
                    result ="0";
                }else{
                    MsgID = ResMsg;
                }
                // This five-argument writerNotify also passes local_template, tying the reply to
                // the caller's own template id.
                writerNotify(result,desc,MsgID,time, local_template);
            }else{//报告
                JSONArray report = JSONArray.parseArray(tempBody);
                if (report.size() > 0) {
                    for (int i = 0; i < report.size(); i++) {
                        JSONObject o = (JSONObject)report.get(i);
                        String MsgID = o.getString("templateNo");
                        String CheckState = o.getString("status");
                        String Reason = o.getString("msg");
                        // The report time is when this message is handled, not a time taken from
                        // the message.
                        String new_reportTime = fdt.format(new Date());
                        String desc = Reason;
                        String result = "1";
                        // Status "1" maps to result "2", and any other status keeps "1". The
                        // reply's msg is passed on as the description either way.
                        if("1".equals(CheckState)){
                            result ="2";
                        }
                        writerNotify(result,desc,MsgID,new_reportTime);

                    }
                }
            }

        } catch (Exception e) {
            // Any failure is only logged, including malformed JSON or a rejected file path. Report
            // entries handled before the failure have already been passed to writerNotify.
            logger.error("报错信息："+msg+"_" + e.getMessage(), e);
        }
    }

    /**
     * Joins base, spid and filename with "/" and returns that path as built. It first resolves
     * both the path and base to canonical files and throws IllegalArgumentException when the
     * target is not under base, as with a filename "../x" that climbs out. Path.startsWith
     * compares whole name elements, so a sibling folder "video2" does not pass for base "video".
     */
    private static String resolveInside(String base, String spid, String filename) throws IOException {
        String path = base + spid + "/" + filename;
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IllegalArgumentException("invalid file path: " + spid + "/" + filename);
        }
        return path;
    }
}
