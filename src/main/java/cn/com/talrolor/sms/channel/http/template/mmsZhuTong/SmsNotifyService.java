/*
 * Handles two kinds of queued JSON messages for one rich-media channel, told apart by whether the
 * inner body carries content. A creation request has its text, video and image parts
 * Base64-encoded and joined into one content string. That string is posted with a title and Basic
 * credentials to the channel's /rms/v1/create endpoint, and the reply is recorded through
 * writerNotify with the local template id. Any other message is read as an audit callback: its
 * audit and per-carrier statuses are folded into one result code and written through the
 * four-argument writerNotify. Attachments are read from per-spid folders under the configured
 * video and image directories, after attachmentPath checks them. replaceAllVar numbers
 * placeholders through the varIndex field, which parseMsg resets for each message, so two messages
 * parsed at once on one instance would share that counter.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZhuTong;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.Base64Encoder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat
            .getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Attachment root is read once at class load from the attached_path setting, with a trailing
     * separator so the video and image folders can be appended directly; later changes to the
     * setting are not seen.
     */
    private static String file = SystemMessage.getString("attached_path")+File.separator;
    private static String file_video = file+"video"+File.separator;
    private static String file_image = file+"image"+File.separator;
    /**
     * Running placeholder counter for replaceAllVar; parseMsg sets it back to 1 before each
     * message, so numbering starts at v1 and continues across every text part of that message.
     */
    Integer varIndex = 1;

    @Override
    public void parseMsg(String msg) {

        String sendurl = param.getString("sendurl") + "/rms/v1/create";
        String username = param.getString("username");
        String password = param.getString("password");
        try {
            long starttime = System.currentTimeMillis();
            logger.info ("msg:" + msg);
            JSONObject body = JSONObject.parseObject(msg);
            // The queued message wraps the real payload as a JSON string under body, so it is
            // parsed twice; a missing body or invalid JSON throws and is logged by the catch at
            // the end.
            JSONObject report = JSONObject.parseObject(body.getString("body"));
            String channel_code = report.getString("channelid");
            // Messages that carry content are creation requests; anything else is treated as an
            // audit callback for an existing template.
            if (report.getString("content") != null && report.getString("content") != null) {
                String content = report.getString("content");
                String username1 = report.getString("extNum");
                String spid = report.getString("spid");
                String sendid = report.getString("name");
                String local_template = report.getString("local_template");

                // content is itself a JSON string holding subject and mmsbody, and mmsbody is a
                // JSON array string of parts, each with a type and a body.
                JSONObject jsonObject1 = JSONObject.parseObject(content);

                // 主题
                String subject = jsonObject1.getString("subject");
                String mmsContent = jsonObject1.getString("mmsbody");

                // 内容
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);

                JSONObject map = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                String starttime1 = fast2.format(new Date());

                StringBuffer sb_temp = new StringBuffer();
                Integer k = 0;
                varIndex = 1;
                // k alternates 0,1,0,... so parts get ',' and ';' in turn, pairing them. For parts
                // txt A, image B.png and txt C, the buffer becomes ',txt|A;png|B,txt|C', with A, B
                // and C in their Base64 forms, and the leading comma is dropped later. Parts of
                // any other type add nothing and leave k unchanged.
                for (int n = 0; n < jsonContent.size(); n++) {
                    JSONObject content1 = jsonContent.getJSONObject(n);
                    if ("txt".equals(content1.getString("type"))) {
                        String t = content1.getString("body");
                        // Only bodies containing '{$v' get their placeholders renumbered; the text
                        // is Base64-encoded after renaming.
                        if (content1.getString("body").contains("{$v")) {
                            t = replaceAllVar(t);
                        }
                        t = Base64Encoder.encodeString(t);
                        if (k != 0) {
                            sb_temp.append(";txt|" + t);
                            k = 0;
                        } else {
                            sb_temp.append(",txt|" + t);
                            k++;
                        }
                    } else if ("video".equals(content1.getString("type"))) {

                        String filename = content1.getString("body");
                        // The video is looked up as file_video/spid/body once attachmentPath has
                        // accepted the name; only .mp4 and .3gp names are appended, each under its
                        // extension tag.
                        String video = ImageBase64Util.encodeImage(attachmentPath(file_video, spid, filename));
                        if (k != 0) {
                            if (filename.endsWith(".mp4")) {
                                sb_temp.append(";mp4|" + video);
                            } else if (filename.endsWith(".3gp")) {
                                sb_temp.append(";3gp|" + video);
                            }
                            k = 0;
                        } else {
                            if (filename.endsWith(".mp4")) {
                                sb_temp.append(",mp4|" + video);
                            } else if (filename.endsWith(".3gp")) {
                                sb_temp.append(",3gp|" + video);
                            }
                            k++;
                        }
                    } else if ("image".equals(content1.getString("type"))) {

                        String filename =  content1.getString("body");
                        // Images use the same per-spid lookup under file_image, and only the .png,
                        // .jpg and .gif tags are written.
                        String image = ImageBase64Util.encodeImage(attachmentPath(file_image, spid, filename));
                        if (k != 0) {
                            if(filename.endsWith(".png")){sb_temp.append(";png|" + image);
                            }else if(filename.endsWith(".jpg")){sb_temp.append(";jpg|" + image);}
                            else if(filename.endsWith(".gif")){sb_temp.append(";gif|" + image);}
                            k = 0;
                        } else {
                            if(filename.endsWith(".png")){sb_temp.append(",png|" + image);
                            }else if(filename.endsWith(".jpg")){sb_temp.append(",jpg|" + image);}
                            else if(filename.endsWith(".gif")){sb_temp.append(",gif|" + image);}
                            k++;
                        }

                    }
                }
                map.put("title", subject);
                String t = sb_temp.toString();
                // Strips the separator carried by the first part, so the content starts directly
                // with a type tag; an empty buffer stays empty.
                if(t.startsWith(",")||t.startsWith(";")){
                    t = t.substring(1,t.length());
                }

                map.put("content",t);
                Map<String, String> headers = new HashMap<>();
                // Credentials go as HTTP Basic, encoded with the standard Base64 alphabet.
                headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(Charset.forName("utf-8"))));

                String resp = HttpClientUtil.post(sendurl,map, "utf-8",headers);
                logger.info("参数：" + map + ",响应：" + resp + ",sendurl:" + sendurl);
                // The reply must be JSON with code, msg and, on success, data.rmsId; a null or
                // non-JSON reply throws into the catch, so no notify is written.
                JSONObject res = JSONObject.parseObject(resp);
                String resMsg = res.getString("msg");
                String de = "material";
                String result = "1";


                String time = null;
                // On code 200 the remote rmsId becomes the message id, with result 0 and the
                // current time. Otherwise result 1 is recorded with the remote msg in the id slot
                // and a null time. de is fixed to material in both cases.
                if ("200".equals(res.getString("code"))) {
                    JSONObject data = res.getJSONObject("data");
                    String msgId = data.getString("rmsId");
                    Date d = new Date();
                    time = fdt.format(d);
                    result = "0";
                    writerNotify(result,de,msgId,time,local_template);
                }
                else{
                    result = "1";
                    String msgId = null;
                    msgId = resMsg;
                    writerNotify(result,de,msgId,time,local_template);
                }
            } else {
                String result = "1";
                String templetId = report.getString("rmsId");
                String auditResult = report.getString("auditResult");
                String ydChannelStatus = report.getString("ydChannelStatus");
                String dxChannelStatus = report.getString("dxChannelStatus");
                String ltChannelStatus = report.getString("ltChannelStatus");

                String de = report.getString("auditReason");
                String time = fdt.format(new Date());
                // Worked cases: auditResult 2 with any carrier status 1 gives 2, even if another
                // status is 2. auditResult 2 with no 1 but some 2 gives 0. Any other auditResult,
                // or no matching status, leaves 1.
                if ("2".equals(auditResult)) {
                    if ("1".equals(ydChannelStatus) || "1".equals(dxChannelStatus) || "1".equals(ltChannelStatus)) {
                        result = "2";
                    }else if("2".equals(ydChannelStatus) || "2".equals(dxChannelStatus) || "2".equals(ltChannelStatus)){
                        result = "0";
                    }
                }
                writerNotify(result, de, templetId, time);

            }
        } catch (Exception e) {
            // Every failure, including a rejected attachment path, is logged with the raw message
            // and swallowed, so the caller never sees an exception.
            logger.error(msg + "_" + e.getMessage(),e);
        }
    }

    /**
     * Builds baseDir/spid/filename and accepts it only if, after normalizing, the spid folder sits
     * strictly inside baseDir and the file sits strictly inside that folder. For example, spid s1
     * with filename ../x resolves beside s1 and is rejected, as are an empty filename and a spid
     * of '..' or empty. The returned string is the path before normalizing.
     */
    private static String attachmentPath(String baseDir, String spid, String filename) {
        String path = baseDir + spid + "/" + filename;
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path dir = base.resolve(String.valueOf(spid)).normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (!dir.startsWith(base) || dir.equals(base) || !target.startsWith(dir) || target.equals(dir)) {
            throw new IllegalArgumentException("invalid attachment path: " + path);
        }
        return path;
    }

    /**
     * Encodes the UTF-8 bytes of st with the standard Base64 alphabet; UTF-8 is always supported,
     * so the catch does not run in practice, and a null st throws.
     */
    public String  Base64(String st){
        String base = "";
        try {
            base = Base64.getEncoder().encodeToString(st.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base;
    }

    /**
     * Replaces each '{$...}' placeholder with '{vN}', taking N from varIndex and advancing it.
     * Trace for 'Hi {$name}, {$c}!' starting at 1: 'Hi ' is copied; '{$' enters skip mode and
     * writes '{v1}'; 'name}' is dropped, with '}' leaving skip mode; ', ' is copied; '{$c}'
     * becomes '{v2}'. The result is 'Hi {v1}, {v2}!' and varIndex ends at 3. Null or empty input
     * returns an empty string.
     */
    public String replaceAllVar(String tempContent) {

        String temp = "";
        boolean falg = false;
        boolean isAdd = true;

        if(null != tempContent && !"".equals(tempContent)){

            char[] chars = tempContent.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // i++ skips the '$'. A '{' not followed by '$' is copied as is, and a placeholder
                // with no closing '}' drops the rest of the string.
                if(chars[i] == '{' ){
                    if( i + 1 < chars.length && chars[i+1] == '$'){
                        falg = true;
                        i++;
                    }
                }
                if(falg) {
                    if(isAdd){
                        temp = temp + "{"+"v"+varIndex +"}";
                        isAdd = false;
                        varIndex++;
                    }
                } else{
                    temp = temp + chars[i];
                }
                if(chars[i] == '}'){
                    falg = false;
                    isAdd = true;
                }
            }
        }
        return temp;
    }
}
