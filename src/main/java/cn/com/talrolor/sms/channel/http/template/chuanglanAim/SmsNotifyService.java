/*
 * Handles the channel's incoming messages in one parseMsg method, which picks one of three routes
 * by what the raw text contains. The first route uploads media or creates a template by POSTing to
 * the sendurl from param, signed with headers from geChuanglantHeader. The second route handles a
 * template audit callback and reports it through writerNotify. The third route handles a media
 * audit callback: it reads the record stored in Redis under the media's multimediaId after a
 * successful upload, so the upload must run before its audit callback can be matched. A static
 * AimTemplateResourceThread, shared by every instance, supplies the fodderIds used when building
 * templates.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglanAim;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.AimTemplateResourceThread;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.MMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;
    private static String csp_file_path = SystemMessage.getString("csp_file_path", "/data/public_send/sync_file/csp_file") + File.separator;
    private static String default_thumbnail = SystemMessage.getString("attached_path") + File.separator + "default_bofang.jpeg";
    private static String mmsFile = SystemMessage.getString("YD5G", "/data/sms/YD5G") + File.separator;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    private MMSChannelChatbotThread channelChatbotThread = null;
    /**
     * Name of the Redis list that receives every final media upload outcome, both failures and
     * audited results.
     */
    private static String aim_resource_report = "aim_resource_report";

    /**
     * Created lazily by the first parseMsg call. Its template map resolves fodderIds by a key of
     * the form template_channel_md5.
     */
    private static AimTemplateResourceThread aimTemplateResourceThread;

	@Override
	public void parseMsg(String msg) {
		try {
            logger.info("msg:" + msg);
			JSONObject body = JSONObject.parseObject(msg);
            if (aimTemplateResourceThread == null) {
                aimTemplateResourceThread = new AimTemplateResourceThread();
            }
            // This is a plain substring test on the raw text, so any message that contains both
            // words anywhere takes this route.
            if (msg.contains("content") && msg.contains("reportType")) {
                //aim上报素材或模板
                JSONObject report = JSONObject.parseObject(body.getString("body"));
                String reportType = report.getString("reportType");
                String spid = report.getString("spid");
                String channelid = report.getString("channelid");
                String local_template = report.getString("local_template");
                String title = report.getString("name");
                String content = report.getString("content");
                String sendUrl = param.getString("sendurl");
                // A missing reportType throws here, and the catch at the end of the method logs
                // it. Any value other than "resource" is treated as a template creation.
                if (reportType.equals("resource")) {
                    //上报素材
                    sendUrl += "/api/v3/material/upload";
                    // content is a JSON array of files, and each file is uploaded with its own
                    // POST.
                    JSONArray contents = JSONArray.parseArray(content);
                    logger.info("contents:"+contents);
                    for (int i = 0; i < contents.size(); i++) {
                        long b = System.currentTimeMillis();
                        JSONObject item = contents.getJSONObject(i);

                        String type = item.getString("type");
                        String source = item.getString("name");
                        String imageRate = item.getString("imageRate");
                        String md5  = item.getString("md5");

                        // The ratio falls back to oneToOne and is sent only for image items,
                        // matched case-insensitively.
                        if (StringUtil.isNullOrEmpty(imageRate)){
                            imageRate = "oneToOne";
                        }
                        JSONObject json_param = new JSONObject();
                        json_param.put("resourceType",type);
                        json_param.put("fileUrl",source);
                        if(type.equalsIgnoreCase("image")) {
                            json_param.put("imageRate", imageRate);
                        }
                        // The headers are rebuilt for every call, so each upload carries a fresh
                        // nonce, timestamp and signature.
                        String resp = HttpClientUtil.post(sendUrl, json_param, "utf-8",geChuanglantHeader());
                        long e = System.currentTimeMillis();
                        logger.info(spid+","+channelId+",sendurl:" +
                                sendUrl + ",param:" + json_param + ",resp:" + resp + ",t:"+ (e-b)+"ms");
                        // An empty reply counts as a failure: a status-2 record goes to the list,
                        // and the loop moves on to the next file.
                        if (StringUtil.isNullOrEmpty(resp)) {
                            //文件上报aim返回结果为空，应该做失败处理
                            JSONObject uploadInfo = new JSONObject();
                            uploadInfo.put("template",local_template);
                            uploadInfo.put("channelId",channelid);
                            uploadInfo.put("md5",md5);
                            uploadInfo.put("status",2);
                            JedisUtil.lpush(aim_resource_report, new String[]{uploadInfo.toJSONString()});
                            logger.info(spid+","+channelId+",topic:" + aim_resource_report + ",data:" + uploadInfo.toJSONString());
                            continue;
                        }
                        JSONObject resp_json = JSONObject.parseObject(resp);
                        Integer subCode = resp_json.getInteger("subCode");
                        String message = resp_json.getString("message");
                        // Only subCode 0 counts as success. A missing subCode goes to the failure
                        // branch.
                        if (subCode != null && subCode == 0) {
                            //上报成功
                            JSONObject data = resp_json.getJSONObject("data");
                            String multimediaId = data.getString("multimediaId");
                            String fodderId = data.getString("fodderId");
                            JSONObject uploadInfo = new JSONObject();
                            uploadInfo.put("multimediaId",multimediaId);
                            uploadInfo.put("fodderId",fodderId);
                            uploadInfo.put("template",local_template);
                            uploadInfo.put("md5",md5);
                            uploadInfo.put("channelId",channelid);
                            // A success is not pushed yet. It is stored under its multimediaId
                            // until the audit callback in the last route adds a status and pushes
                            // it.
                            JedisUtil.set(multimediaId, uploadInfo.toJSONString());
                            logger.info(channelid+",topic:" + multimediaId + ",data:" + uploadInfo.toJSONString());
                        } else {
                            JSONObject uploadInfo = new JSONObject();
                            uploadInfo.put("template",local_template);
                            uploadInfo.put("channelId",channelid);
                            uploadInfo.put("md5",md5);
                            uploadInfo.put("status",2);
                            uploadInfo.put("reason",message);
                            // A rejected upload is pushed right away with status 2 and the API's
                            // message as the reason.
                            JedisUtil.lpush(aim_resource_report, new String[]{uploadInfo.toJSONString()});
                            logger.info(channelid+",topic:" + aim_resource_report + ",data:" + uploadInfo.toJSONString());
                        }
                    }
                } else {
                    // Template route: content is the template JSON, and a non-empty name replaces
                    // its tplName.
                    JSONObject contents = JSONObject.parseObject(content);
                    logger.info("contents:"+contents);
                    sendUrl += "/api/v3/template/create";
                    if (!StringUtil.isNullOrEmpty(title)) {
                        contents.put("tplName", title);
                    }
                    JSONArray pages = contents.getJSONArray("pages");
                    long b = System.currentTimeMillis();

                    // Every content item on every page is rewritten in place before the whole
                    // template is posted.
                    for (int i = 0; i < pages.size(); i++) {
                        JSONObject page = pages.getJSONObject(i);
                        JSONArray page_contents = page.getJSONArray("contents");
                        for (int i1 = 0;i1<page_contents.size();i1++) {
                            JSONObject page_content_item = page_contents.getJSONObject(i1);
                            String actionType = page_content_item.getString("actionType");
                            if (!StringUtil.isNullOrEmpty(actionType)) {
                                if (actionType.equals("OPEN_APP")) {
                                    JSONObject action = page_content_item.getJSONObject("action");
                                    String packageName = action.getString("packageName");
                                    // A packageName held as a plain string is wrapped into an
                                    // array, e.g. "com.app" becomes ["com.app"]. Text that already
                                    // starts with "[" is left as it is.
                                    if (!packageName.startsWith("[")) {
                                        JSONArray tmp = new JSONArray();
                                        tmp.add(packageName);
                                        action.put("packageName",tmp);
                                    }
                                }
                            }

                            String type = page_content_item.getString("type");
                            if (type.equals("image") || type.equals("video")) {
                                // The value is discarded, but a missing srcType throws here and
                                // aborts the whole message.
                                page_content_item.getInteger("srcType").intValue();
                                String src = page_content_item.getString("src");
                                String md5 = MD5Util.getMD5(src);
                                // The key uses the channelId field rather than the report's
                                // channelid, e.g. "t1_c9_<md5 of src>". If no entry exists,
                                // fodderId is null and src is set to null.
                                String fodderId = (String) aimTemplateResourceThread.template.get(local_template + "_" + channelId + "_" + md5);
                                logger.info("执行替换：fodderId" + fodderId+",key:"+local_template + "_" + channelId + "_" + md5);
                                // The media's source is replaced by the fodderId from the earlier
                                // upload, marked with srcType 1.
                                page_content_item.put("srcType",1);
                                page_content_item.put("src",fodderId);
                            }
                        }
                    }
                    String resp = HttpClientUtil.post(sendUrl, contents.toJSONString(), "utf-8",geChuanglantHeader());
                    long e = System.currentTimeMillis();
                    logger.info(spid+","+channelId+", sendurl:" +
                            sendUrl + ",param:" + contents + ",resp:" + resp + ",t:"+ (e-b)+"ms");
                    String desc = "material";
                    String msgId = "";
                    String result = "0";
                    String aim = "aim:";
                    String new_reportTime = fdt.format(new Date());
                    // A non-JSON reply fails here, and no notify record is written.
                    JSONObject jsonObject = StringUtil.isNullOrEmpty(resp) ? null : JSONObject.parseObject(resp);
                    Integer subCode = jsonObject == null ? null : jsonObject.getInteger("subCode");
                    // On success the notify carries the new tplId with result "0". Otherwise it
                    // carries result "2" and the API's message, or an empty string when the reply
                    // was empty.
                    if (subCode != null && subCode == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        msgId = data.getString("tplId");
                        result = "0";
                    } else {
                        result = "2";
                        msgId = jsonObject == null ? "" : jsonObject.getString("message");
                    }

                    // The outcome is passed on as "aim:0" or "aim:2" together with the local
                    // template name.
                    writerNotify(aim+result,desc,msgId,new_reportTime,local_template);
                }
                return;
            }
			if (body.getString("body") == null || body.getString("body") == null) return;
			String report_str = body.getString("body");
            JSONObject report = JSONObject.parseObject(report_str);
            // A body whose text contains "tplId" is treated as a template audit callback.
            if (report_str.contains("tplId")) {
                JSONObject msgBody = report.getJSONObject("msgBody");
                String tplId = msgBody.getString("tplId");
                String auditState = msgBody.getString("auditState");
                String tplState = msgBody.getString("tplState");
                // A missing factoryInfoList makes the loop throw, and the message is then only
                // logged.
                JSONArray jsonArray = msgBody.getJSONArray("factoryInfoList");
                // Each vendor flag starts at "1" and becomes "0" only when that vendor reports
                // state "1".
                String huawei = "1";
                String xiaomi = "1";
                String vivo = "1";
                String oppo = "1";
                String honor = "1";
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String factoryType = item.getString("factoryType");
                    String state = item.getString("state");

                    if (factoryType.equalsIgnoreCase("huawei")) {
                        if ("1".equals(state)) {
                            huawei = "0";
                        }
                    }
                    if (factoryType.equalsIgnoreCase("xiaomi")) {
                        if ("1".equals(state)) {
                            xiaomi = "0";
                        }
                    }
                    if (factoryType.equalsIgnoreCase("vivo")) {
                        if ("1".equals(state)) {
                            vivo = "0";
                        }
                    }
                    if (factoryType.equalsIgnoreCase("oppo")) {
                        if ("1".equals(state)) {
                            oppo = "0";
                        }
                    }
                    if (factoryType.equalsIgnoreCase("honor")) {
                        if ("1".equals(state)) {
                            honor = "0";
                        }
                    }
                }
                // The flags form five characters in the fixed order huawei, xiaomi, vivo, oppo,
                // honor. For example, if only huawei and vivo approve, the result is "01011".
                String factory = huawei + xiaomi + vivo + oppo + honor;
                String desc = msgBody.getString("auditDesc");
                String msgId = tplId;
                String result = "0";
                String aim = "aim:";
                String new_reportTime = fdt.format(new Date());
                // Audit success ("1") needs auditState "2" and tplState "1" together. Note that
                // this route uses "1" for success, while template creation uses "0".
                if ("2".equals(auditState) && "1".equals(tplState)) {
                    //成功，返回包含成功多少运营商的运营商
                    result = "1";
                } else {
                    result = "2";
                }
                // The id field joins the flags and the template id, e.g. "01011:T123".
                writerNotify(aim+result,desc,factory +":" + msgId,new_reportTime);
                return;
            }
			// Any other body is treated as a media audit callback, where "data" carries the id the
			// upload record was stored under.
			String code = report.getString("code");
			String message = report.getString("msg");
            String data = report.getString("data");
            String auditStatus = report.getString("auditStatus");
            report.getString("auditOpinion");
            String fileUrl = report.getString("fileUrl");
            String reportInfo = JedisUtil.get(data);
            if (!StringUtil.isNullOrEmpty(reportInfo)) {
                JSONObject uploadInfo = JSONObject.parseObject(reportInfo);
                // Status becomes 1 only when both code and auditStatus are "0". A missing code or
                // auditStatus throws.
                if (code.equals("0") && auditStatus.equals("0")) {
                    uploadInfo.put("status",1);
                } else {
                    uploadInfo.put("status",2);
                }
                // The audited fileUrl and message are added to the stored upload record, which is
                // then pushed to the outcome list.
                uploadInfo.put("fileUrl", fileUrl);
                uploadInfo.put("reason",message);
                JedisUtil.lpush(aim_resource_report, new String[]{uploadInfo.toJSONString()});
                logger.info(channelId+",topic:" + aim_resource_report + ",data:" + uploadInfo.toJSONString());
            } else {
                // A callback with no matching stored record is only logged, and nothing is pushed.
                logger.info(channelId+", aim upload info not found! msg:" + msg);
            }
        } catch (Exception e) {
			// Every failure in any route ends here: it is logged with the raw message and not
			// rethrown.
			logger.error(msg + "_" + e.getMessage(),e);
		}
	}


    /**
     * Builds the signed request headers. The signature is SHA-256 over appSecret followed by the
     * values of appId, nonce and timestamp.
     */
    private Map<String, String> geChuanglantHeader(){

        // The TreeMap sorts keys alphabetically, which fixes the value order in the signed string
        // as appId, nonce, timestamp.
        Map<String, String> treeMap = new TreeMap<String, String>();
        // The nonce is a random UUID with its dashes removed, giving 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The timestamp is in whole seconds, not milliseconds.
        String timestamp = System.currentTimeMillis() / 1000 + "";

        String app_id = param.getString("appId");
        String appSecret = param.getString("appSecret");

        treeMap.put("nonce", nonce);
        treeMap.put("timestamp", timestamp);
        treeMap.put("appId", app_id);
        StringBuilder sb = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> it = treeMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String value = entry.getValue();
            sb.append(value);
        }
        String sign = getSHA256( appSecret + sb.toString());
        // The signature and Content-Type are added after signing, so neither is part of the signed
        // string.
        treeMap.put("signature", sign);
        treeMap.put("Content-Type","application/json;charset=utf-8");
        logger.info("初始化请求头: header:" + treeMap);
        return treeMap;
    }

    /**
     * sha-256摘要，返回小写hex字符串
     */
    private String getSHA256(String str) {
        MessageDigest messageDigest;
        String encodeStr = "";
        try {
            // If SHA-256 is unavailable, the method returns null and the header's signature is
            // null.
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
            encodeStr = toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return encodeStr;
    }

    /**
     * byte数组转hex字符串
     */
    private String toHex(byte[] bytes) {
        // Builds two hex characters per byte.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // A negative byte is sign-extended to an int, so it yields eight characters: -100
            // gives "ffffff9c", and the substring keeps "9c".
            String tmp = Integer.toHexString(b);
            // Values 0 to 15 yield one character and get a leading zero, e.g. 10 gives "0a".
            if (tmp.length() == 1) {
                sb.append("0");
            } else if (tmp.length() == 8) {
                tmp = tmp.substring(6);
            }
            sb.append(tmp);
        }
        return sb.toString().toLowerCase(Locale.getDefault());
    }
}
