/*
 * Handles two kinds of pushes. A message with both "content" and "body" is a template upload. Its
 * frames are converted to the platform's format and its attachment files are resolved under
 * attached_path. A chatbot is chosen by the sign found in the text, and the template is posted
 * with a token. The outcome is written as a notify, and on success the sign is cached in Redis for
 * SmsConnection to read. Any other message is a batch of audit status updates, each written as its
 * own notify. Exceptions in either path are logged with the raw message and end processing.
 */
package cn.com.talrolor.sms.channel.http.template.dianxin5G;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser{
    private static Logger logger=LoggerFactory.getLogger(SmsNotifyService.class);

    private static FastDateFormat fdt  = FastDateFormat.getInstance("yyyyMMddHHmmss");

    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * attached_path is read once at class load. Attachments then live under the video, image or
     * media folder, then under the spId folder.
     */
    private static String file = SystemMessage.getString("attached_path") + File.separator;
    private static String file_video = file + "video" + File.separator;
    private static String file_image = file + "image" + File.separator;
    private static String file_media = file + "media" + File.separator;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Built lazily from the channelid of the first upload and reused for later messages on this
     * instance.
     */
    private MMSChannelChatbotThread channelChatbotThread=null;
    public void parseMsg(String msg){
        logger.info("dianxin5G SmsNotifyService msg:" + msg);

        try{
            //上传附件通知
            if(msg.contains("content") && msg.contains("body")){
                JSONObject body=JSONObject.parseObject(msg);
                JSONObject report=JSONObject.parseObject(body.getString("body"));
                String content =  report.getString("content");
                String spId =  report.getString("spid");
                String channelId =  report.getString("channelid");
                String  local_template =  report.getString("local_template");
                JSONObject   contents = JSONObject.parseObject(content);
                String Subject =  contents.getString("subject");
               String name = contents.getString("name");
                String mmsContent = contents.getString("mmsbody");
                JSONArray  st = JSONArray.parseArray(mmsContent);
                List<File> fileList = new ArrayList<File>();
                JSONArray frames= new JSONArray();
                String sign="";
                JSONObject mmsParam=new JSONObject();
                mmsParam.put("isVable","0");
                // Each mmsbody entry becomes a frame holding one item. An entry of any other type
                // than txt, video, image, audio or media still adds an empty item.
                for(int i=0;i<st.size();i++){
                    JSONObject contentA=st.getJSONObject(i);
                    JSONArray frame=new JSONArray();
                    JSONObject item=new JSONObject();
                    if("txt".equals(contentA.getString("type"))){
                        String txtContent=contentA.getString("body");
                        // A placeholder is rewritten, so "Hi {$name}" becomes "Hi ${name}".
                        // isVable becomes "1" once any text frame has one.
                        if(txtContent.contains("{$")){
                            txtContent=txtContent.replace("{$","${");
                            mmsParam.put("isVable","1");
                        }
                        // sign lives outside the loop. A sign found in one text frame is also
                        // stripped from later text frames, and it decides the chatbot below.
                        if(txtContent.contains("【")&&txtContent.contains("】")){
                            sign= ReplaceSignUtil.hasSign(txtContent);
                        }
                        if(!StringUtil.isNullOrEmpty(sign)){
                            txtContent=txtContent.replace(sign,"");
                        }
                        // Item type codes are "text" for text, "1" for image, "2" for video and
                        // "3" for audio or media.
                        item.put("type","text");
                        item.put("src",txtContent);
                    }else if("video".equals(contentA.getString("type"))){
                        String fileName = contentA.getString("body");
                        // A name that escapes the spId folder throws here. That aborts the whole
                        // message through the outer catch, and no notify is written.
                        File file = resolveAttachment(file_video, spId, contentA.getString("body"));
                        fileList.add(file);
                        item.put("type","2");
                        item.put("src",fileName);
                    }else if("image".equals(contentA.getString("type"))){
                        String fileName = contentA.getString("body");
                        File file = resolveAttachment(file_image, spId, contentA.getString("body"));
                        fileList.add(file);
                        item.put("type","1");
                        item.put("src",fileName);
                    }else if("audio".equals(contentA.getString("type"))||"media".equals(contentA.getString("type"))){
                        String fileName = contentA.getString("body");
                        File file = resolveAttachment(file_media, spId, contentA.getString("body"));
                        fileList.add(file);
                        item.put("type","3");
                        item.put("src",fileName);
                    }
                    frame.add(item);
                    frames.add(frame);
                }

                //根据签名获取chatbot
                if (channelChatbotThread == null) {
                    channelChatbotThread = new MMSChannelChatbotThread(channelId);
                }
                // If no chatbot is mapped to the sign, the upload is skipped and a failed notify
                // is written.
                Map<String,String> chatbot=(Map) channelChatbotThread.template.get(sign);
                if(chatbot==null){
                    writerNotify("1", "material", "no chatbot",fdt.format(new Date()),  local_template);
                    return;
                }
                //合并参数
                mmsParam.put("title",Subject);
                mmsParam.put("frames",frames);
                mmsParam.put("chatbotId",chatbot.get("chatbot"));
                mmsParam.put("isUnsubscribe",param.getString("isUnsubscribe"));
              //发送参数
                Map<String,String> reqParam=new HashMap<String, String>();
                reqParam.put("mmsParam",mmsParam.toJSONString());

                Map<String, List<File>> fileParam=new HashMap<String, List<File>>();
                fileParam.put("files", fileList);
                //发送请求 素材上传
                String sendUrl=param.getString("sendurl")  + "/openservice/mmsTemp/saveTemp";
                Map<String,String> header=new HashMap<String, String>();
                header.put("timestamp",formatter.format(new Date()) );
                String token= getToken();
                if(StringUtil.isNullOrEmpty(token)){
                    writerNotify("1", "material", "no token",fdt.format(new Date()),  local_template);
                }
                header.put("Authorization",token);
                // The multipart request carries a single form field, mmsParam, holding the JSON,
                // with all attachments under "files".
                String resp=HttpClientUtil.postFile2(sendUrl, fileParam, reqParam, header, "utf-8");
                logger.info("url:"+sendUrl+",param:"+reqParam+",fileParam:"+fileParam+",timestamp:"+header.get("timestamp")+",resp:"+resp);
                String MsgID =null;
                String result = "1";
                String desc = "material";
                if(!StringUtil.isNullOrEmpty(resp)){
                    JSONObject res=JSONObject.parseObject(resp);
                    // Code 200 gives "0", and MsgID is the template id from data. Otherwise MsgID
                    // carries the platform's msg, and an empty reply gives "response null". Each
                    // outcome is written with desc "material".
                    int code=res.getInteger("code");
                    if(code==200){
                        result = "0";
                        MsgID  =res.getString("data");
                        //保存模板到redis
                        JedisUtil.set(channelId+"_"+MsgID,sign);
                    }else{
                        MsgID  =res.getString("msg");
                    }
                }else{
                    MsgID = "response null";
                }
                String  new_reportTime = fdt.format(new Date());
                writerNotify(result,desc, MsgID, new_reportTime,local_template);

            }else{

                //状态通知
                String desc = "";
                String result = "1";
                JSONObject  body = JSONObject.parseObject(msg);
                JSONObject report =  JSONObject.parseObject(body.getString("body"));
                JSONArray  respDatas = report.getJSONArray("data");
                // Each element of data is written as a separate notify. result and desc are reset
                // on every pass.
                for(int i = 0;i<respDatas.size();i++){
                    JSONObject  respData = respDatas.getJSONObject(i);
                    String msgID = respData.getString("mmsId");
                    String status =   respData.getString("status");
                    desc = respData.getString("msg");
                    // Status "1" gives result "2" with "审核通过", and "0" gives "0" with the
                    // platform's msg. Any other status gives "1" with "审核中".
                    if("1".equals(status)){
                        result = "2";
                        desc = "审核通过";
                    }else if("0".equals(status)){
                        result = "0";
                    }else{
                        result = "1";
                        desc = "审核中";
                    }
                    String notifyTime = formatter.format(new Date());
                    writerNotify(result,desc, msgID, notifyTime);
                }
            }

        }catch(Exception e){
            logger.error(msg+"_"+e.getMessage(), e);
        }
    }

    /**
     * Canonicalizes the base folder, the spId folder and the target. It rejects the path unless
     * the spId folder lies inside the base and the target lies inside the spId folder, then
     * returns the target without canonicalizing it. Path.startsWith compares whole name
     * components, so ".../sp10/x" is not inside ".../sp1". For example, name "../x.png" resolves
     * directly under the base, outside the spId folder, and throws.
     */
    private static File resolveAttachment(String baseDir, String spId, String name) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File spDir = new File(baseDir + spId).getCanonicalFile();
        File target = new File(baseDir + spId + "/" + name);
        File canonicalTarget = target.getCanonicalFile();
        if (!spDir.toPath().startsWith(base.toPath()) || !canonicalTarget.toPath().startsWith(spDir.toPath())) {
            throw new IllegalArgumentException("invalid attachment path: " + name);
        }
        return target;
    }

    /**
     * Behaves like SmsConnection.getToken. It uses the same Redis key, appKey, caches the token
     * for expires minus 10 minutes, and returns "" on a blank reply, a non-200 code or any
     * exception.
     */
    private String getToken() {
        try{
            String appKey=param.getString("appKey");
            String appSecret=param.getString("appSecret");

            String token= JedisUtil.get(appKey);
            if(!StringUtil.isNullOrEmpty(token)){
                logger.info("get token from redis");
                return token;
            }
            String sendUrl=param.getString("sendurl")  + "/openauth/login";
            Map<String,String> header=new HashMap<String, String>();
            String t = formatter.format(new Date());
            header.put("timestamp",t);
            JSONObject reqParam=new JSONObject();
            reqParam.put("appKey", appKey);
            reqParam.put("appSecret",appSecret);

            String resp= HttpClientUtil.post(sendUrl,reqParam,"utf-8",header);
            logger.info("url:"+sendUrl+",appKey:"+appKey);
            if(StringUtil.isNullOrEmpty(resp)){
                return "";
            }
            JSONObject response=JSONObject.parseObject(resp);
            int code=response.getInteger("code");
            if(code!=200){
                return "";
            }
            JSONObject respData=response.getJSONObject("data");
            int expires=respData.getInteger("expires");

            String respToken = respData.getString("token");
            JedisUtil.set(appKey, respToken, expires - 10, TimeUnit.MINUTES);
            return respToken;
        }catch(Exception e) {
            logger.error("get token error！" + e.getMessage(), e);
        }
        return "";
    }
}
