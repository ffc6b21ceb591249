/*
 * Handles two kinds of incoming JSON messages. If the inner body has "content", parseMsg builds an
 * MMS template from its frames (text, video, image, media). It uploads the attachments together
 * with a JSON "Data" part as a multipart POST to the audit submit path, looks up the remote sign
 * id and records the reply through writerNotify with desc "material". Any other message is treated
 * as an audit callback: state 80 maps to result "2", state 99 to "0" and everything else to "1".
 * The instance field varIndex links parseMsg and replaceAllVar, so placeholder numbers keep
 * counting across every text frame of one template.
 */
package cn.com.talrolor.sms.channel.http.template.mmsDongXin;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MMSTemplateReadThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Path;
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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Formats audit-callback notify times as 14 digits, while fast2 formats submit-result times
     * with separators.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;
    /**
     * Created from the channelid of the first content message and reused for every later message,
     * whatever channelid those carry.
     */
    private MMSTemplateReadThread templateReadThread = null;
    Integer varIndex = 1;

    public void parseMsg(String msg) {
        String info = null;
        try {
            logger.info("msg:" + msg);
            // The wrapper's "body" is itself a JSON string, so it is parsed a second time to get
            // the report.
            JSONObject body = JSONObject.parseObject(msg);
            String bodyStr = body.getString("body");
            JSONObject report = JSONObject.parseObject(bodyStr);
            // The presence of "content" selects the template-submit branch; its absence means an
            // audit callback.
            if (report.getString("content") != null) {
                String channelId = report.getString("channelid");
                if (templateReadThread == null) {
                    templateReadThread = new MMSTemplateReadThread(channelId);
                }
                // 初始化POST方式参数
                HttpClient httpclient = new HttpClient();
                String sendurl = param.getString("sendurl");
                sendurl += "/api/mms/auditSubmit";
                PostMethod post = new PostMethod(sendurl);
                post.getParams().setParameter("http.protocol.content-charset", "UTF-8"); // 设置请求编码

                String appKey = param.getString("appKey");
                String secret = param.getString("secret");
                String sync = param.getString("sync");
                String content = report.getString("content");
                String spid = report.getString("spid");
                String local_template = report.getString("local_template");
                // subject becomes the title, and mmsbody is an array of frames, each with a type
                // and a body.
                JSONObject contents = JSONObject.parseObject(content);
                String name = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                JSONArray jsonContent = JSONArray.parseArray(mmsContent);
                JSONObject param_json = new JSONObject();
                JSONArray mmsbody = new JSONArray();
                List<Part> list = new ArrayList<Part>();
                String sign = null;
                // Reset before the loop so the first placeholder is #p_1#, even if an earlier call
                // stopped on an exception before the reset after the loop.
                varIndex=1;
                for (int i = 0; i < jsonContent.size(); i++) {
                    JSONObject contentA = jsonContent.getJSONObject(i);
                    // Frames are numbered "1-v" from the frame position, so the third frame is
                    // "1-3"; frames of an unknown type are skipped but still use up a number.
                    int v = i + 1;
                    if ("txt".equals(contentA.getString("type"))) {
                        String txtContent = contentA.getString("body");
                        if (contentA.getString("body").contains("{" + "$v")) {
                            txtContent = replaceAllVar(txtContent);
                        }
                        // If several text frames carry a 【】 sign, each one is stripped from its
                        // text, and the sign from the last of them is used to look up signId.
                        if (txtContent.contains("【")) {
                            sign = ReplaceSignUtil.hasSign(txtContent);
                            txtContent = txtContent.replace(sign, "");
                        }
                        JSONObject ContentFile = new JSONObject();
                        ContentFile.put("frame", "1-" + v);
                        ContentFile.put("text", txtContent);
                        mmsbody.add(ContentFile);
                    } else if ("video".equals(contentA.getString("type"))) {
                        JSONObject ContentFile = new JSONObject();
                        String filename = contentA.getString("body");
                        ContentFile.put("frame", "1-" + v);
                        ContentFile.put("fileName", filename);
                        // An IllegalArgumentException from resolveAttachment goes to the outer
                        // catch, so nothing is posted and no notify is written.
                        File send_file = resolveAttachment(file_video, spid, filename);
                        list.add(new FilePart(send_file.getName(), send_file));
                        // Only video frames also put the File object under "body" in the Data
                        // JSON.
                        ContentFile.put("body", send_file);
                        mmsbody.add(ContentFile);
                    } else if ("image".equals(contentA.getString("type"))) {
                        JSONObject ContentFile = new JSONObject();
                        String filename = contentA.getString("body");
                        ContentFile.put("frame", "1-" + v);
                        ContentFile.put("fileName", filename);
                        File send_file = resolveAttachment(file_image, spid, filename);
                        list.add(new FilePart(send_file.getName(), send_file));
                        mmsbody.add(ContentFile);
                    } else if ("media".equals(contentA.getString("type"))) {
                        JSONObject ContentFile = new JSONObject();
                        String filename = contentA.getString("body");
                        ContentFile.put("frame", "1-" + v);
                        ContentFile.put("fileName", filename);
                        File send_file = resolveAttachment(file_media, spid, filename);
                        list.add(new FilePart(send_file.getName(), send_file));
                        mmsbody.add(ContentFile);
                    }

                }
                varIndex=1;
                Long ts = System.currentTimeMillis();
                // The sign id comes first from the template thread's map, trimmed, and then from
                // the Redis hash "mms_pass_sign" under "<sign>_<channelId>"; if both are blank the
                // method returns without posting or writing a notify.
                String signId = StringUtils.trim(templateReadThread.template.get(sign));
                if(StringUtils.isBlank(signId)) {
                    signId=JedisUtil.hget("mms_pass_sign",sign+"_"+getChannelId());
                }
                if(StringUtils.isBlank(signId)) {
                    logger.error(sign+"：远程签名id为空");
                    return ; 
                }
                // The authenticator is the MD5 of appKey, the millisecond ts and secret joined
                // together; ts is also sent as a string.
                String authenticator = MD5Util.getMD5(appKey + ts + secret);
                param_json.put("appKey", appKey);
                param_json.put("authenticator", authenticator);
                param_json.put("ts", ts + "");
                param_json.put("title", name);
                param_json.put("signId", signId);
                param_json.put("sync", sync);
                param_json.put("content", mmsbody);
                // The Data part goes after the file parts, which are in frame order.
                StringPart sbody = new StringPart("Data", param_json.toJSONString(), "UTF-8");
                list.add(sbody);
                Part[] part = new Part[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    part[i] = list.get(i);
                }
                MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
                post.setRequestEntity(mrp);
                httpclient.executeMethod(post);
                info = new String(post.getResponseBody(), "UTF-8");
                logger.info("Data" + param_json+",响应："+info+",sendurl:"+sendurl);
                JSONObject res = JSONObject.parseObject(info);
                String ResMsg = res.getString("msg");
                String desc = "material";
                String result = "1";
                String time = null;
                String MsgID;
                // Code "0000" puts mmsId in the id slot with result "0"; on failure the msg text
                // goes into that slot instead.
                if ("0000".equals(res.getString("code"))) {
                    MsgID = res.getString("mmsId");
                    result = "0";
                } else {
                    MsgID = ResMsg;
                }
                Date d = new Date();
                time = fast2.format(d);
                writerNotify(result, desc, MsgID, time, local_template);
            } else {
                String result = "1";
                String templetId = report.getString("mmsId");
                String status = report.getString("state");
                String reason = report.getString("reason");
                String notifyTime = formatter.format(new Date());
                // Example: state "99" writes result "0", state "80" writes "2", and any other
                // state, including null, writes "1".
                if ("80".equals(status)) {
                    result = "2";
                } else if ("99".equals(status)) {
                    result = "0";
                } else {
                    result = "1";
                }
                writerNotify(result, reason, templetId, notifyTime);
            }
        } catch (Exception e) {
            logger.error("报错" + msg + "_" + e.getMessage(), e);
        }

    }

    /**
     * Joins base, spid and filename, normalizes both absolute paths and rejects a target that lies
     * outside base or is base itself, e.g. spid "s1" with filename "../../x" resolves above the
     * type folder and throws.
     */
    private static File resolveAttachment(String base, String spid, String filename) {
        File target = new File(base + spid + "/" + filename);
        Path basePath = new File(base).getAbsoluteFile().toPath().normalize();
        Path targetPath = target.getAbsoluteFile().toPath().normalize();
        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            throw new IllegalArgumentException("invalid attachment path: " + spid + "/" + filename);
        }
        return target;
    }

    /**
     * Replaces each {$...} span with "#p_N#", taking N from varIndex and increasing it once per
     * span, e.g. "Hi {$a}, {$b}" with varIndex 1 gives "Hi #p_1#, #p_2#" and leaves varIndex at 3;
     * null or empty input returns "".
     */
    public String replaceAllVar(String tempContent) {
        String temp = "";
        boolean falg = false;
        boolean isAdd = true;
        if (null == tempContent || "".equals(tempContent)) {
            return temp;
        }
        char[] chars = tempContent.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // On a "{$" pair the index moves to the '$', so neither character is copied; a '{' not
            // followed by '$' is copied as-is.
            if (chars[i] == '{' && chars[i + 1] == '$') {
                falg = true;
                i = i + 1;
            }
            if (falg) {
                   if (isAdd) {
                    temp += "#p_" + varIndex + "#";
                    isAdd = false;
                    varIndex++;
                }
            } else {
                temp += chars[i];
            }
            // The closing '}' is checked after the skip logic, so it is dropped too; a span that
            // is never closed drops the rest of the text.
            if (chars[i] == '}') {
                falg = false;
                isAdd = true;
            }
        }
        return temp;
    }

}
