/*
 * Handles one channel callback for MMS templates. When the inner body has content, it turns the
 * txt, image, video and media items into frames and attaches the files from the spid folder under
 * the attachment path. It then signs the fields with MD5, posts them as multipart to the notify
 * URL and reports the result through writerNotify. Without content, it maps an audit status to a
 * result code and reports that. parseMsg calls replaceAllVar, resolveAttachment, getFrames and
 * getSign as it needs them, and any exception is logged and the message dropped.
 */
package cn.com.talrolor.sms.channel.http.template.mmsQiXinTong;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * param and writerNotify are not declared here and come from the LogParser superclass.
 */
public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Used only for the audit-path time in compact yyyyMMddHHmmss form, while fast2 formats the
     * submission-result time with separators.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Root attachment folder from the attached_path setting, ending in a separator so subfolder
     * names can be appended directly; read once when the class loads.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    //视频文件
    private static String file_video = file + "video" + File.separator;
    //图片
    private static String file_image = file + "image" + File.separator;
    //音频
    private static String file_media = file + "media" + File.separator;
    /**
     * Created on the first message that has content, using that message's channelid, and reused
     * for every later message; its template map turns a stripped text sign into a remote sign id.
     */
    private MMSTemplateReadThread templateReadThread = null;

    public void parseMsg(String msg) {
        String info = null;
        try {
            logger.info("msg:" + msg);
            // The outer message wraps the report as a JSON string in its body field, so two parses
            // are needed.
            JSONObject body = JSONObject.parseObject(msg);
            String bodyStr = body.getString("body");
            JSONObject report = JSONObject.parseObject(bodyStr);
            // A report with content is a template submission to forward; one without is an audit
            // result.
            if (report.getString("content") != null) {
                String channelId = report.getString("channelid");
                if (null == templateReadThread) {
                    this.templateReadThread = new MMSTemplateReadThread(channelId);
                }
                //初始化httpclient对象
                HttpClient httpclient = new HttpClient();
                //这个地址用于发送http post请求
                String sendurl = param.getString("notifyurl");
                PostMethod post = new PostMethod(sendurl);
                // The same params object is later passed to the multipart entity, so the whole
                // request uses UTF-8.
                post.getParams().setParameter("http.protocol.content-charset",
                        "UTF-8");
                // These settings come from the channel's param, not from the message.
                String push_url = param.getString("notify_push_url");
                String cpid = param.getString("cpid");
                String cppwd = param.getString("cppwd");
                Integer is_unsubscribe = param.getInteger("is_unsubscribe");
                String content = report.getString("content");

                String spid = report.getString("spid");
                String local_template = report.getString("local_template");

                // content is itself a JSON string holding subject, an optional signId and mmsbody,
                // which is a JSON array string of items each with a type and a body.
                JSONObject contents = JSONObject.parseObject(content);
                String name = contents.getString("subject");
                String signId = contents.getString("signId");
                String mmsContent = contents.getString("mmsbody");

                //彩信内容
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);

                JSONObject param_json = new JSONObject();
                JSONArray mmsbody = new JSONArray();
                //文件
                List<Part> list = new ArrayList<Part>();
                // Set by each text item containing 【, so the last such item wins; used to look up
                // signId when the content has none.
                String sign = null;

                // One timestamp is both signed and sent, so the two always match.
                String timestamp = System.currentTimeMillis() + "";

                // Items of other types are skipped; each kept item adds one mmsbody entry with
                // type text, 1 for image, 2 for video or 3 for media, and each file item also adds
                // a file part named files.
                for (int i = 0; i < jsonContent.size(); i++) {
                    JSONObject contentA = jsonContent.getJSONObject(i);

                    if ("txt".equals(contentA.getString("type"))) {
                        String txtContent = contentA.getString("body");
                        if (contentA.getString("body").contains("{$v")) {
                            txtContent = this.replaceAllVar(txtContent);
                        }
                        // The sign found by hasSign is cut out of the text before sending and kept
                        // for the signId lookup.
                        if (txtContent.contains("【")) {
                            sign = ReplaceSignUtil.hasSign(txtContent);
                            txtContent = txtContent.replace(sign, "");
                        }

                        JSONObject ContentFile = new JSONObject();
                        ContentFile.put("type", "text");
                        ContentFile.put("src", txtContent);
                        mmsbody.add(ContentFile);
                    } else if ("video".equals(contentA.getString("type"))) {
                        //视频文件
                        JSONObject ContentFile = new JSONObject();
                        // The file is read from the video folder, inside a subfolder named by
                        // spid, with the item body as its file name.
                        String filename = contentA.getString("body");
                        ContentFile.put("type", "2");
                        ContentFile.put("src", filename);

                        //文件相对路径
                        File send_file = resolveAttachment(file_video, spid, filename);
                        // The content type is the prefix plus the text after the last dot, e.g.
                        // clip.mp4 gives audio/mp4; a name with no dot uses the whole name.
                        list.add(new FilePart("files", filename, send_file, "audio/" + filename.substring(filename.lastIndexOf(".") + 1), "UTF-8"));

                        mmsbody.add(ContentFile);
                    } else if ("image".equals(contentA.getString("type"))) {
                        JSONObject ContentFile = new JSONObject();
                        String filename = contentA.getString("body");
                        ContentFile.put("type", "1");
                        ContentFile.put("src", filename);

                        //文件相对路径
                        File send_file = resolveAttachment(file_image, spid, filename);
                        // For example photo.png is sent as image/png from the spid subfolder of
                        // the image folder.
                        list.add(new FilePart("files", filename, send_file, "image/" + filename.substring(filename.lastIndexOf(".") + 1), "UTF-8"));

                        mmsbody.add(ContentFile);
                    } else if ("media".equals(contentA.getString("type"))) {
                        JSONObject ContentFile = new JSONObject();
                        String filename = contentA.getString("body");
                        ContentFile.put("type", "3");
                        ContentFile.put("src", filename);

                        //文件相对路径
                        File send_file = resolveAttachment(file_media, spid, filename);
                        // Media files come from the media folder and, like video, are typed audio
                        // plus the extension.
                        list.add(new FilePart("files", filename, send_file, "audio/" + filename.substring(filename.lastIndexOf(".") + 1), "UTF-8"));

                        mmsbody.add(ContentFile);
                    }
                }

                // A signId in the content wins; otherwise the stripped sign is looked up, and if
                // that also gives nothing, no request is sent and no notify is written.
                if(StringUtils.isBlank(signId)) {
                    signId = templateReadThread.template.get(sign);
                    if(StringUtils.isBlank(signId)) {
                        signId = signId.trim();
                        logger.info(sign +"：远程签名id为空");
                        return;
                    }
                }




                // These four fields form the content, which is URL-encoded once; that same encoded
                // string is both signed and sent.
                param_json.put("signword_id", signId);
                param_json.put("title", name);
                param_json.put("frames", getFrames(mmsbody));
                param_json.put("is_unsubscribe", is_unsubscribe);

                String urlencodeContent = URLEncoder.encode(param_json.toJSONString(), "utf-8");

                // TreeMap keeps keys sorted, so getSign joins them as content, cpid, cppwd,
                // push_url, timestamp; cppwd is signed but never sent as a part.
                TreeMap<String, Object> contentmap = new TreeMap<>();
                contentmap.put("content", urlencodeContent);
                contentmap.put("cpid", cpid);
                contentmap.put("cppwd", cppwd);
                contentmap.put("push_url", push_url);
                contentmap.put("timestamp", timestamp);

                //签名
                String apisign = getSign(contentmap).toUpperCase();

                //构建Part类型数组来适配请求实体MultipartRequestEntity的构造方法
                list.add(new StringPart("push_url", push_url, "UTF-8"));
                list.add(new StringPart("cpid", cpid, "UTF-8"));
                list.add(new StringPart("content", urlencodeContent, "UTF-8"));
                list.add(new StringPart("timestamp", timestamp, "UTF-8"));
                list.add(new StringPart("sign", apisign, "UTF-8"));

                // File parts come first, then the text fields; the list is copied into an array
                // because the multipart entity takes Part[].
                Part[] part =new Part[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    part[i] = list.get(i);
                }

                //发送post请求，并返回结果状态码
                MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
                post.setRequestEntity(mrp);
                // The response body is read as UTF-8 and parsed as JSON whatever the HTTP status
                // code.
                httpclient.executeMethod(post);
                info = new String(post.getResponseBody(), "UTF-8");
                logger.info("content:" + param_json + ",sign:" + apisign + ",响应：" + info + ",sendurl:" + sendurl);

                JSONObject res = JSONObject.parseObject(info);
                String ResMsg = res.getString("text");
                String desc = "material";
                String result = "1";
                String time = null;

                String MsgID;
                // recode 0 means accepted, so result 0 is reported with the returned templateId;
                // any other code gives result 1 with the text message in the id position.
                if ("0".equals(res.getString("recode"))) {
                    MsgID = res.getString("templateId");
                    result = "0";
                } else {
                    MsgID = ResMsg;
                }
                Date d = new Date();
                time = fast2.format(d);

                // This five-argument form also passes local_template from the report; the audit
                // path uses the four-argument form.
                writerNotify(result, desc, MsgID, time,local_template);

            } else {
                String result = "1";
                String templetId = report.getString("templateId");
                String status = report.getString("status");
                String reason = report.getString("msg");

                String notifyTime = formatter.format(new Date());
                // Status 1 gives result 2 (rejected), 0 gives 0 (approved), and any other or
                // missing status gives 1 (in review).
                if ("1".equals(status)) {
                    //审核拒绝
                    result = "2";
                } else if ("0".equals(status)) {
                    //审核通过
                    result = "0";
                } else {
                    //审核中
                    result = "1";
                }
                // The reason comes from msg, and the time is when this server parsed the callback,
                // not a time from the report.
                writerNotify(result, reason, templetId, notifyTime);
            }
        } catch (Exception e) {
            logger.error("报错" + msg + "_" + e.getMessage(), e);
        }
    }


    /**
     *  供应商需要将{$v1}格式的变量转义为${v1}
     */
    public String replaceAllVar(String tempContent) {
        // Builds the result char by char: falg is true inside a placeholder so its characters are
        // not copied, and isAdd lets the replacement be appended once per placeholder; null or
        // empty input returns an empty string.
        String temp = "";
        boolean falg = false;
        boolean isAdd = true;
        if (null != tempContent && !"".equals(tempContent)) {
            char[] chars = tempContent.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // On "{$" the index skips the brace, so chars[i + 2] is the character after "v".
                // The text from there up to "}" is kept, e.g. "Hi
                // {$v1}!" gives "Hi ${v1}!".
                if (chars[i] == '{' && chars[i + 1] == '$') {
                    falg = true;
                    i++;//去掉{
                }
                if (falg) {
                    if (isAdd) {
                        // The end index is at least i + 3, so at least one character is taken even
                        // when no closing brace follows.
                        temp += "${v" + tempContent.substring(i + 2, Math.max(i + 3, tempContent.indexOf('}', i))) + "}";
                        isAdd = false;
                    }
                } else {
                    temp += chars[i];
                }
                // The closing brace itself is not copied, because falg was still true when it was
                // checked above.
                if (chars[i] == '}') {
                    falg = false;
                    isAdd = true;
                }
            }
        }
        return temp;
    }

    /*
    一帧时，页数不限，帧内媒体内容不限。
    多帧时，每帧最多一张图片、一段语音、一段视频，也可以只有文字，帧的页数不限制。*/
    public JSONArray getFrames(JSONArray json) {
        // More than two items each get their own frame; one or two items share a frame unless the
        // second repeats the first's type, e.g. image then text gives one frame, text then text
        // gives two, and no items give one empty frame.
        JSONArray res = new JSONArray();
        if((json.size()>2)) {
            for(int i =0;i<json.size();i++) {
                JSONObject f = (JSONObject)json.get(i);
                JSONArray frame = new JSONArray();
                frame.add(f);
                res.add(frame);
            }
        }else {
            JSONArray frame = new JSONArray();
            int p = 0; int v=0; int m=0 ;int t = 0;
            for(int i =0;i<json.size();i++) {
                JSONObject f = (JSONObject)json.get(i);
                String type = f.getString("type");
                if("1".equals(type)) {
                    p++;
                }
                if("2".equals(type)) {
                    v++;
                }
                if("3".equals(type)) {
                    m++;
                }
                if("text".equals(type)) {
                    t++;
                }
                // Once a type count passes one, the current frame is closed and this item starts a
                // new one.
                if(p>1 || v>1 || m>1||t>1) {
                    res.add(frame);
                    frame =  new JSONArray();
                }
                frame.add(f);
            }
            res.add(frame);
        }

        return res;
    }

    /**
     * Canonical paths resolve dot-dot segments, so a spid or filename such as ../x.png that leaves
     * its folder makes this throw, and parseMsg then logs and drops the message.
     */
    private static File resolveAttachment(String baseDir, String spid, String filename) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File spidDir = new File(baseDir + spid).getCanonicalFile();
        File target = new File(baseDir + spid + "/" + filename).getCanonicalFile();
        if (!spidDir.toPath().startsWith(base.toPath()) || !target.toPath().startsWith(spidDir.toPath())) {
            throw new IOException("attachment path outside base folder: " + spid + "/" + filename);
        }
        return target;
    }

    //按键名顺序拼接参数后取MD5
    public static String getSign(TreeMap<String, Object> requestMap) throws Exception {
        // Joins key=value pairs with & in the map's key order, with no & before the first pair,
        // then returns the upper-case MD5; every value must be non-null since toString is called
        // on it.
        String sign = "";
        Iterator<Map.Entry<String, Object>> iterator = requestMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            if (StringUtils.isBlank(sign)) {
                sign = next.getKey() + "=" + next.getValue().toString();
                continue;
            }
            sign += "&" + next.getKey() + "=" + next.getValue().toString();
        }
        sign = MD5Util.getMD5(sign).toUpperCase();
        return sign;
    }

}
