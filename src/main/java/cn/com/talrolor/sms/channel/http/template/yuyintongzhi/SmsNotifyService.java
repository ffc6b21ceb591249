/*
 * Parses queued notification messages about voice templates for this channel. A report that
 * carries content submits a new template. It first ensures a token exists, then uploads the
 * subject, the token and the media file as multipart to sendurl plus /api/template_file. The
 * returned template_sn is recorded through writerNotify together with the local template id. Any
 * other non-empty report is read as a review status and mapped to a result code. replaceAllVar and
 * getAllVars rewrite {$...} placeholders and share the varIndex counter.
 */
package cn.com.talrolor.sms.channel.http.template.yuyintongzhi;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    private static Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);
    // Channels whose token refresh thread has been started.
    private static final Set<String> tokenThreads = ConcurrentHashMap.newKeySet();
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * Media files are resolved under the attached_path setting as media/<spid>/<name>.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "media" + File.separator;
    /**
     * {"Describe":"达到系统模板数量上限","MsgID":"vk0rt72t9m0n4o869h41","Date":"20221010151312","CheckState":"3","Reason":"达到系统模板数量上限","channelId":"VK"}
     * {"Describe":"审核通过","Date":"20221014120115","CheckState":"0","MsgID":"9927973","Reason":"审核通过","channelId":"MB"}
     */

    @Override
    public void parseMsg(String msg) {

        String info = null;

        try {
            logger.info("msg:"+msg);
            JSONObject body = JSONObject.parseObject(msg);
            // The outer message wraps the actual report as a JSON string under body.
            JSONObject report = JSONObject.parseObject(body.getString("body"));

            String sendurl = param.getString("sendurl");

            // Reports carrying content are template submissions. The rest go to the review-status
            // branch.
            if(report.getString("content") != null &&  report.getString("content") != null){
                //{"content":"{\"extdata\":\"\",\"subject\":\"自主报备新模板1014v2\",\"mmsbody\":[{\"type\":\"media\",\"body\":\"2dcc228f-2202-46db-a1e1-5d543f4fdf52.mp4\"}]}","gateway_msgid":"202210141159581693200101","spid":"20221014115958pAjMb","channelid":"VK","report_time":"20221014120003","local_template":"VK20221014115958replace1693200101","report_json":"[{\"templatesid\":\"","status":"6"}
                String channelId = report.getString("channelid");

                //初始化短信续签token
                if(null == GetToken.tokens.get(channelId) || "".equals(GetToken.tokens.get(channelId))){
                    try {
                        String accessKeyId = param.getString("accessKeyId");
                        String accessKeySecret = param.getString("accessKeySecret");
                        String send_url = param.getString("sendurl") + "/api/token";
                        GetToken getToken = new GetToken(accessKeyId, accessKeySecret, send_url,channelId);
                        // login runs on every message while the token is missing, but
                        // tokenThreads.add returns true only once per channel. If login throws,
                        // the channel is not added, and a later message tries again.
                        getToken.login();
                        if (tokenThreads.add(channelId)) getToken.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                HttpClient httpclient = new HttpClient();
                sendurl = sendurl + "/api/template_file";
                PostMethod post = new PostMethod(sendurl);
                post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");

                String content = report.getString("content");
                String spid = report.getString("spid");
                //VK20221014115958replace1693200101
                String local_template = report.getString("local_template");
                JSONObject contents = JSONObject.parseObject(content);
                String Subject = contents.getString("subject");
                String mmsContent = contents.getString("mmsbody");
                JSONArray jsonContent  = JSONArray.parseArray(mmsContent);
                // Slot 0 holds the name, slot 1 the token and slot 2 the voice file. Slot 2 takes
                // the last media entry in mmsbody and stays null when there is none.
                Part[] part = new Part[3];
                for(int i=0;i<jsonContent.size();i++){
                    JSONObject contentA = jsonContent.getJSONObject(i);

                    if("media".equals(contentA.getString("type"))){
                        // resolveMediaFile throws when the path leaves the media folder. The
                        // message then ends in the outer catch and no notify is written.
                        File send_file = resolveMediaFile(spid, contentA.getString("body"));
                        part[2] = new FilePart("voicefile", send_file);
                    }
                }
                String token = GetToken.tokens.get(channelId);
                part[0] = new StringPart("name", Subject, "UTF-8");
                part[1] = new StringPart("token", token,"UTF-8");
                MultipartRequestEntity mrp = new MultipartRequestEntity(part, post.getParams());
                post.setRequestEntity(mrp);
                httpclient.executeMethod(post);
                info = new String(post.getResponseBody(), "UTF-8");
                logger.info("响应：" + info);
                //{"msg":"success","code":"0","data":{"template_sn":"100148696788932108816","status":"2"}}
                JSONObject res = JSONObject.parseObject(info);
                String ResMsg = res.getString("msg");
                String MsgID;
                String desc = "material";
                String result = "1";
                String time = null;
                // Code "0" gives result 0, with template_sn as the id and the current time.
                // Otherwise the reply's msg text is written in place of the id, and time stays
                // null.
                if("0".equals(res.getString("code"))){
                    JSONObject data = res.getJSONObject("data");
                    MsgID = data.getString("template_sn");
                    Date d = new Date();
                    time = fdt.format(d);
                    result = "0";
                }else{
                    MsgID = ResMsg;
                }
                writerNotify(result, desc, MsgID, time, local_template);
            }else if (report.size() > 0){

                String reportTime = report.getString("Date");
                String MsgID = report.getString("MsgID");
                String CheckState = report.getString("CheckState");
                String Reason = report.getString("Reason");

                // The report time defaults to now. A Date in either yyyyMMddHHmmss or yyyy-MM-dd
                // HH:mm:ss is rewritten as yyyyMMddHHmmss.
                String new_reportTime = fdt.format(new Date());
                if (null != reportTime && !"".equals(reportTime)) {
                    Date d = DateUtils.parseDate(reportTime, new String[] { "yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss" });
                    new_reportTime = fdt.format(d);
                }
                String desc = Reason;
                String result = "1";
                // CheckState 10 maps to 2 and 0 maps to 0. Anything else, including null, maps to
                // 1.
                if("10".equals(CheckState)){
                    result = "2";
                }else if("0".equals(CheckState)){
                    result = "0";
                }else{
                    result = "1";
                }
                writerNotify(result, desc, MsgID, new_reportTime);
            }

        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix check, so a name such as
     * ../x is rejected.
     */
    private static File resolveMediaFile(String spid, String name) throws IOException {
        File send_file = new File(file_video + spid + "/" + name);
        File base = new File(file_video).getCanonicalFile();
        if (!send_file.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("media file outside media folder: " + spid + "/" + name);
        }
        return send_file;
    }

    //尝试全部替换
    Integer varIndex = 1;
    /**
     * Replaces each {$...} placeholder with $vN$, numbered from 1, and drops the text inside the
     * braces. For example, "Hi {$name}, code {$c}" becomes "Hi $v1$, code $v2$". A '{' not
     * followed by '$' is copied as is. varIndex is reset to 1 before returning, so each call
     * numbers from 1.
     */
    public String replaceAllVar(String tempContent){
        String temp = "";
        boolean falg = false;
        boolean isAdd=true;
        if(null == tempContent || "".equals(tempContent)){
            varIndex = 1;
            return temp;
        }
        char[] chars = tempContent.toCharArray();
        for(int i=0;i<chars.length;i++){
            if(chars[i] == '{' && i + 1 < chars.length && chars[i+1] == '$' ){
                falg = true;
                i++;//i往后移一位
            }
            if(falg){
                if(isAdd){
                    temp+= ("$v"+varIndex+"$");
                    isAdd=false;
                    varIndex++;
                }

            }else{
                temp+=chars[i];
            }
            if(chars[i] == '}'){//变量结束就恢复标志。可以知道下一个是否是变量
                falg = false;
                isAdd = true;
            }
        }

        varIndex = 1;
        return temp;
    }

    /**
     * Lists the names the same numbering would give, comma-separated with no trailing comma. For
     * example, "Hi {$name}, code {$c}" gives "v1,v2". Null or empty input gives "".
     */
    public String getAllVars(String tempContent){
        String temp = "";
        boolean falg = false;
        boolean isAdd=true;
        if(null == tempContent || "".equals(tempContent)){
            varIndex = 1;
            return temp;
        }
        char[] chars = tempContent.toCharArray();
        for(int i=0;i<chars.length;i++){
            if(chars[i] == '{' && i + 1 < chars.length && chars[i+1] == '$' ){
                falg = true;
                i++;//i往后移一位
            }
            if(falg){
                if(isAdd){
                    temp+= ("v"+varIndex+",");
                    isAdd=false;
                    varIndex++;
                }

            }
            if(chars[i] == '}'){//变量结束就恢复标志。可以知道下一个是否是变量
                falg = false;
                isAdd = true;
            }
        }
        if(temp.endsWith(",")){
            temp = temp.substring(0,temp.length()-1);
        }
        varIndex = 1;
        return temp;
    }
}
