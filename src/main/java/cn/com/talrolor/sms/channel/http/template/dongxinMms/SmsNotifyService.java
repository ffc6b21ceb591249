/*
 * Handles template-related callbacks for the dongxin MMS channel. Each message is a JSON envelope
 * whose body string holds the report. parseMsg treats a report that carries content as a template
 * registration, and any other report as an audit status update. For a registration it walks the
 * template parts, rewrites text variables with replaceAllVar and strips the signature. It then
 * uploads each attached file through uploadFile after resolveAttachedFile checks the path, posts
 * the assembled template, and passes the returned template id or error to writerNotify. varIndex
 * is state shared by parseMsg, which resets it, and replaceAllVar, which advances it.
 */
package cn.com.talrolor.sms.channel.http.template.dongxinMms;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);

    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Timestamps from this formatter are both sent to the channel and hashed into the password,
     * and they also serve as the notify time for status updates.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Attachments are read from per-type folders (video, image, media) under the configured
     * attached_path, each followed by a spid subfolder.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;
    private MMSTemplateReadThread templateReadThread = null;

    //模板变量序号，用于生成${Text1}${Text2}
    Integer varIndex = 1;

    public void parseMsg(String msg) {
        //商户id，报备id,报备状态(1:审核中，2:审核通过, 3:审核拒绝)，报备失败原因，通道id(不可为空)
        try {
            logger.info("msg:" + msg);
            JSONObject body = JSONObject.parseObject(msg);
            String bodyStr = body.getString("body");
            JSONObject report = JSONObject.parseObject(bodyStr);

            if (report.getString("content") != null) {
                String channelId = report.getString("channelid");
                // The read thread is created only once, with the channel id of the first
                // registration message this instance handles.
                if (templateReadThread == null) {
                    templateReadThread = new MMSTemplateReadThread(channelId);
                }

                HttpClient httpClient = new HttpClient();
                // The upload URL and the template URL are both built by appending fixed paths to
                // this base.
                String sendurl = param.getString("sendurl");
                //fileUploadUrl=sendurl+接口路径
                String fileUploadUrl = sendurl + "/vsms/dmas/v1/media/upload";
                //模版报备
                String templateUrl = sendurl + "/vsms/dmas/v1/template/add";
                //参数
                String account = param.getString("account");
                String token = param.getString("token");
                String appId = param.getString("appId");

                String content = report.getString("content");
                String spid = report.getString("spid");
                String local_template = report.getString("local_template");
                /*{
                    "subject": "Hello",
                        "mmsbody": [{
                    "type": "text",
                            "extType": "txt",
                            "body": "这是短信内容"
                },
                    {
                        "type": "image",
                            "extType": "jpg",
                            "body": "8e9f843811b74b1e9365a6523a50d8f0"
                    },
                    {
                        "type": "audio",
                            "extType": "mp3",
                            "body": "8e9f843811b74b1e9365a6523a50d8f0"
                    },
                    {
                        "type": "video",
                            "extType": "mp4",
                            "body": "8e9f843811b74b1e9365a6523a50d8f0"
                    }]
                }*/
                JSONObject contents = JSONObject.parseObject(content);
                String name = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                JSONObject tmp_content = new JSONObject();
                JSONArray mmsbody = new JSONArray();
                tmp_content.put("subject", name);
                tmp_content.put("mmsbody", mmsbody);
                String sign = null;
                // Resetting here makes numbering start at ${Text1} for each template and continue
                // across all of its text parts; e.g. two text parts with one variable each become
                // ${Text1} and ${Text2}.
                varIndex = 1;
                for (int i = 0; i < jsonContent.size(); i++) {
                    JSONObject contentA = jsonContent.getJSONObject(i);
                    // Only parts typed "txt" are treated as text, and a part whose type matches
                    // none of the branches below is dropped from the rebuilt body.
                    if("txt".equals(contentA.getString("type"))){
                        String txtContent = contentA.getString("body");
                        //变量处理
                        if(contentA.getString("body").contains("{$v")){
                            txtContent = replaceAllVar(txtContent);
                        }

                        //sign
                        if(txtContent.contains("【")){
                            // The signature found by ReplaceSignUtil is removed from the text and
                            // sent separately. If several text parts carry one, the last one wins,
                            // and sign stays null when no part contains the bracket.
                            sign = ReplaceSignUtil.hasSign(txtContent);
                            txtContent = txtContent.replace(sign,"");
                        }
                        JSONObject ContentFile = new JSONObject();
                        ContentFile.put("type","text");
                        ContentFile.put("extType","txt");
                        ContentFile.put("body",txtContent);
                        mmsbody.add(ContentFile);
                    }else if ("video".equals(contentA.getString("type"))) {
                        String filename = contentA.getString("body");
                        // The part's body is a file name resolved under the spid folder; the
                        // uploaded media id replaces it in the body, and the name's extension
                        // becomes extType.
                        File send_file = resolveAttachedFile(file_video, spid, filename);
                        String fileId = uploadFile(fileUploadUrl, send_file, account, appId, token);
                        JSONObject ContentFile = new JSONObject();
                        ContentFile.put("type","video");
                        ContentFile.put("extType",getFileExtension(filename));
                        ContentFile.put("body",fileId);
                        mmsbody.add(ContentFile);
                    }  else if ("image".equals(contentA.getString("type"))) {
                        String filename = contentA.getString("body");
                        File send_file = resolveAttachedFile(file_image, spid, filename);
                        String fileId = uploadFile(fileUploadUrl, send_file, account, appId, token);
                        JSONObject ContentFile = new JSONObject();
                        ContentFile.put("type","image");
                        ContentFile.put("extType",getFileExtension(filename));
                        ContentFile.put("body",fileId);
                        mmsbody.add(ContentFile);
                    }  else if ("media".equals(contentA.getString("type"))) {
                        String filename = contentA.getString("body");
                        File send_file = resolveAttachedFile(file_media, spid, filename);
                        String fileId = uploadFile(fileUploadUrl, send_file, account, appId, token);
                        JSONObject ContentFile = new JSONObject();
                        // Parts typed "media" are read from the media folder but are registered
                        // with the channel as audio.
                        ContentFile.put("type","audio");
                        ContentFile.put("extType",getFileExtension(filename));
                        ContentFile.put("body",fileId);
                        mmsbody.add(ContentFile);
                    }
                }

                JSONObject param_json = new JSONObject();
                param_json.put("account", account);
                param_json.put("appId", appId);
                String t = formatter.format(new Date());
                // Uses the same password scheme as uploads: the lowercase MD5 of the token plus
                // the timestamp sent alongside it.
                String password = MD5Util.getMD5(token + t).toLowerCase();
                param_json.put("password", password);
                param_json.put("timestamp", t);
                param_json.put("encryptMode", "0");
                param_json.put("sign", sign);
                param_json.put("name", name);
                param_json.put("content", tmp_content);
                long st = System.currentTimeMillis();
                String resp = HttpClientUtil.post(templateUrl, param_json, "utf-8", false);
                long et = System.currentTimeMillis();
                logger.info("param:" + param_json + ",resp：" + resp + ",sendurl:" + templateUrl + "t:" + (et - st) + "ms");

                JSONObject res = JSONObject.parseObject(resp);

                String respCode = res.getString("respCode");
                String MsgID;
                String desc = "material";
                String result = "1";
                String time = fast2.format(new Date());
                // On "000000" the channel's templateId is reported with result "0"; otherwise
                // errorMsg takes the id's place and result stays "1". desc is always "material" in
                // this branch.
                if ("000000".equals(respCode)) {
                    MsgID = res.getString("templateId");
                    result = "0";
                } else {
                    MsgID = res.getString("errorMsg");
                }
                // This branch passes local_template as an extra argument, unlike the status branch
                // below.
                writerNotify(result, desc, MsgID, time,local_template);
            } else {
                String result = "1";
                //商户id，报备id,报备状态(1:审核中，2:审核通过, 3:审核拒绝)，报备失败原因，通道id(不可为空)
                String templateId = report.getString("templateId");
                String ydStatus = report.getString("ydStatus");
                String ydReason = report.getString("ydReason");
                String ltStatus = report.getString("ltStatus");
                String ltReason = report.getString("ltReason");
                String dxStatus = report.getString("dxStatus");
                String dxReason = report.getString("dxReason");
                String reason = "";
                // The three status pairs are combined into one result: any "1" gives "2", all
                // three "2" give "0", and anything else gives "1". Example: statuses "2", "1", "3"
                // yield "2", while "2", "2", "3" yield "1".
                String notifyTime = formatter.format(new Date());

                //状态优先级：待审核>审核拒绝>审核通过
                if ("1".equals(ydStatus) || "1".equals(ltStatus) || "1".equals(dxStatus)) {
                    //审核中
                    result = "2";
                    // The reason depends on the branch: fixed text while under review, ydReason
                    // when all three approve, and an empty string otherwise.
                    reason = "通过";
                } else if ("2".equals(ydStatus) && "2".equals(ltStatus) && "2".equals(dxStatus)) {
                    //审核通过
                    result = "0";
                    //移动驳回原因
                    reason = ydReason;
                } else {
                    //审核拒绝
                    result = "1";
                }

                writerNotify(result, reason, templateId, notifyTime);
            }


        } catch (Exception e) {
            // Any exception is logged with the raw message; writerNotify is the last step of each
            // branch, so an earlier failure leaves no notify record.
            logger.error("报错" + msg + "_" + e.getMessage(), e);
        }

    }


    private String uploadFile(String url, File file, String account, String appId, String token) {
        // Returns the channel's mediaId for the uploaded file, or an empty string when the reply
        // code is not "000000" or anything throws, so a failed upload leaves an empty body in that
        // template part.
        String fileId = "";
        try {
            Map<String, String> header = new HashMap<String, String>();

            // Credentials go as form fields next to the multipart "file" part, with a fresh
            // timestamp and a matching password for each upload.
            Map<String, String> param = new HashMap<String, String>();
            param.put("account", account);
            param.put("appId", appId);
            String t = formatter.format(new Date());
            String password = MD5Util.getMD5(token + t).toLowerCase();
            param.put("password", password);
            param.put("timestamp", t);
            param.put("encryptMode", "0");

            Map<String, File> fileMap = new HashMap<String, File>();
            fileMap.put("file", file);
            String resp = HttpClientUtil.postFile(url, fileMap, param, header, "utf-8");
            JSONObject jsonObject = JSONObject.parseObject(resp);
            String respCode = jsonObject.getString("respCode");
            if ("000000".equals(respCode)) {
                fileId = jsonObject.getString("mediaId");
            }
        } catch (Exception e) {
            logger.info("dongxinMms SmsNotifyService uploadFile error!" + e.getMessage(), e);
        }
        return fileId;
    }

    private static File resolveAttachedFile(String base, String spid, String filename) throws IOException {
        // The path is base + spid + "/" + filename. Both sides are canonicalized, so a name such
        // as "../x.jpg" that leads out of the base folder raises IOException, which ends
        // parseMsg's handling of the whole message.
        File target = new File(base + spid + "/" + filename);
        File baseDir = new File(base).getCanonicalFile();
        if (!target.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("file path outside attached folder: " + spid + "/" + filename);
        }
        return target;
    }

    private String getFileExtension(String fileName) {
        // Returns the text after the last dot, e.g. "clip.mp4" gives "mp4"; with no dot,
        // lastIndexOf gives -1 and the whole name is returned.
        int lastDotIndex = fileName.lastIndexOf('.');
        return fileName.substring(lastDotIndex + 1);
    }

    private  String replaceAllVar(String tempContent) {
        // Rewrites each {$...} variable to ${TextN}, taking N from varIndex. Example with varIndex
        // 1: "Hi {$v1}, at {$v2}" becomes "Hi ${Text1}, at ${Text2}" and leaves varIndex at 3.
        // Null or empty input returns "".
        String temp = "";
        boolean falg=false;
        boolean isAdd=true;
        // 判空
        if (null != tempContent && !"".equals(tempContent)) {
            // 替换为${TextX}这种写法

                char[] chars = tempContent.toCharArray();

            for (int i = 0; i < chars.length; i++) {
                // 检索到{$则认为是变量起始
                if (chars[i] == '{' && chars[i+1] == '$') {
                    falg = true;
                    // Skipping past the '$' means it is neither copied nor examined as a closing
                    // brace.
                    i++;
                }
                if (falg) {
                    if (isAdd) {
                        // Only the first character inside a variable emits the placeholder; isAdd
                        // suppresses the rest until the closing brace.
                        temp += "${Text" + varIndex + "}";
                        isAdd = false;
                        varIndex++;
                    }
                } else {
                    temp += chars[i];
                }
                // The closing '}' is not copied, because the flag is cleared only after the copy
                // decision; a '}' outside a variable just resets both flags.
                if(chars[i] == '}'){
                    falg=false;
                    isAdd=true;
                }

            }
        }
        return temp;
    }

}
