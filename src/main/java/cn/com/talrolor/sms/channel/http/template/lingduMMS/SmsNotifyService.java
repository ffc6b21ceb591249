/*
 * Handles two kinds of pushed template messages. When the body text contains "content", parseMsg
 * turns the template into a JSON frame list plus files from the attachment directory and resolves
 * the signature id. It uploads both to the templateUpload endpoint, stores the
 * placeholder-to-frame map in JedisUtil under channelId_msgid, and writes a notify record. Any
 * other body is treated as an audit result, and each template's check state becomes a notify
 * record. checkInFolder keeps media paths inside the attachment folders, getKey collects
 * placeholder names, and readByFolderUrl and readFile pack files into bytes.
 */
package cn.com.talrolor.sms.channel.http.template.lingduMMS;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser{

    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * This is the base directory from the attached_path setting. The video, image and media
     * folders below it each add a spid level, e.g. <base>/image/<spid>/<fileName>.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video"+ File.separator;
    private static String file_image = file + "image"+ File.separator;
    private static String file_media = file + "media"+ File.separator;
    /**
     * Static and concurrent, so every instance in the JVM reuses one reader per channel. Its
     * template map is used to look up a signature id from the signature text.
     */
    private static Map<String, MMSTemplateReadThread> templateReadThreads = new ConcurrentHashMap<>();

    public void parseMsg(String msg) {

        try {
            long st = System.currentTimeMillis();
            logger.info("msg:"+msg);
            JSONObject body = JSONObject.parseObject(msg);
            String bodyStr = body.getString("body");
            // The branch is chosen by a plain substring test on the raw body text, not by a parsed
            // field.
            if(bodyStr.contains("content")){
                // Created once per channelId and shared by every instance of that channel.
                MMSTemplateReadThread templateReadThread = templateReadThreads.computeIfAbsent(
                        String.valueOf(channelId), k -> new MMSTemplateReadThread(channelId));
                JSONObject report = JSONObject.parseObject(bodyStr);
                String content = report.getString("content");//mmsbody  signid
                String extNum = report.getString("extNum");
                String spid = report.getString("spid");
                String name = report.getString("name");
                String local_template = report.getString("local_template");

                JSONObject contents = JSONObject.parseObject(content);
                String Subject = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                String signId = contents.getString("signid");
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                JSONArray frames = new JSONArray();
                String sign = "";
                Map<String,List<File>> files = new HashMap<>();
                List<File> fileList = new ArrayList<>();
                //内容$分帧
                Map<String,String> keyFrame = new HashMap<>();
                // Frames are numbered from 1 with the suffix "-1", so the third element becomes
                // frame "3-1". Text and file elements share this numbering.
                for(int i = 0 ;i < jsonContent.size() ; i++){
                    int index = i + 1;
                    JSONObject contentA = jsonContent.getJSONObject(i);
                    JSONObject frame = new JSONObject();
                    if("txt".equals(contentA.getString("type"))){
                        //文本
                        String str = contentA.getString("body");
                        // Placeholders are recorded against this frame and then rewritten, so
                        // "{$name} ok" becomes "$name$ ok". The second replace turns every "}" in
                        // the text into "$".
                        if(str.contains("{$")){
                            getKey(str,index+"-1",keyFrame);
                            str = str.replace("{$","$");
                            str = str.replace("}","$");
                        }
                        // Because sign is declared outside the loop, a signature found in one text
                        // frame stays set. It is also stripped from every later text frame.
                        if(str.contains("【") && str.contains("】")){
                            sign = ReplaceSignUtil.hasSign(str);
                        }
                        if(!StringUtil.isNullOrEmpty(sign)){
                            str = str.replace(sign,"");
                        }
                        frame.put("text", str);
                        frame.put("frame", index + "-1");
                    }else{
                        //文件
                        String fileName = contentA.getString("body");
                        frame.put("filename",fileName);
                        frame.put("frame", index + "-1");
                        String filePath = "";
                        String folder;
                        // Any type other than video or image, including a missing type, goes to
                        // the media folder.
                        if("video".equals(contentA.getString("type"))){
                            folder = file_video;
                            filePath = file_video+ spid +File.separator +fileName;
                        }else if("image".equals(contentA.getString("type"))){
                            folder = file_image;
                            filePath = file_image+spid+ File.separator +fileName;
                        }else{
                            folder = file_media;
                            filePath = file_media+spid+ File.separator +fileName;
                        }
                        // A name that leaves the spid folder, such as "../x.png", throws here
                        // before the file is added. The outer catch then only logs, and no notify
                        // record is written.
                        checkInFolder(folder, spid, filePath);
                        fileList.add(new File(filePath));
                    }
                    frames.add(frame);
                }
                files.put("file",fileList);
                // The upload carries userid, the uppercased MD5 of pwd, subject, signid and the
                // frame list. It is sent as a multipart form with the JSON in the "Data" field and
                // the files under "file".
                String sendurl = param.getString("sendurl");
                sendurl += "/do_mms/templateUpload.do";
                String userid = param.getString("userid");
                String pwd = param.getString("pwd");
                pwd = MD5Util.getMD5(pwd).toUpperCase();
                JSONObject json_param = new JSONObject();
                json_param.put("userid", userid);
                json_param.put("pwd", pwd);
                json_param.put("subject",Subject);
                // With no signid in the pushed content, the signature text taken from the frames
                // is looked up in the channel's template map. A lookup that yields no id writes a
                // failure notify and returns without uploading.
                if(StringUtil.isNullOrEmpty(signId)){//无签名模版
                    signId = templateReadThread.template.get(sign);
                    if(StringUtil.isNullOrEmpty(signId)){
                        writerNotify("1", "material", "未报备签名", fdt.format(new Date()), local_template);
                        return;
                    }
                    signId = signId.trim();
                }
                json_param.put("signid",signId);
                json_param.put("content",frames);
                Map<String,String> map_param = new HashMap<>();
                map_param.put("Data",json_param.toJSONString());
                Map<String,String> header = new HashMap<>();
                String resp = HttpClientUtil.postFile2(sendurl,files,map_param,header,"utf-8");
                long et = System.currentTimeMillis();
                // copy for logging without the password
                JSONObject log_param = (JSONObject) json_param.clone();
                log_param.put("pwd", "***");
                logger.info("param："+log_param+",resp："+resp+",sendurl:"+sendurl+",t:"+(et-st)+"ms");
                // A reply that cannot be parsed, or is null, ends in the outer catch without a
                // notify record. A status other than "0" sends the gateway's statusMsg in the id
                // position with result "1".
                JSONObject response = JSONObject.parseObject(resp);
                String status = response.getString("status");
                String MsgID = "";
                String desc = "material";
                String result = "1";
                String time = null;
                if("0".equals(status)) {
                    MsgID = response.getString("msgid");
                    Date d = new Date();
                    time = fdt.format(d);
                    result = "0";
                    // Stored only on success, keyed by channelId and the returned msgid. For
                    // example, {"name":"1-1"} is stored for a placeholder in the first text frame.
                    JedisUtil.set(channelId+"_"+MsgID,JSONObject.toJSONString(keyFrame));
                }else{
                    MsgID = response.getString("statusMsg");
                }
                writerNotify(result,desc,MsgID,time,local_template);
            }else{
                JSONObject report = JSONObject.parseObject(bodyStr);
                String type = report.getString("type");
                JSONArray templatedatas = report.getJSONArray("templatedatas");
                for (int i = 0; i < templatedatas.size(); i++) {
                    JSONObject jsonObject = templatedatas.getJSONObject(i);
                    String templateid = jsonObject.getString("templateid");
                    String checkstate = jsonObject.getString("checkstate");
                    String result ;
                    String desc;
                    String reason = jsonObject.getString("reason");
                    String returntime = jsonObject.getString("returntime");
                    // Only checkstate "2" maps to result "2"; every other value maps to "0". A
                    // missing checkstate throws, which skips the remaining items.
                    if(checkstate.equals("2")){
                        //通过
                        result ="2";
                        desc = "通过";
                    }else{
                        result = "0";
                        desc = "驳回";
                    }
                    writerNotify(result,desc,templateid,returntime);
                }
            }
        } catch (Exception e) {

            logger.error(msg + "_" + e.getMessage(), e);
        }
    }

    /**
     * All three paths are made canonical, so "." and ".." are collapsed before they are compared.
     * Two conditions must both hold: the spid folder lies inside the base, and the file lies
     * inside the spid folder.
     */
    private static void checkInFolder(String folder, String spid, String filePath) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File spidDir = new File(folder + spid).getCanonicalFile();
        File target = new File(filePath).getCanonicalFile();
        if (!spidDir.toPath().startsWith(base.toPath()) || !target.toPath().startsWith(spidDir.toPath())) {
            throw new IOException("文件路径不在附件目录内: " + filePath);
        }
    }

    /**
     * The non-greedy group stops at the first closing brace. For example, "Hi {$a}, {$b}" with
     * frame "1-1" maps a and b to "1-1". A name repeated in a later frame takes that frame's
     * label.
     */
    private void getKey(String str,String frame, Map<String , String > map ){
        String regex = "\\{\\$(.*?)\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            String key = matcher.group(1);
            map.put(key,frame);
        }
    }

    /**
     * Writes one record per entry in listing order: the name as ASCII plus a zero byte, the
     * content length as 4 little-endian bytes, then the content. A 300-byte file gets length bytes
     * 0x2C, 0x01, 0, 0. Entry paths are joined with a backslash.
     */
    public static byte[] readByFolderUrl(String FolderUrl) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (FolderUrl == null || FolderUrl == "") {
            throw new NullPointerException("文件夹路径不对");
        }
        byte []b ;
        File file = new File(FolderUrl);
        String []fileList = file.list();
        for(String item:fileList){
            //取每个项目文件名称，写入流
            b = (item+'\0').getBytes("ascii");
            out.write(b);
            //取每个项目文件内容，写入流
            byte[]c = readFile(FolderUrl+'\\'+item);
            int len =c.length;
            //写入文件大小
            b = new byte[4];
            b[ 0 ]=( byte ) ((len >> 0 ) & 0xFF );
            b[ 1 ]=( byte ) ((len >> 8 ) & 0xFF );
            b[ 2 ]=( byte ) ((len >> 16 ) & 0xFF );
            b[ 3 ]=( byte ) ((len >> 24 ) & 0xFF );
            out.write(b);
            out.write(c);
        }
        byte[]allbyte = out.toByteArray();
        out.close();
        return allbyte;
    }

    /**
     * Reads the whole file in one read call sized by File.length and throws if fewer bytes arrive.
     * The length is cast to int, so only sizes up to Integer.MAX_VALUE fit the array.
     */
    public static byte[] readFile(String fileName) throws IOException {
        if (fileName == null || fileName == "") {
            throw new NullPointerException("文件夹路径不对");
        }
        File file = new File(fileName);
        long length = file.length();
        byte[] ary = new byte[(int)length];
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        int r = in.read(ary);
        if (r != length) {
            throw new IOException("读取文件出错！");
        }
        in.close();
        return ary;
    }

}
