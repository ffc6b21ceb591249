/*
 * Handles channel callbacks for MMS templates. When the message carries a local_template, it
 * writes the text parts to disk, zips them with the media files, signs the request and posts it to
 * the channel, then records the outcome; otherwise it reads the message as an audit result and
 * maps its status code to a notify result. A per-channel login token is fetched through GetToken
 * when missing, and a refresh thread is started once per channel. getContent groups the content
 * files into frames, replaceAllVar numbers variable markers through the shared varIndex field, and
 * checkInside keeps paths built from message fields under their base directories.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:彩信模板提交及审核通知
 */

public class SmsNotifyService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    // Channels whose token refresh thread has been started.
    private static final Set<String> tokenThreads = ConcurrentHashMap.newKeySet();
    /**
     * Timestamp for audit results, written as yyyyMMddHHmmss.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Timestamp recorded when a template submission succeeds.
     */
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Base attachment directory from configuration; the trailing separator lets the video, image
     * and media subdirectories be joined by plain concatenation.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;
    /**
     * Working directory for this channel. It holds one folder per spid with the generated
     * att0N.txt files and zips, plus the shared pid_mmsId mapping file.
     */
    private static String mmsZGYD = SystemMessage.getString("miguZGYD") + File.separator;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    private MMSTemplateReadThread templateReadThread = null;
    /**
     * Next ${TextN} number handed out by replaceAllVar. It is reset to 1 before and after each
     * template, so every template's placeholders start at Text1.
     */
    Integer varIndex=1;
    /**
     * The input is a JSON envelope whose "body" field is itself a JSON string. Any exception is
     * logged with the raw message, and in that case nothing is passed to writerNotify.
     */
    public void parseMsg(String msg) {

        try {
            logger.info("msg:"+msg);
            JSONObject body = JSONObject.parseObject(msg);
            JSONObject report = JSONObject.parseObject(body.getString("body"));
            String channelId = report.getString("channelid");
            //token为null或空发送登录请求并启动线程
            if(null== GetToken.tokens.get(channelId)||"".equals(GetToken.tokens.get(channelId))) {
                try {
                    String username = param.getString("username");
                    String password = param.getString("password");
                    String send_url = param.getString("sendurl");
                    GetToken getToken = new GetToken(username,password,send_url,channelId);
                    getToken.login();
                    // Set.add returns true only for the first caller per channel, so repeated
                    // logins never start a second refresh thread.
                    if (tokenThreads.add(channelId)) getToken.start();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Built once per service instance from the channelId of the first message; later
            // messages reuse it whatever their channel.
            if(templateReadThread == null)
                templateReadThread = new MMSTemplateReadThread(channelId);
            String send_url = param.getString("sendurl");
            param.getString("username");
            param.getString("password");
            // Configured default product id; the signature lookup below can replace it.
            String productId = param.getString("productId");
            //提交模板
            if (report.getString("local_template") != null && !"".equals(report.getString("local_template"))) {
                TreeMap<String, String> id = new TreeMap<>();
                TreeMap<String, Object> contentMap = new TreeMap<>();
                String content = report.getString("content");
                String spid = report.getString("spid");
                String local_template = report.getString("local_template");
                JSONObject contents = JSONObject.parseObject(content);
                String subject = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                Integer n = jsonContent.size();
                // files[i] holds the file for part i, so the zip and the frame layout follow the
                // part order of mmsbody.
                File[] files = new File[n];
                // Rejects spid values that would resolve outside the channel directory, such as
                // ones containing "..".
                File spidFile = checkInside(mmsZGYD, new File(mmsZGYD+spid));
                if(!spidFile.exists()) {
                    spidFile.mkdirs();
                }
                String signtxt = null;
                Integer isVariable = 0;
                varIndex=1;
                //循环内容文件
                for (int i = 0; i < jsonContent.size(); i++) {
                    JSONObject contentA = jsonContent.getJSONObject(i);
                    // order restarts at 1 for each part, and the loop below moves it to the first
                    // att0N.txt not yet on disk. With att01.txt already written, the second text
                    // part becomes att02.txt.
                    int order = 1;
                    //如果内容为txt类型,对txt文件命名成att0n.txt并判断是否有可变参数,
                    //如果有可变参数,将原来的可变参数替换成${Textn}
                    if ("txt".equals(contentA.getString("type"))) {
                        String txtContent = contentA.getString("body");
                        File txt = new File(mmsZGYD + spid + "/att0" + order + ".txt");
                        // Any "{$v" marker flags the whole template as variable, which selects the
                        // variable save URL further down.
                        if (contentA.getString("body").contains("{$v")) {
                            txtContent = replaceAllVar(txtContent);
                            isVariable = 1;
                        }
                        // Drops everything up to and including the first 】 so the signature is not
                        // part of the submitted text.
                        if (contentA.getString("body").contains("】")) {
                            Integer index = contentA.getString("body").indexOf('】');
                            txtContent = txtContent.substring(index + 1);
                        }
                        // Only the first text part that yields a signature sets it. Its product id
                        // then comes from the template map keyed by that signature.
                        if (signtxt == null || "".equals(signtxt)) {
                            signtxt = ReplaceSignUtil.hasSign(contentA.getString("body"));
                            productId = templateReadThread.template.get(signtxt);
                        }
                        while (true) {
                            txt = new File(mmsZGYD + spid + "/att0" + order + ".txt");
                            if (!txt.exists()) {
                                CreateFileUtil.writeFile(txtContent, mmsZGYD + spid + "/att0" + order + ".txt");
                                files[i] = txt;
                                break;
                            } else
                                order++;
                        }
                    } else if ("video".equals(contentA.getString("type"))) {
                        // The media file named in body must already exist under the spid folder of
                        // the matching type directory; checkInside only validates the path.
                        File send_file = checkInside(file_video, new File(file_video + spid + "/" + contentA.getString("body")));
                        files[i] = send_file;
                    } else if ("image".equals(contentA.getString("type"))) {
                        File send_file = checkInside(file_image, new File(file_image + spid + "/" + contentA.getString("body")));
                        files[i] = send_file;
                    } else if ("media".equals(contentA.getString("type"))) {
                        File send_file = checkInside(file_media, new File(file_media + spid + "/" + contentA.getString("body")));
                        files[i] = send_file;
                    }
                }
                // Reset so that numbering cannot leak into the next template handled by this
                // instance.
                varIndex=1;
                //将内容文件打包成zip文件,压缩包以local_template命名
                String zipName = local_template+".zip";
                // The return value is ignored; the call only throws if local_template would place
                // the zip outside the spid folder.
                checkInside(mmsZGYD+spid+"/", new File(mmsZGYD+spid+"/"+zipName));
                CreateFileUtil.zipFile(files,mmsZGYD+spid+"/"+zipName);
                // Every .txt file in the spid folder is removed once zipped. This keeps the next
                // template's numbering starting again at att01.txt.
                File[] delFiles = new File(mmsZGYD+spid).listFiles();
                for(File file : delFiles){
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".txt")) {
                        file.delete();
                    }
                }
                // The zip's bytes as a hex string, or null if the file cannot be read.
                String mmsfile = fileString(mmsZGYD+spid+"/"+zipName);
                contentMap.put("mmsFile",mmsfile);
                MmsContent mmscontent = getContent(subject, files);
                contentMap.put("mms", JSONObject.toJSONString(mmscontent,SerializerFeature.SortField));
                TreeMap<String, Object> option = new TreeMap<>();
                option.put("reqtime", String.valueOf(System.currentTimeMillis()));
                id.put("productId", productId);
                // This local map shadows the inherited param field, so from here on param means
                // the request body, not the channel configuration.
                TreeMap<String, Object> param = new TreeMap<>();
                param.put("id", id);
                param.put("option",option);
                param.put("content",contentMap);
                //将参数排序后MD5加密
                String jsonString = JSONObject.toJSONString(param,SerializerFeature.SortField);
                String md5Base64 = Md5Util.getMd5Base64(jsonString);
                param.put("sign",md5Base64);
                Map<String,String> headerMap = new HashMap<String,String>();
                //获取token放入http header中
                String token = GetToken.tokens.get(channelId);
                headerMap.put("Authorization",token);
                // Logs only whether a token exists, not its value.
                logger.info("token present:"+(token != null && !"".equals(token)));
                String requestJson = JSONObject.toJSONString(param,SerializerFeature.SortField);
                // Reparsed because HttpClientUtil.post takes a JSONObject; SortField keeps the
                // sorted key order that was signed.
                JSONObject json = JSONObject.parseObject(requestJson);
                logger.info(">>>>>>>>>>>参数"+requestJson);
                //检测模板内容中是否有可变参数,如果有走可变模板提交,无走普通模板提交
                if(isVariable==0){
                    send_url = send_url + "/api/v1/saveMms/save";
                }else{
                    send_url = send_url + "/api/v1/saveMms/variable/save";
                }
                String resp = HttpClientUtil.post(send_url, json, "utf-8", false,headerMap);
                logger.info("响应：" + resp+",url:"+send_url);
                // The response's "content" field is itself a JSON string carrying code and
                // message. On success, its "id" field is a JSON string carrying mmsId.
                JSONObject res = JSONObject.parseObject(resp);
                String res_content = res.getString("content");
                JSONObject json_content = JSONObject.parseObject(res_content);
                String code = json_content.getString("code");
                String desc = "material";
                String result = "1";
                String ResMsg = json_content.getString("message");
                String time = null;
                String MsgID;
                //模板提交成功,返回成功相关消息并存储productId和mmsId对应关系
                if ("0".equals(code)) {
                    String res_id = res.getString("id");
                    JSONObject json_id = JSONObject.parseObject(res_id);
                    MsgID = json_id.getString("mmsId");
                    File pid_mmsId = new File(mmsZGYD+"pid_mmsId");
                    if(!pid_mmsId.exists()){
                        String pidLocalTemplate = productId+","+MsgID+"\n";
                        CreateFileUtil.writeFile(pidLocalTemplate,mmsZGYD+"pid_mmsId");
                    }else{
                        String pidLocalTemplate = productId+","+MsgID+"\n";
                        writeFile(pidLocalTemplate,mmsZGYD+"pid_mmsId");
                    }
                    Date d = new Date();
                    time = fast2.format(d);
                    result = "0";
                } else {
                    // On rejection the channel's message stands in for the id, time stays null and
                    // result stays "1".
                    MsgID = ResMsg;
                }
                writerNotify(result, desc, MsgID, time, local_template);
            }else{
                // No local_template means an audit result for a template already submitted,
                // identified by the mmsId inside the id JSON.
                String res_id = report.getString("id");
                if(!"".equals(res_id)){
                    JSONObject json_id = JSONObject.parseObject(res_id);
                    String MsgID = json_id.getString("mmsId");
                    String res_content = report.getString("content");
                    JSONObject json_content = JSONObject.parseObject(res_content);
                    String CheckState = json_content.getString("status");
                    String new_reportTime = fdt.format(new Date());
                    String desc = "";
                    String result = "1";
                    //成功状态码
                    if ("33003002".equals(CheckState)||"31004003".equals(CheckState)||"34002002".equals(CheckState)) {
                        json_content.getString("errorInfo");
                        result = "2";
                        desc = "成功";
                    } else if ("33003003".equals(CheckState) || "33002002".equals(CheckState) || "30104004".equals(CheckState)||"34002013".equals(CheckState)||"33004004".equals(CheckState)) {
                        result = "0";
                        desc = json_content.getString("errorInfo");
                    }
                    writerNotify(result, desc, MsgID, new_reportTime);
                }
            }
        } catch (Exception e) {
            logger.error("报错"+msg+"_"+e.getMessage(),e );
        }
    }
    //设置彩信内容
    public MmsContent getContent(String subject,File[] files){
        MmsContent mmsContent;
        List<List<Attachments>> list = new ArrayList<>();
        int i = 0; int n = 0;
        List<Attachments> sublist = new ArrayList<>();
        list.add(sublist);
        //给每个内容文件创建一个对象
        for(;i<files.length;i++){
            String fileName = files[i].getName();
            if(i != 0 && !fileName.endsWith(".txt") ){
                sublist = new ArrayList<>();
                n=0;
                list.add(sublist);
            }
            Attachments attachment = new Attachments();
            attachment.setIndex(n);
            attachment.setFileName(fileName);
            sublist.add(attachment);
            n++;
        }
        //移除list中的空列表
        for(i = list.size()-1; i>=0;i--){
            List<Attachments> as = list.get(i);
            if(as != null && as.size()==0){
                list.remove(as);
            }
        }
        //设置frame
        Frames[] frames = new Frames[list.size()];
        for(i=0;i<list.size();i++){
            List<Attachments> sl = list.get(i);
            Frames frame1 = new Frames();
            Attachments[] attachments = new Attachments[sl.size()];
            for(int j=0 ;j<sl.size();j++){
                Attachments attachment = sl.get(j);
                attachments[j] = attachment;
            }
            frame1.setAttachments(attachments);
            frame1.setIndex(i);
            frames[i] = frame1;
        }
        mmsContent = new MmsContent();
        mmsContent.setSubject(subject);
        mmsContent.setFrames(frames);
        logger.info(JSONObject.toJSONString(mmsContent));
        return mmsContent;
    }
    //确认文件位于指定目录之内
    private static File checkInside(String base, File target) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        if (!target.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IllegalArgumentException("path outside " + base + ": " + target.getPath());
        }
        return target;
    }
    //将内容打包好的文件转成十六进制String
    public String fileString(String filePath){
        try {
            String mmsfile = Hex.encodeHexString(FileUtils.readFileToByteArray(new File(filePath)));
            return mmsfile;
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }
    //追加写文件
    public static void writeFile(String content, String file) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file, true));
            out.write(content);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //替换可变参数
    public String replaceAllVar(String tempContent) {
        String temp = "";
        boolean falg = false;
        boolean isAdd = true;
        if (null == tempContent || "".equals(tempContent)) {
            return temp;
        } else {
            char[] chars = tempContent.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The bound check stops a "{" in the last position from reading past the array;
                // the i++ skips the "$" itself.
                if(chars[i]=='{' && i + 1 < chars.length && chars[i+1] == '$'){
                    falg = true;
                    i++;
                }
                if (falg) {
                    if(isAdd){
                        temp +="${Text"+varIndex+"}";
                        isAdd = false;
                        varIndex++;
                    }
                } else {
                    temp += chars[i];

                }
                // The closing "}" is itself skipped because falg is still true when it is reached;
                // only then does copying resume.
                if(chars[i]=='}'){
                    falg=false;
                    isAdd=true;
                }
            }

        }
        return temp;
    }
}
