/*
 * Handles template notifications for this channel. parseMsg makes sure a token exists, unwraps the
 * message body and dispatches on it. A body with content is a template to register:
 * processSendTemplateNotify turns its mmsbody items into typed entries with resource URLs, signs
 * the request and posts it to the add-template endpoint. It reports the returned vsmsId through
 * writerNotify. A body without content is an audit result, which processRecvTemplateNotify maps
 * from the mobile status to a result code.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsNotifyService extends LogParser {
    Logger logger = LoggerFactory.getLogger(SmsNotifyService.class);

    /**
     * FastDateFormat is thread-safe, so this one instance stamps every notify record.
     */
    private final FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**资源文件夹*/
    private static final String FILE_FOLDER ="/sms-admin/attached/";
    /** 视频文件夹*/
    private static final String FILE_TYPE_VIDEO = "video/";
    /** 图片文件夹*/
    private static final String FILE_TYPE_IMG = "image/";
    /** MEDIA文件夹*/
    private static final String FILE_TYPE_MEDIA = "media/";
    /** 资源服务器地址**/
    private static final String BORUI_0406_RESOURCE_IP = SystemMessage.getString("borui_0406_server");
    /** 模板新增的url地址**/
    private static final String ADD_TEMPLATE_PATH = "/api/sdk/v1/addVsms";

    @Override
    public void parseMsg(String s) {

        // Runs before parsing so that the add-template request further down finds a token for this
        // channel.
        MySignUtil.Instance.initTokenContainer(this.getChannelId(),this.param);

        long startTime = System.currentTimeMillis();
        JSONObject msgJson = JSONObject.parseObject(s);

        String body = msgJson.getString("body");
        JSONObject bodyJson = JSONObject.parseObject(body);
        String localTemplate = bodyJson.getString("local_template");
        String spid = bodyJson.getString("spid");
        String data = bodyJson.getString("content");

        // The choice rests on content alone: any body without a non-empty content field is treated
        // as an audit result, whatever else it carries.
        if (data != null && data.length() > 0){//通知为创建模板
            processSendTemplateNotify(data,spid,localTemplate,this.getChannelId());
        }else {//通知为模板审核结果
            processRecvTemplateNotify(body);
        }

        long time = System.currentTimeMillis() - startTime;
        logger.info("mmsBoRui210406 :: SmsNotifyService处理完成,花费时间:{}ms",time);
    }

    /**
     * Builds and submits one add-template request. The subject names the template, and each
     * mmsbody item becomes a Body entry. The whole content object is serialized into a JSON string
     * held in the content field, and only then is the request signed, so the signature covers that
     * string.
     */
    private void processSendTemplateNotify(String data, String spId, String localTemplate,String channelId){

        JSONObject dataJson = JSONObject.parseObject(data);

        NotifyParams notifyParams = new NotifyParams();
        notifyParams.setName(dataJson.getString("subject"));
        notifyParams.setChannel("1001");
        notifyParams.setTs(System.currentTimeMillis() / 1000);
        String notifyUrl = this.param.getString("tempNotifyUrl");
        logger.info("模板通知的URL："+notifyUrl);
        notifyParams.setNotifyUrl(notifyUrl);
        String signature = null;//签名
        //处理内容列表
        List<Map<String,String>> contentList = new LinkedList<>();


        JSONArray mmsbody = dataJson.getJSONArray("mmsbody");
        List<NotifyContentParams.Body> contentBodyList = new LinkedList<>();
        /**
         * [{"type":"txt","body":"IN-连锁酒店业，春节将至，嗨起来："},
         * {"type":"image","body":"Hi.jpg"},{"type":"video","body":"TestVideo1.mp4"}]
         */
        for (Object obj : mmsbody){
            JSONObject mmsBodyJson = (JSONObject) obj;
            System.out.println("当前的mmsbody:"+mmsBodyJson.toJSONString());
            String body = null;
            String contentType = null;
            String extType = null;
            String bodyType = null;

            String bodyJsonString = mmsBodyJson.getString("body");
            // Text items set the signature from ReplaceSignUtil.hasSign; when there are several
            // text items, the last one's value is kept.
            if ("txt".equals(mmsBodyJson.getString("type"))){
                body = bodyJsonString;
                signature = ReplaceSignUtil.hasSign(body);
                contentType = "text";
                extType = "txt";
                bodyType = "1";
            }else if ("video".equals(mmsBodyJson.getString("type"))){
                StringBuffer buffer = new StringBuffer();
                // The file name becomes a URL under the configured resource server. For spid 100
                // and "TestVideo1.mp4", the body is that server address followed by
                // /sms-admin/attached/video/100/TestVideo1.mp4. extType is the second
                // dot-separated part, "mp4".
                body = buffer.append(BORUI_0406_RESOURCE_IP)
                        .append(FILE_FOLDER)
                        .append(FILE_TYPE_VIDEO)
                        .append(spId).append("/")
                        .append(bodyJsonString).toString();
                contentType = "video";
                extType = bodyJsonString.split("\\.")[1];
                // Resource items use bodyType "0", while text items use "1".
                bodyType = "0";
            }else if ("image".equals(mmsBodyJson.getString("type"))){
                StringBuffer buffer = new StringBuffer();
                body = buffer.append(BORUI_0406_RESOURCE_IP)
                        .append(FILE_FOLDER)
                        .append(FILE_TYPE_IMG)
                        .append(spId).append("/")
                        .append(bodyJsonString).toString();
                contentType = "image";
                extType = bodyJsonString.split("\\.")[1];
                bodyType = "0";
            }else if ("media".equals(mmsBodyJson.getString("type"))){
                StringBuffer buffer = new StringBuffer();
                body = buffer.append(BORUI_0406_RESOURCE_IP)
                        .append(FILE_FOLDER)
                        .append(FILE_TYPE_IMG)
                        .append(spId).append("/")
                        .append(bodyJsonString).toString();
                contentType = "image";
                extType = bodyJsonString.split("\\.")[1];
                bodyType = "0";
            }
            // An item whose type matches no branch still adds an entry, with every field null.
            Map<String,String> contentItem = new TreeMap<>();
            contentItem.put("type",contentType);
            contentItem.put("extType",extType);
            contentItem.put("bodyType",bodyType);
            contentItem.put("body",body);
            contentList.add(contentItem);

            NotifyContentParams.Body contentBody = new NotifyContentParams.Body();
            contentBody.setType(contentType);
            contentBody.setExtType(extType);
            contentBody.setBodyType(bodyType);
            contentBody.setBody(body);
            contentBodyList.add(contentBody);

        }
        NotifyContentParams notifyContentParams = new NotifyContentParams();
        notifyContentParams.setSubject(dataJson.getString("subject"));
        notifyContentParams.setSignature(signature);
        notifyContentParams.setMmsbody(contentBodyList);
        String bodyString = JSONObject.toJSONString(notifyContentParams);
        notifyParams.setContent(bodyString);

        MySignUtil.sign(notifyParams);
        String addTemplateUrl =  this.param.getString("sendurl") + ADD_TEMPLATE_PATH;
        String jsonString = JSONObject.toJSONString(notifyParams);
        JSONObject requestJson = JSONObject.parseObject(jsonString);
        logger.info("请求地址URL:{}请求参数:{}",addTemplateUrl,jsonString);
        Map<String,String> headerMap = new HashMap<>();
        // The header token comes from the shared map and is null if no login for this channel has
        // succeeded.
        headerMap.put("Authorization" ,GetToken.tokens.get(channelId));
        String response = null;
        try {
            response = HttpClientUtil.post(addTemplateUrl,requestJson,"UTF-8",false,headerMap);
        }catch (Exception e){
            logger.error("mmsBoRui0406 > SmsNotifyService :: processSendTemplateNotify => 审核模版请求异常:{}",e.getMessage(),e);
        }
        logger.info("返回数据:{}",response);

        // A null or empty reply, including the case where the post threw, writes no notify record.
        if (response != null && response.length() > 0){
            JSONObject resJson = JSONObject.parseObject(response);
            String code = resJson.getString("ret");
            String msg = "material";
            String date = fastDateFormat.format(new Date());
            // ret "0" records the vsmsId the channel assigned against localTemplate, and any other
            // ret records an empty id. msg is "material" in both cases.
            if ("0".equals(code)){
                String smsId = resJson.getString("vsmsId");
                writerNotify(code, msg,smsId, date,localTemplate);
            }else {
                writerNotify(code, msg, "",date, localTemplate);
            }
        }

    }

    /**
     * Only the mobile status and reason are read from the audit body, and vsmsId identifies the
     * template.
     */
    private void processRecvTemplateNotify(String data) {
        logger.info("接受模版审核通知的参数:{}",data);
        JSONObject bodyJson = JSONObject.parseObject(data);
        String smdId = bodyJson.getString("vsmsId");

        // 移动的审核状态
        String ydState = bodyJson.getString("mobileStatus");
        String ydReason = bodyJson.getString("mobileReason");

        writeState(ydState, ydReason, "移动", smdId);

    }

    /**
     * Maps the channel's status to a result. "3" gives "2" with "移动:审核成功", "4" gives "0" with the
     * reason, and "1" or "2" give "1" with the reason. Any other or missing status writes an empty
     * result and message.
     */
    private void writeState(String state,String reason, String accept,String smsId) {
        String msg = "";
        String result ="";

        if ("3".equals(state)) {
            result = "2";
            msg = accept + ":审核成功";
        }else if ("4".equals(state)){
            result = "0";
            msg = reason;
        }else if ("1".equals(state) || "2".equals(state)){
            result = "1";
            msg = reason;
        }

        writerNotify(result, msg,smsId,fastDateFormat.format(new Date()));
    }


}
