/*
 * Handles channel callbacks for multimedia messages in two forms, told apart by whether the inner
 * JSON has a content field. With content, it builds a template submission: each mmsbody frame
 * becomes an entry in a JSON content array. Text frames get their {$...} placeholders renumbered
 * and a 【】 signature removed, while file frames are attached as multipart parts found under
 * per-type attachment folders. The request is signed with an MD5 of appKey, timestamp and secret,
 * posted to sendurl plus "/api/mms/auditSubmit", and the reply is recorded with writerNotify.
 * Without content, the message is an audit status that is mapped to a result code and recorded.
 */
package cn.com.talrolor.sms.channel.http.template.mmsErXiang;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.MD5Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);

    // 定义时间格式
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * The 14-digit formatter stamps audit-status notifications, while fast2 stamps submission
     * results.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * The attachment root comes from the attached_path setting, and each media type has its own
     * subfolder below it; every path keeps a trailing separator so that spid can be appended
     * directly.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;
    /**
     * The placeholder counter is instance state; parseMsg resets it and replaceAllVar advances it,
     * so numbering runs on across all text frames of one message.
     */
    Integer varIndex = 1;

    @Override
    public void parseMsg(String msg) {
        String info = null;
        try {
            logger.info("msg:" + msg);
            JSONObject body = JSONObject.parseObject(msg);
            // The outer JSON carries the real payload as a string under "body", so it is parsed a
            // second time.
            String bodyStr = body.getString("body");

            JSONObject report = JSONObject.parseObject(bodyStr);
            if (report.getString("content") != null) {
                HttpClient httpclient = new HttpClient();
                String sendurl = param.getString("sendurl");
                sendurl = sendurl + "/api/mms/auditSubmit";
                PostMethod post = new PostMethod(sendurl);
                // UTF-8 is set on the method parameters that the multipart entity is later built
                // from, so the string part and the headers use it.
                post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
                String appKey = param.getString("appKey");
                String secret = param.getString("secret");
                String sync = param.getString("sync");
                String content = report.getString("content");
                String spid = report.getString("spid");
                String local_template = report.getString("local_template");
                // content is itself a JSON string that holds the subject and an mmsbody array of
                // typed frames.
                JSONObject contents = JSONObject.parseObject(content);
                String name = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                JSONObject param_json = new JSONObject();
                JSONArray mmsbody = new JSONArray();
                List<Part> list = new ArrayList<Part>();
                String sign = null;
                varIndex = 1;
                for (int i = 0; i < jsonContent.size(); i++) {
                    JSONObject contentA = jsonContent.getJSONObject(i);
                    // Frame labels are one-based; the third element gets "1-3". Elements of an
                    // unknown type add nothing but still use up their number, so labels can skip
                    // values.
                    int v = i + 1;
                    if ("txt".equals(contentA.getString("type"))) {
                        String txtContent = contentA.getString("body");
                        // The check uses the original body, and the renumbered result continues
                        // the count from earlier text frames.
                        if (contentA.getString("body").contains("{$v")) {
                            txtContent = replaceAllVar(txtContent);
                        }
                        // The signature found by ReplaceSignUtil.hasSign is cut out of the text;
                        // if several text frames carry one, sign ends up holding the last.
                        if (txtContent.contains("【")) {
                            sign = ReplaceSignUtil.hasSign(txtContent);
                            txtContent = txtContent.replace(sign, "");
                        }
                        JSONObject ContentFile = new JSONObject();
                        ContentFile.put("frame", "1-" + v);
                        ContentFile.put("text", txtContent);
                        mmsbody.add(ContentFile);
                    }
                    else if ("video".equals(contentA.getString("type"))) {
                        JSONObject ContentFile = new JSONObject();
                        String filename = contentA.getString("body");
                        ContentFile.put("frame", "1-" + v);
                        ContentFile.put("fileName", filename);
                        // Video frames alone also put the File object into the JSON entry under
                        // "body", in addition to the file part.
                        File send_file = attachmentFile(file_video, spid, filename);
                        // Each file part is named after the file's own name, which is how the
                        // attachment is sent alongside its fileName entry.
                        list.add(new FilePart(send_file.getName(), send_file));
                        ContentFile.put("body", send_file);
                        mmsbody.add(ContentFile);
                    }
                    else if ("image".equals(contentA.getString("type"))) {
                        JSONObject ContentFile = new JSONObject();
                        String filename = contentA.getString("body");
                        ContentFile.put("frame", "1-" + v);
                        ContentFile.put("fileName", filename);
                        File send_file = attachmentFile(file_image, spid, filename);
                        list.add(new FilePart(send_file.getName(), send_file));
                        mmsbody.add(ContentFile);
                    }
                    else if ("media".equals(contentA.getString("type"))) {
                        JSONObject ContentFile = new JSONObject();
                        String filename = contentA.getString("body");
                        ContentFile.put("frame", "1-" + v);
                        ContentFile.put("fileName", filename);
                        File send_file = attachmentFile(file_media, spid, filename);
                        list.add(new FilePart(send_file.getName(), send_file));
                        mmsbody.add(ContentFile);
                    }
                }
                // The counter is reset again after the loop, so the next message also starts at
                // #p_1#.
                varIndex = 1;
                Long ts = System.currentTimeMillis();
                String signId = "";
                // The authenticator is the MD5 of appKey, the millisecond timestamp in decimal and
                // secret joined in that order, through the MD5Util of another template package.
                String authenticator = cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util.getMD5(appKey + ts
                        + secret);
                param_json.put("appKey", appKey);
                param_json.put("authenticator", authenticator);
                param_json.put("ts", ts + "");
                param_json.put("title", name);
                param_json.put("signId", signId);
                param_json.put("sync", sync);
                param_json.put("content", mmsbody);
                // The JSON metadata travels as a single "Data" string part after all the file
                // parts.
                list.add(new StringPart("Data", param_json.toJSONString(), "UTF-8"));
                // The list is copied into an array because MultipartRequestEntity takes a Part[].
                Part[] part = new Part[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    part[i] = list.get(i);
                }
                MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
                post.setRequestEntity(mrp);
                httpclient.executeMethod(post);
                // The reply body is decoded as UTF-8 and parsed as JSON whatever the HTTP status.
                info = new String(post.getResponseBody(), "UTF-8");

                logger.info("Data" + param_json + ",响应：" + info + ",sendurl:" + sendurl);
                JSONObject res = JSONObject.parseObject(info);
                String ResMsg = res.getString("msg");
                String desc = "material";
                String result = "1";
                String time = null;
                String MsgID;
                // Code "0000" makes mmsId the reported id with result "0"; otherwise the error msg
                // is passed in the id slot. The description is always "material".
                if ("0000".equals(res.getString("code"))) {
                    MsgID = res.getString("mmsId");
                    result = "0";
                } else {
                    MsgID = ResMsg;
                }
                Date d = new Date();
                time = fast2.format(d);
                // The five-argument writerNotify also carries local_template, tying the reply back
                // to the local template.
                writerNotify(result, desc, MsgID, time, local_template);
            } else {
                String result = "1";
                String templetId = report.getString("mmsId");
                String status = report.getString("state");
                String reason = report.getString("reason");
                String notifyTime = formatter.format(new Date());
                // State "80" maps to result "2", state "99" to "0", and any other state, including
                // a missing one, to "1".
                if ("80".equals(status)) {
                    result = "2";
                } else if ("99".equals(status)) {
                    result = "0";
                } else {
                    result = "1";
                }
                writerNotify(result, reason, templetId, notifyTime);
            }
        }
        catch (Exception e) {
            // Any failure, including a rejected attachment path or a network error, is logged with
            // the raw message, and no notification is written.
            logger.error("报错" + msg + "_" + e.getMessage(), e);
        }
    }

    /**
     * Resolves base + spid + "/" + filename and rejects it with an IOException when its canonical
     * form falls outside the canonical base folder. For example, a filename of "../../x.jpg"
     * climbs above base and is rejected. The File that is returned is the uncanonicalized path.
     */
    private static File attachmentFile(String base, String spid, String filename) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(base + spid + "/" + filename);
        if (!target.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("附件路径超出目录范围: " + spid + "/" + filename);
        }
        return target;
    }

    /**
     * 替换变量 {$v} ==> #p_1#
     * 
     * @param tempContent
     * @return
     */
    public String replaceAllVar (String tempContent) {
        // Copies the text, replacing each "{$...}" placeholder with "#p_N#", where N comes from
        // varIndex and is then incremented. With varIndex at 1, "Hi {$v1}, code {$v2}" becomes "Hi
        // #p_1#, code #p_2#". Null or empty input returns "".
        String temp = "";
        boolean falg = false;
        boolean isAdd = true;
        if (null != tempContent && !"".equals(tempContent)) {
            char[] chars = tempContent.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The i++ skips the '$'; from here each character is dropped until the closing
                // brace, and the replacement is written only once.
                if (chars[i] == '{' && chars[(i + 1)] == '$') {
                    falg = true;
                    i++;
                }
                if (falg) {
                    if (isAdd) {
                        temp = temp + "#p_" + this.varIndex + "#";
                        isAdd = false;
                        varIndex = Integer.valueOf(varIndex + 1);
                    }
                }
                else {
                    temp = temp + chars[i];
                }
                // The reset comes after the copy step, so the closing '}' itself is dropped as
                // well.
                if (chars[i] == '}') {
                    falg = false;
                    isAdd = true;
                }
            }
        }
        return temp;
    }
}
