/*
 * Sends SMS text to phones as RCS chatbot messages over HTTP. A message is only sent once its
 * body, keyed by MD5 in Redis, has been uploaded as an MMS file. sendSms picks the chatbot for the
 * message's sign and applies speed control, then calls sendSmsXml. sendSmsXml calls
 * createRequestmap, which either starts the upload and re-queues the request through MQ, or builds
 * the outbound XML once the stored upload status allows it. The XML is posted with a hashed-token
 * Basic Authorization header, and processResponse records the outcome through writerSubmit.
 * uploadMmsFile writes the upload state, tid→md5 and md5→JSON, into the shared Redis db, and
 * createRequestmap reads the md5 entry back on later attempts.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPstm;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.Entry;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms.Text;
import cn.com.talrolor.sms.channel.http.template.mmsChuanglan.ReplaceUtils;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SMSChannelChatbotThread;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    /**
     * FastDateFormat from Commons Lang is thread-safe, so these static formatters can be shared
     * across sending threads.
     */
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast3 = FastDateFormat.getInstance("yyyyMMdd");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    // 获取天
    public static FastDateFormat fastd= FastDateFormat.getInstance("yyyyMMdd");

    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Root folder for the text and MMS files. The trailing separator lets callers append "text" or
     * "mms" directly.
     */
    private static String csp_file_path=SystemMessage.getString("csp_file_path","/data/public_send/sync_file/csp_file")+File.separator;

    /**
     * Redis database index that holds the md5 and tid upload entries. It defaults to 10 when
     * csp_mms_info_db is not configured.
     */
    private static int redis_db=SystemMessage.getInteger("csp_mms_info_db",10);

    /**
     * Created lazily by the first sendSms call, using that request's channel id. Its template map
     * is looked up by message sign to find the chatbot id and CSP token.
     */
    private SMSChannelChatbotThread smsChannelChatbotThread = null;

    @Override
    public String sendSms(SendRequest sendRequest) {
        // "1" is the failure code returned whenever no send result is produced.
        String result = "1";
        String send_url = "";
        try {
            // Built once per connection instance and reused for every later request.
            if(smsChannelChatbotThread == null) smsChannelChatbotThread = new SMSChannelChatbotThread(sendRequest.getChannelId());
            String apiVersion = param.getString("apiVersion");

            String sign = ReplaceUtils.getSmsSignStr(sendRequest.getContent());
            // A sign with no configured chatbot is recorded as a failure and nothing is sent.
            Map<String, String > chatbot = (Map<String, String>) smsChannelChatbotThread.template.get(sign);
            if(chatbot == null){
                writerSubmit(sendRequest,"1","未找到chatbot","0",false);
                return result;
            }
            String chatbotId = chatbot.get("chatbot");
            String csptoken = chatbot.get("csptoken");

            // A positive configured speed throttles to that rate. Otherwise getSpeed reads the
            // speed from param.
            Integer speed = param.getInteger("speed");
            if(speed != null && speed > 0)
                speedUtil.controlSpeed(speed,param);
            else
                speedUtil.getSpeed(param);
            // The caller number becomes the part of the chatbot id before '@'. For example,
            // "123@botplatform" gives "123".
            sendRequest.setCallMdn(chatbotId.split("@")[0]);
            String chatbotUrl ="sip:"+chatbotId;

            // Builds the group outbound URL in the form
            // sendurl/messaging/group/{apiVersion}/outbound/sip:{chatbotId}/requests.
            send_url = param.getString("sendurl") + "/messaging/group/"+apiVersion+"/outbound/" + chatbotUrl + "/requests";
            return sendSmsXml(send_url,sendRequest,"UTF-8",chatbotId,csptoken);
        } catch (Exception e) {
            log.info("disanfangCSP 发送异常:" + e.getMessage(), e);
            // Any exception, including a chatbot entry missing its "chatbot" value, is recorded as
            // a failure with this description.
            writerSubmit(sendRequest,"1","签名chatbot未配置","0",false);
        }
        return result;
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        // The two-argument createRequestmap in this class returns null. Sending goes through the
        // overload that also takes the chatbot id and token.
        return null;
    }

    /**
     * 构造发送参数；内容尚未上传或上传未完成时返回null
     * @param sendRequest
     * @param chatbotId
     * @param cspToken
     */
    public Map<String,String> createRequestmap(SendRequest sendRequest,String chatbotId, String cspToken){
        log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
        Map<String,String> param_map = new HashMap<String,String>();

        try{
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String spId = sendRequest.getSpId();
            // Drops one trailing comma, so "138...,139...," becomes a two-number list for the
            // split further down.
            if(mdn.endsWith(",")){
                mdn = mdn.substring(0,mdn.lastIndexOf(","));
            }
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix)) {//被叫拼接前缀改
                // srcId keeps callMdn minus its first prefix.length() characters. It is set only
                // when callMdn is longer than the prefix.
                if (callMdn.length() > prefix.length()) {
                    srcId = callMdn.substring(prefix.length());
                }
            }
            String sign = ReplaceUtils.getSmsSignStr(content);

            // Removes every occurrence of the sign. The MD5 cache key therefore depends only on
            // the body, so bodies that are the same under different signs share one upload.
            content = content.replace(sign,"");

            String md5=MD5Util.getMD5(content);

            // 内容上传文档实现
            String fileInfo = JedisUtil.get(redis_db,md5);
            // With no Redis entry, this attempt only prepares and uploads content. Null is
            // returned, so sendSmsXml sends nothing now.
            if(StringUtil.isNullOrEmpty(fileInfo)){//创建文件上传任务
                log.info("md5:"+md5+",no sms buffer start upload");

                // 创建文件并写入文本
                String contentFilePath=csp_file_path+"text"+File.separator+md5+".txt";
                File file=new File(contentFilePath);
                // An existing text file for this MD5 is reused as is, not rewritten.
                if (!file.exists()){//不存在创建文件并写入文本
                    writeContentToLocal(content, file);
                }

                // 创建mms文件
                String mmsFilePath=createMmsFile(file,md5);
                boolean flag=uploadMmsFile(mmsFilePath,chatbotId,cspToken,md5);
                // 多媒体上传失败
                if (!flag)
                {
                    // Upload failure ends the request here as a recorded failure, and no Redis
                    // entry is written.
                    writerSubmit(sendRequest,"1","fileUploadFail","0",false);
                    return null;
                }
                // 发mq通知重发
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("channelId", channelId);
                jsonObject.put("content",sendRequest);
                // Re-queues the request after a successful upload, so a later attempt finds the
                // Redis entry. Unlike the status "0" message below, it carries no type field.
                MQFactory.getInstance().send(jsonObject.toJSONString(), "chatbot_long_sms_resent", "chatbot_long_sms_resent");
                return null;
            }else {// 内容已上传获取多媒体id传送
                log.info("md5:"+md5+",sms buffer:"+fileInfo);
                //发送内容
                JSONObject fileInfo_json=JSONObject.parseObject(fileInfo);
                String status=fileInfo_json.getString("status");
                // Status "2" or "3" ends the request as a failure. Deleting the key makes the next
                // request with this body start a fresh upload.
                if (status.equals("2")||status.equals("3")){ //经过尝试失败或上传失败
                    writerSubmit(sendRequest,"1","fileUploadReject"+status,"0",false);
                    // 删除redis
                    JedisUtil.del(redis_db,new String[]{md5});
                    return null;
                }
                // Status "0" is what uploadMmsFile stores after a 204 reply. The request is put
                // back on the queue, not sent.
                if(status.equals("0")){
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("channelId", channelId);
                    jsonObject.put("content",sendRequest);
                    jsonObject.put("type","sms");
                    MQFactory.getInstance().send(jsonObject.toJSONString(), "chatbot_long_sms_resent", "chatbot_long_sms_resent");
                    log.info("topic:chatbot_long_sms_resent,msg:"+jsonObject.toJSONString());
                    return null;
                }
                // 1可传送
                String mmsFile=fileInfo_json.getString("fileUrl");
                String mmsFileSize=fileInfo_json.getString("size");
                // "&" is replaced first so the ampersands inside the entities added next are not
                // escaped again. For example, "<" becomes "&lt;", not "&amp;lt;".
                content = content.replace("&", "&amp;");
                content = content.replace("<", "&lt;");
                content = content.replace(">", "&gt;");
                content = content.replace("\"", "&quot;");
                String chatbotUrl ="sip:"+chatbotId;
                // The token travels in the map only until sendSmsXml removes it for signing.
                param_map.put("token", cspToken);

                String tmp = sign+content;
                String sendType = param.getString("sendType");
                StringBuilder sbxml = new StringBuilder();
                sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                sbxml.append("<msg:outboundMessageRequest xmlns:msg=\"urn:oma:xml:rest:netapi:messaging:1\">");
                // Every number gets its own destinationAddress with a +86 prefix. The address
                // element repeats the first number only.
                String [] mdns = mdn.split(",");
                sbxml.append("<address>");
                sbxml.append("tel:+86"+mdns[0]);
                sbxml.append("</address>");
                for(int i = 0 ;i<mdns.length;i++){
                    sbxml.append("<destinationAddress>");
                    sbxml.append("tel:+86"+mdns[i]);
                    sbxml.append("</destinationAddress>");
                }
                sbxml.append("<senderAddress>");
                sbxml.append(chatbotUrl);
                sbxml.append("</senderAddress>");
                sbxml.append("<outboundIMMessage>");
                sbxml.append("<conversationID>");
                // conversationID and contributionID are each a fresh random UUID, so no two
                // requests share them.
                sbxml.append(UUID.randomUUID());
                sbxml.append("</conversationID>");
                sbxml.append("<contributionID>");
                sbxml.append(UUID.randomUUID());
                sbxml.append("</contributionID>");
                sbxml.append("<serviceCapability>");
                sbxml.append("<capabilityId>ChatbotSA</capabilityId>");
                // The quotes are written pre-escaped as &quot;, because the bot version string
                // goes into the XML verbatim.
                sbxml.append("<version>+g.gsma.rcs.botversion=&quot;#=1&quot;</version>");
                sbxml.append("</serviceCapability>");
                sbxml.append("<reportRequest>Delivered</reportRequest>");
                sbxml.append("<reportRequest>Failed</reportRequest>");
                sbxml.append("<reportRequest>Interworking</reportRequest>");
                sbxml.append("<storeSupported>false</storeSupported>");
                // sendType "sms" sends the sign plus the escaped body as plain text. Any other
                // value wraps them in a general-purpose card, with the sign as title and the body
                // as description.
                if("sms".equals(sendType)){
                    sbxml.append("<contentType>text/plain</contentType>");
                    sbxml.append("<bodyText>");
                    sbxml.append(tmp);
                    sbxml.append("</bodyText>");
                }else{
                    sbxml.append("<contentType>application/vnd.gsma.botmessage.v1.0+json</contentType>");
                    sbxml.append("<bodyText>");
                    String cardBody="<![CDATA[{\n" +
                            "    \"message\": {\n" +
                            "        \"generalPurposeCard\": {\n" +
                            "            \"content\": {\n" +
                            "                \"description\": \""+content+"\",\n" +
                            "                \"title\": \""+sign+"\"\n" +
                            "            },\n" +
                            "            \"layout\": {\n" +
                            "                \"cardOrientation\": \"VERTICAL\",\n" +
                            "                \"cardWidth\": \"MEDIUM_WIDTH\",\n" +
                            "                \"imageAlignment\": \"LEFT\"\n" +
                            "            }\n" +
                            "        }\n" +
                            "    }\n" +
                            "}]]>";
                    sbxml.append(cardBody);
                    sbxml.append("</bodyText>");
                }
                sbxml.append("<multimediaMessageSupported>true</multimediaMessageSupported>");
                sbxml.append("<mmsSubject>");
                sbxml.append(" ");
                sbxml.append("</mmsSubject>");
                sbxml.append("<mmsBodyText>");
                // The uploaded file URL is wrapped in CDATA, so its characters need no escaping.
                sbxml.append("<![CDATA["+mmsFile+"]]>");
                sbxml.append("</mmsBodyText>");
                sbxml.append("<mmsContentLength>");
                sbxml.append(mmsFileSize);
                sbxml.append("</mmsContentLength>");
                sbxml.append("</outboundIMMessage>");
                sbxml.append("</msg:outboundMessageRequest>");
                String xml = sbxml.toString();
                param_map.put("xml", xml);
                // A single recipient sends its own tel URI as the Address header. Several
                // recipients send "00000" instead.
                if(mdns.length <= 1){
                    param_map.put("address", "tel:+86"+mdns[0]);
                }else{
                    param_map.put("address", "00000");
                }
            }
        }catch(Exception e){
            // On an exception, the map is returned with whatever entries were added before the
            // failure.
            log.error("md5 password fail_"+e.getMessage(),e);
        }
        return param_map;
    }


    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            // A null response skips parsing and is recorded with the defaults: result "1", smsId
            // "0", desc "conn:fail".
            if (resp != null) {
                ByteArrayInputStream input = new ByteArrayInputStream(resp.getBytes("UTF-8"));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // 禁止DOCTYPE，防止外部实体注入
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(input);
                Element root = document.getDocumentElement();
                log.info("disanfangCSP resp root element: " + root.getNodeName());
                String rootName = root.getNodeName();
                if(!StringUtil.isNullOrEmpty(rootName)){
                    // Only the root element's name decides the outcome. An outboundMessageRequest
                    // echo means success, and the first messageId element becomes the smsId.
                    if(rootName.equals("msg:outboundMessageRequest")){
                        result = "0";
                        NodeList messageId = document.getElementsByTagName("messageId");
                        if(messageId != null && messageId.getLength() > 0 && messageId.item(0) != null){
                            smsId = messageId.item(0).getTextContent();
                        }
                    }else if(rootName.equals("common:requestError")){
                        result = "1";
                        NodeList text = document.getElementsByTagName("text");
                        if(text != null && text.getLength() > 0 && text.item(0) != null){
                            desc = text.item(0).getTextContent();
                        }
                    }
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, false);
        }catch (Exception e){
            // Parse errors also land here. These include the non-XML timeout JSON that sendSmsXml
            // passes on when the POST throws, and they are recorded with whatever values were set
            // before the error.
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns "1" without calling processResponse when mdn is empty or null, or when
     * createRequestmap returned null because the content is still uploading, was re-queued or was
     * rejected.
     */
    public String sendSmsXml(String send_url, SendRequest sendRequest, String charset,String chatbotId, String csptoken) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        Map<String,String> param_map = createRequestmap(sendRequest,chatbotId,csptoken);

        // The empty-string check runs first, so a null mdn does not throw here.
        if (!"".equals(mdn) && mdn != null && param_map != null) {
            // This JSON stays the response when postXml throws. processResponse then fails to
            // parse it as XML and records a failure.
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            String xml = param_map.get("xml");
            Map<String, String> header = new HashMap<String, String>();
            String token = param_map.get("token");
            // token只用于签名，不写入日志
            param_map.remove("token");
            String cpsId = param.getString("cpsId");
            // The same timestamp must go into the hash and the Date header. The authorization is
            // Base64 of "cpsId:" followed by SHA-256 of token plus time.
            String time = getCurTimestamp();
            String base = cpsId + ":"+SHA256Util.getSHA256(token+time);
            String authorization = "Basic "+ Base64.getEncoder().encodeToString(base.getBytes());
            try {
                header.put("Authorization", authorization);
                header.put("Date", time);
                header.put("Address",param_map.get("address"));
                resp = HttpClientUtil.postXml(send_url, xml, charset, header);
                long duration = System.currentTimeMillis() - begin;
                // Logs the header through maskAuthorization, so the credential never reaches the
                // log.
                log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map + ",cpsId:" + cpsId + ",header:" + maskAuthorization(header) + ",resp:" + resp + " (" + duration + "ms)");
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map + ",cpsId:" + cpsId + ",header:" + maskAuthorization(header) + ",resp:" + resp + " (" + duration + "ms)");
            }
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration + "ms)", e);
            }
        }
        return result;
    }

    /**
     * 日志用的header副本，隐去Authorization
     */
    private static Map<String, String> maskAuthorization(Map<String, String> header) {
        // Masks a copy, so the header map actually sent keeps its real Authorization value.
        Map<String, String> copy = new HashMap<String, String>(header);
        if (copy.containsKey("Authorization")) {
            copy.put("Authorization", "***");
        }
        return copy;
    }

    /**
     * 使用SHA256withRSA签名生成Authorization
     * @param password  密码
     * @param timestamp  时间戳
     * @param requestId 请求标识符
     * @param key 私钥(Base64)
     * @return
     * @throws Exception
     */
    public static String createAuthorization(String password,Long timestamp,String requestId,String key) throws Exception {
        // Builds "Basic " followed by the Base64 RSA signature of sha256Hex(password) + timestamp
        // + requestId, with the parts concatenated in that order.
        String authorization="Basic ";

        // 对password做SHA256
        String token=DigestUtils.sha256Hex(password);

        // 将密文token+timestamp+requestId拼接，再用私钥签名
        String sign=token+timestamp+requestId;
        authorization=authorization+SHA256withRSAPrivateKey(key,sign);
        // 结果
        return authorization;
    }

    /**
     * SHA256withRSA私钥签名
     * @param key
     * @param text
     * @return
     */
    public static String SHA256withRSAPrivateKey(String key,String text){
        try {
            // The key must be Base64 text of a PKCS#8-encoded RSA private key. Any decode, key or
            // signing error is logged, and the method returns null.
            byte[] privateKeyBytes = Base64.getDecoder().decode(key.getBytes());

            // 创建一个KeyFactory实例
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // 通过PKCS8EncodedKeySpec获取私钥的密钥对象
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            // getBytes with no charset argument uses the platform default encoding, so non-ASCII
            // input is signed as bytes in that encoding.
            signature.update(text.getBytes());
            byte[] signatureBytes = signature.sign();
            return Base64.getEncoder().encodeToString(signatureBytes);
        } catch (Exception e) {
            log.info("disanfangCSP SHA256withRSAPrivateKey Fail！"+e.getMessage(),e);
            return null;
        }
    }

    public static String getCurTimestamp() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. It gives
        // an HTTP-style date in GMT with English day and month names, for example "Mon, 01 Jan
        // 2024 00:00:00 GMT".
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    private static void getLen(SendRequest smsRequest) throws UnsupportedEncodingException {
        //发送
        int oldSize=smsRequest.getSize();
        String content=smsRequest.getContent();
        int length=content.getBytes("utf-8").length;
        int size;
        // Counts 210-byte UTF-8 segments. 0–210 bytes gives 1, 211 gives (210)/210+1 = 2, 420
        // gives 2, and 421 gives 3.
        if (length<=210)
        {
            size=1;
        }
        else {
            size=(length-1)/210+1;
        }
        log.info("sms size changed!,oldSize:"+oldSize+",newSize:"+size);
        smsRequest.setSize(size);
    }

    private boolean uploadMmsFile(String mmsFilePath,String chatbotId,String cspToken,String md5){
        boolean result=false;
        try{
            long t=System.currentTimeMillis();
            // The tid is a dashless UUID with "-stm" appended. It is sent with the upload and
            // stored in Redis so later lookups by tid can find the body's MD5.
            String tid=UUID.randomUUID().toString().replace("-","")+"-stm";

            // Posts the MMS file as the multipart field "File" to sendurl/Content, with the same
            // hashed-token Authorization scheme sendSmsXml uses.
            String sendUrl =param.getString("sendurl")+ "/Content";
            Map<String, File> files = new HashMap<>();
            files.put("File", new File(mmsFilePath));
            Map<String, String> fileParam = new HashMap<>();
            fileParam.put("tid",tid);
            Map<String, String> header = new HashMap<String, String>();
            header.put("Terminal-type", "Chatbot");
            header.put("User-Agent","SP/sip:"+chatbotId);
            header.put("X-3GPP-Intended-Identity", "sip:"+chatbotId);
            String time = getCurTimestamp();
            String cpsId = param.getString("cpsId");
            String base = cpsId + ":"+SHA256Util.getSHA256(cspToken+time);
            String authorization = "Basic "+ Base64.getEncoder().encodeToString(base.getBytes());
            header.put("Date", time);
            header.put("Authorization",authorization);
            String resp = HttpClientUtil.postFile(sendUrl, files,fileParam,header,"utf-8");
            long t2=System.currentTimeMillis();
            log.info("disanfangCSPstm upload file sendUrl:"+sendUrl+",param:"+fileParam+",fileInfo:"+files+",header:"+maskAuthorization(header)+",resp:"+resp+",t:"+(t2-t)+"ms");

            // Only a response exactly equal to "204" counts as success. Any other reply, or an
            // exception, returns false and leaves Redis unchanged.
            if ((!StringUtil.isNullOrEmpty(resp))&&resp.equals("204")){
                result= true;
            }
            JSONObject mmsUploadInfo=new JSONObject();
            if (result){
                mmsUploadInfo.put("status","0");
                mmsUploadInfo.put("tid",tid);
                mmsUploadInfo.put("filePath",mmsFilePath);
                mmsUploadInfo.put("md5",md5);
                mmsUploadInfo.put("source","sms");
                // Writes a tid→md5 link and an md5→status "0" record. Both expire at the next
                // 01:00, so every upload record lasts at most until then.
                JedisUtil.set(redis_db,tid,md5);
                JedisUtil.set(redis_db,md5,mmsUploadInfo.toJSONString());
                long second=getS();
                JedisUtil.expire(redis_db,tid, (int) second);
                JedisUtil.expire(redis_db,md5, (int) second);
            }
        }catch (Exception e){
            log.error("disanfangCSPstm uploadMmsFile error!"+e.getMessage(),e);
        }
        return result;
    }

    /**
     * 获取凌晨1点距当前有多少秒
     */
    private Long getS(){
        // 获取当前时间
        LocalDateTime now = LocalDateTime.now();
        // today 凌晨1点
        LocalDateTime midnight1am = now.withHour(1).withMinute(0).withSecond(0).withNano(0);
        // 判断当前时间是否已过凌晨1点
        if (now.isAfter(midnight1am)) {
            // 推迟到明天凌晨1点
            midnight1am = midnight1am.plusDays(1);
        }
        // 计算两个时间点之间的秒数差
        return Duration.between(now, midnight1am).getSeconds();
    }

    /**
     * 创建mms文件
     */
    private String createMmsFile(File file,String md5){
        // 表示时间可以根据业务需求更改
        String textSmil="<text region = \"Text\" src = \"{param}\"/>\n";
        // Replacing "param" leaves the braces, so the text element's src becomes "{0}".
        textSmil=textSmil.replace("param","0");
        String smil = "<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">\n" +
                "<head>\n" +
                "<layout>\n" +
                "<root-layout width=\"300\" height=\"200\" background-color=\"transparent\"/>\n" +
                "<region id=\"Text\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
                "</layout>\n" +
                "</head>\n" +
                "<body>\n" +
                "<par dur = \"40000ms\">\n" +
                textSmil +
                "</par>\n" +
                "</body>\n"+
                "</smil>";
        // The MMS holds exactly one entry, the text file, under its own file name.
        // CreateMMSFile.build packs it with the SMIL layout into the MMS bytes.
        Entry[] entries = new Entry[1];
        byte[] fileData=getFileByte(file);
        Text textFile=new Text(file.getName(),fileData);
        entries[0] = textFile;
        byte[] mms = CreateMMSFile.build(smil, entries);
        String filePath=writeToMmsFile(mms,md5);
        return filePath;
    }

    /**
     * 将mms文件写入本地
     * @param data  字节数组
     * @return  文件路径
     */
    private String writeToMmsFile(byte[] data,String md5){
        String fileName=md5+".mms";
        // The path is csp_file_path/mms/stm{yyyyMMdd}/{md5}.mms. A body built on different days
        // gets a separate file per day.
        String filePath=csp_file_path+"mms"+File.separator+"stm"+ fastd.format(new Date())+File.separator+fileName;
        File file=new File(filePath);
        // A file already built today for this MD5 is returned without rewriting it.
        if (file.exists()){
            log.info("disanfangCSPstm create mms file exists!"+filePath);
            return filePath;
        }
        if (!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            //将字节数组写入文件
            fos.write(data);
        } catch (IOException e) {
            // A write error is only logged, and the path is still returned.
            log.error("disanfangCSPstm create mms file error!"+e.getMessage(),e);
        }
        return filePath;
    }

    /**
     * 将content写入本地文件
     * @param content
     * @param file
     */
    private void writeContentToLocal(String content, File file){
        // 判断文件目录是否存在
        if (!file.getParentFile().exists()){
            // 创建文件夹
            file.getParentFile().mkdirs();
        }
        // FileWriter encodes with the platform default charset, so the text file's bytes, and the
        // MD5 upload built from them, depend on that setting.
        try(BufferedWriter writer=new BufferedWriter(new FileWriter(file))){
            writer.write(content);
        }catch (IOException e){
            log.error("disanfangCSPstm mms content write to local error!"+file.getPath()+","+e.getMessage(),e);
        }
    }

    /**
     * 使用java io将本地文件转换为字节数组
     * @param file
     * @return
     */
    private static byte[] getFileByte(File file) {
        // The array is sized from the file length before a single read call fills it.
        byte[] fileData = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            int bytesRead = fis.read(fileData);
            // A short read, or any I/O error, makes the method return null instead of partial
            // data.
            if (bytesRead != fileData.length) {
                throw new IOException("未能读取整个文件: " + bytesRead + " != " + fileData.length);
            }
            return fileData;
        }catch (IOException e){
            log.error("disanfangCSPstm get file data of byte error!"+e.getMessage(),e);
            return null;
        }
    }

}
