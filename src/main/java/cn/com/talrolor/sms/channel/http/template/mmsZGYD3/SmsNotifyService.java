/*
 * Turns queued messages for an MMS channel into upstream template submissions or into template
 * review results. When the decoded "body" carries "content", parseMsg does four things. It makes
 * sure GetToken holds a token for the channel. It converts each txt, video, image and media item
 * into the upstream mmsbody format, adding a multipart file part for each non-text item. It maps
 * the first 【】 sign found in text to a sign id through the template reader thread, then posts the
 * content JSON and its MD5 sign to sendurl plus /api/mms/saveMms. The upstream code and id go back
 * through writerNotify, and on success an alarm for the configured email may be queued on the
 * Redis list alarm_log when text holds a link or an image decodes as a barcode. Without "content"
 * the body is read as a review callback and its status is mapped to a result code.
 */
package cn.com.talrolor.sms.channel.http.template.mmsZGYD3;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.mmsZGYD.Md5Util;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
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
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartBase;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    // Channels whose token refresh thread has been started.
    private static final Set<String> tokenThreads = ConcurrentHashMap.newKeySet();
    /**
     * Time format for submission results; review callbacks use formatter's compact yyyyMMddHHmmss
     * form instead.
     */
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Attachment root from the attached_path setting, ending in the separator so subfolder names
     * can be appended; files are looked up at <type folder>/<spid>/<filename>.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;
    /**
     * Created by the first submission this instance handles, using that message's channel id; its
     * template map turns a sign text into the upstream sign id.
     */
    private MMSTemplateReadThread templateReadThread=null;
    /**
     * Loose link detector for sendEmail: optional http(s) scheme, one or more dotted labels, a
     * top-level part of at least two letters, optional port, and a path that stops at whitespace
     * or an ASCII or full-width comma; e.g. in "visit example.com/a，thanks" it matches
     * "example.com/a".
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(https?://)?([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}(:\\d{1,5})?(/[^\\s,，]*)?"
    );
    public void parseMsg(String msg) {
        String info = null;
        try {
            logger.info("msg:"+msg);
            // The message is an envelope whose "body" field is itself a JSON string, so it is
            // parsed twice.
            JSONObject body = JSONObject.parseObject(msg);
            String bodyStr=body.getString("body");
            JSONObject report = JSONObject.parseObject(bodyStr);
            if (report.getString("content") != null) {
                //模板提交
                String channelId = report.getString("channelid");
                //登录并读取远程模板文件
                if (templateReadThread == null) {
                    templateReadThread = new MMSTemplateReadThread(channelId);
                }
                //查找token，没有的话就调用登录线程
                if(null==GetToken.tokens.get(channelId)||"".equals(GetToken.tokens.get(channelId))){
                    try {
                        String username = param.getString("apiKey");
                        String password = param.getString("apiSecrect");
                        String send_url = param.getString("sendurl");
                        GetToken getToken = new GetToken(username,password,send_url,channelId);
                        getToken.login();
                        synchronized(param) {
                            if (tokenThreads.add(channelId)) getToken.start();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                //调用三方api进行彩信发送
                HttpClient httpclient = new HttpClient();
                String sendurl = param.getString("sendurl");
                sendurl = sendurl + "/api/mms/saveMms";
                PostMethod post = new PostMethod(sendurl);
                //获取token
                String token = GetToken.tokens.get(channelId);;
                // The token is sent as the whole Authorization value, with no scheme prefix.
                post.addRequestHeader("Authorization",token);
                post.getParams().setParameter("http.protocol.content-charset", "UTF-8");
                //各参数
                String otherCarrier=param.getString("otherCarrier");
                String isUnsubscribe=param.getString("isUnsubscribe");
                //本地文件，结构化数据
                String content = report.getString("content");
                String spid=report.getString("spid");
                String local_template=report.getString("local_template");
                JSONObject contents = JSONObject.parseObject(content);
                String name = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                String isFrame = contents.getString("isFrame");
                String noSign=param.getString("noSign");
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                //聚合json
                JSONObject param_json=new JSONObject();
                JSONArray mmsbody=new JSONArray();
                JSONArray frames=new JSONArray();
                List<Part> list=new ArrayList<Part>();
                // Set to 1 when any text item contains a {$v placeholder; sent as the integer
                // isVable.
                String isVable="0";
                //签名
                String sign=null;
                //解析并填充各json数据
                for(int i=0;i<jsonContent.size();i++){
                    JSONObject contentA=jsonContent.getJSONObject(i);
                    if("txt".equals(contentA.getString("type"))){

                            String txtContent=contentA.getString("body");
                            // Placeholders are rewritten by replaceAllVar, e.g. "Hi {$v1}" becomes
                            // "Hi ${v1}".
                            if (contentA.getString("body").contains("{$v")) {
                                isVable = "1";
                                txtContent = replaceAllVar(txtContent);
                            }
                            // Only the first text holding 【 supplies the sign; later texts keep
                            // theirs. With noSign set to true the sign text is removed from this
                            // item only.
                            if (txtContent.contains("【") && StringUtils.isBlank(sign)) {
                                sign = ReplaceSignUtil.hasSign(txtContent);
                                if ("true".equals(noSign)) {
                                    txtContent = txtContent.replace(sign, "");
                                }
                            }
                            JSONObject ContentFile=new JSONObject();
                            ContentFile.put("type","text");
                            ContentFile.put("src",txtContent);
                            mmsbody.add(ContentFile);

                    }else if("video".equals(contentA.getString("type"))){
                        JSONObject ContentFile=new JSONObject();
                        String filename=contentA.getString("body");
                        ContentFile.put("type","2");
                        ContentFile.put("src",filename);
                        // Throws IOException when spid or filename would leave the video folder;
                        // the outer catch then logs it and no notify is written. The MIME type is
                        // the prefix plus the text after the last dot, e.g. clip.mp4 gives
                        // audio/mp4.
                        File send_file = resolveAttachment(file_video, spid, filename);
                        list.add(new FilePart("files",filename,send_file, "audio/"+filename.substring(filename.lastIndexOf(".")+1),"UTF-8"));
                        mmsbody.add(ContentFile);
                    }else  if ("image".equals(contentA.getString("type"))){
                        JSONObject ContentFile=new JSONObject();
                        String filename=contentA.getString("body");
                        ContentFile.put("type","1");
                        ContentFile.put("src",filename);
                        File send_file = resolveAttachment(file_image, spid, filename);
                        // Same path check under the image folder; e.g. logo.png gives image/png.
                        list.add(new FilePart("files",filename,send_file, "image/"+filename.substring(filename.lastIndexOf(".")+1),"UTF-8"));
                        mmsbody.add(ContentFile);
                    }else  if ("media".equals(contentA.getString("type"))){
                        JSONObject ContentFile=new JSONObject();
                        String filename=contentA.getString("body");
                        ContentFile.put("type","3");
                        ContentFile.put("src",filename);
                        // Same path check under the media folder, with the audio/ prefix.
                        File send_file = resolveAttachment(file_media, spid, filename);
                        list.add(new FilePart("files",filename,send_file, "audio/"+filename.substring(filename.lastIndexOf(".")+1),"UTF-8"));
                        mmsbody.add(ContentFile);
                    }
                }
                // The sign found above keys the template reader's map; a blank sign id ends the
                // submission with a failure notify (result 1, desc material) and nothing is
                // posted.
                String signId=templateReadThread.template.get(sign);
                //签名id为空
                if(StringUtils.isBlank(signId)){
                    Date d=new Date();
                    String time=fast2.format(d);
                    writerNotify("1", "material", "签名id为空", time, local_template);
                    logger.info(sign+"：远程签名id为空");
                    return;
                }
                param_json.put("otherCarrier",otherCarrier);
                param_json.put("signId",signId);
                param_json.put("title",name);
                param_json.put("isVable",Integer.valueOf(isVable));
                // With isFrame true or more than two items, every item gets its own frame, e.g.
                // three items become [[a],[b],[c]]; otherwise one or two items share a single
                // frame, [[a,b]].
                if("true".equals(isFrame)||mmsbody.size()>2){
                    param_json.put("frames",getFrames(mmsbody));
                }else{
                    frames.add(mmsbody);
                    param_json.put("frames",frames);
                }
                param_json.put("isUnsubscribe",Boolean.valueOf(isUnsubscribe));
                //排序获取序列
                TreeMap<String,Object> contentmap=new TreeMap<>();
                contentmap.put("content",param_json.toJSONString());
                String apisign=Md5Util.getSign(contentmap);
                //填充sign和content
                PartBase partcontent = new StringPart("content", param_json.toJSONString(), "UTF-8");
                partcontent.setContentType("application/json");
                list.add(partcontent);
                list.add(new StringPart("sign",apisign,"UTF-8"));
                // Parts go out as every file part, then content, then sign.
                Part[] part = new Part[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    part[i] = list.get(i);
                }
                MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
                post.setRequestEntity(mrp);

                httpclient.executeMethod(post);
                // The response body is decoded as UTF-8 whatever the response headers say.
                info = new String(post.getResponseBody(), "UTF-8");

                logger.info("content:"+param_json+",sign:"+apisign+",响应："+info+",sendurl:"+sendurl);
                JSONObject res = JSONObject.parseObject(info);
                String ResMsg=res.getString("msg");
                String desc="material";
                String result="1";
                String MsgID;
                String time=null;
                // Upstream code 0 means accepted: result 0 with the returned mmsId recorded. Any
                // other code records result 1 with the upstream msg in the id slot. The email
                // check runs only on success and only when param has an email.
                if("0".equals(res.getString("code"))){
                    MsgID=res.getString("mmsId");
                    result="0";
                    String email=param.getString("email");
                    if(!StringUtil.isNullOrEmpty(email)){
                        logger.info(spid+","+channelId+","+local_template+",email:"+email);
                        sendEmail(jsonContent,spid,local_template);
                    }
                }else{
                    MsgID=ResMsg;
                }
                Date d=new Date();
                time=fast2.format(d);
                writerNotify(result, desc, MsgID, time, local_template);
            } else {
                String result = "1";
                String templetId = report.getString("mmsId");
                String status = report.getString("status");
                String reason = report.getString("msg");
                // Review results use the compact yyyyMMddHHmmss time, unlike submission results.
                String notifyTime = formatter.format(new Date());
                //成功、审核未通过
                if("1".equals(status)){
                    result="2";
                }else if ("99".equals(status)){
                    result="0";
                }else if("0".equals(status)) {
                    result="0";
                }else{
                    result="1";
                }
                writerNotify(result,reason,templetId,notifyTime);
            }
        } catch (Exception e) {
            logger.error("报错" + msg + "_" + e.getMessage(), e);
        }
    }

    /**
     * 查找${v*}
     * @param tempContent
     * @return
     */
    public String replaceAllVar(String tempContent) {
        String temp = "";
        boolean falg = false;
        boolean isAdd = true;
        // Null or empty input returns the empty string. Otherwise characters outside placeholders
        // are copied, and each {$...} run is appended once as ${v plus the text from two past the
        // $ up to the closing brace; e.g. in "a{$v1}b" the $ is at index 2, substring 4..5 is "1",
        // and the result is "a${v1}b".
        if (null != tempContent && !"".equals(tempContent)) {
            char[] chars = tempContent.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '{' && chars[i + 1] == '$') {
                    falg = true;
                    i++;
                }
                if (falg) {
                    if (isAdd) {
                        // Math.max keeps the end at least one past the start, which is the end
                        // used when no closing brace follows and indexOf returns -1.
                        temp += "${v" + tempContent.substring(i + 2, Math.max(i + 3, tempContent.indexOf('}', i))) + "}";
                        isAdd = false;
                    }

                } else {
                    temp += chars[i];
                }

                // A closing brace ends the placeholder and re-arms the single append for the next
                // one.
                if (chars[i] == '}') {
                    falg = false;
                    isAdd = true;
                }
            }
        }
        return temp;
    }
    /**
     * Resolves baseDir/spid/filename and refuses it unless, after .. segments are normalized, spid
     * stays under baseDir, the file stays under the spid folder, and filename names something
     * inside that folder; e.g. filename ../x.jpg normalizes to baseDir/x.jpg and throws
     * IOException.
     */
    private static File resolveAttachment(String baseDir, String spid, String filename) throws IOException {
        java.nio.file.Path base = new File(baseDir).toPath().toAbsolutePath().normalize();
        java.nio.file.Path spDir = new File(baseDir + spid).toPath().toAbsolutePath().normalize();
        java.nio.file.Path target = new File(baseDir + spid + "/" + filename).toPath().toAbsolutePath().normalize();
        if (!spDir.startsWith(base) || !target.startsWith(spDir) || target.equals(spDir)) {
            throw new IOException("附件路径不在目录内: " + filename);
        }
        return target.toFile();
    }

    //【多帧处理】
    public JSONArray getFrames(JSONArray json){
        JSONArray res=new JSONArray();
        for(int i=0;i<json.size();i++){
            JSONArray frame=new JSONArray();
            JSONObject f= (JSONObject) json.get(i);
            frame.add(f);
            res.add(frame);
        }
        return res;
    }

    //新增模板有外链或者有二维码信息将模板和内容发邮件给相关人员
    /**
     * 检测邮箱是否发送邮件
     * @param jsonContent
     */
    public void sendEmail(JSONArray jsonContent,String spid,String local_template) {
        try {
            boolean flag = false;
            String txtContent = "";
            for (int i = 0; i < jsonContent.size(); i++) {
                JSONObject contentA = jsonContent.getJSONObject(i);
                if ("txt".equals(contentA.getString("type"))) {
                    txtContent += contentA.getString("body") + "\n";
                    Matcher matcher = URL_PATTERN.matcher(txtContent);
                    // 查找URL
                    if (matcher.find()) {
                        flag = true;
                        logger.info(spid+","+channelId+","+local_template+",email check url true");
                        break;
                    }
                }else if ("image".equals(contentA.getString("type"))){
                    String fileName = contentA.getString("body");
                    // The image path passes the same resolveAttachment check as in parseMsg; a
                    // rejected path ends the scan through the catch below.
                    String filePath = resolveAttachment(file_image, spid, fileName).getPath();
                    boolean containsQR = containsQRCode(filePath);
                    if(containsQR){
                        flag = true;
                        logger.info(spid+","+channelId+","+local_template+",email check QR true");
                        break;
                    }
                }
            }
            if(flag){
                String emailStart="您好：<br>     新增模板报备，内容如下：<br>1、";
                String emailEnd="<br>2、模板中带链接/二维码的理由：产品要求<br>3、链接内容的说明：产品主页<br>4、链接安全保障承诺：我公司承诺模板中链接的内容不包含违反法律、法规、政策的信息，不侵犯任何知识产权，相应的责任和后果由我公司自行承担。";
                String content=emailStart+txtContent+emailEnd;
                String email=param.getString("email");
                // The message is the fixed header, the gathered text and the fixed footer, queued
                // with alarm type 18.
                sendEmailAlarm(email,content,"18");
            }
        }catch (Exception e){
            logger.info("email send error!"+e.getMessage(),e);
        }
    }

    /**
     * 检测图片是否包含二维码
     * @param imagePath
     * @return
     */
    public static boolean containsQRCode(String imagePath){
        try {
            // 读取图片文件
            BufferedImage image = ImageIO.read(new File(imagePath));
            if (image == null) {
                throw new IOException("containsQRCode 无法读取图片文件");
            }
            // 创建 LuminanceSource
            LuminanceSource source = new BufferedImageLuminanceSource(image);
            // 创建二进制位数组
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            // 创建 MultiFormatReader
            Reader reader = new MultiFormatReader();
            // 尝试解析二维码
            reader.decode(bitmap);
            return true; // 解析成功，图片包含二维码
        } catch (Exception e) {
            logger.error("containsQRCode error!"+e.getMessage(),e);
            return false; // 解析失败，图片不包含二维码或无法读取
        }
    }

    /**
     * Builds the alarm JSON from the content, email and type, with fixed msgType 1 and
     * alarmObjectType 2, and pushes it onto the Redis list alarm_log through JedisUtil; failures
     * are logged and swallowed.
     */
    public void sendEmailAlarm(String email,String content,String alarmType){
        try{
            JSONObject obj = new JSONObject();
            // 直接使用原始内容，不进行Base64编码
            obj.put("alarmContent", content);
            obj.put("msgType","1");
            obj.put("alarmType",alarmType);
            obj.put("alarmObjectType","2");
            obj.put("alarmEmail",email);
            String msg=obj.toJSONString();
            JedisUtil.lpush("alarm_log",msg);
            logger.info("send email alarm, type:"+alarmType+",content:"+content+",email:"+email);
        }catch (Exception e){
            logger.error("send email alarm error!"+e.getMessage(),e);
        }
    }

    /**
     * Standalone check that prints {"123":1}; none of the methods here call it.
     */
    public static void main(String[] args) {
        JSONObject json=new JSONObject();
        json.put("123",1);
        System.out.println(json.toJSONString());
    }
}
