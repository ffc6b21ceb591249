/*
 * Sends template-based SMS to an HTTP gateway that takes an AES-encrypted request body and an
 * encrypted signature. The one-argument sendSms starts a TemplateReadThread for the channel the
 * first time it runs, adds the endpoint path and passes on to the three-argument sendSms. That
 * method builds the body with createRequestJson, throttles, posts the body and hands the reply to
 * processResponse. createRequestJson finds the template id first by exact match against the loaded
 * templates (containTemplate), and otherwise by pattern matching, which also yields the
 * comma-joined variables. Every send on this instance shares the templateReadThread field, and the
 * one-argument sendSms must set it before any lookup uses it.
 */
package cn.com.talrolor.sms.channel.http.template.haobaiYuhuhuizhi;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * One throttle per connection instance; the three-argument sendSms consults it before every
     * post.
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Created once, on the first call to the one-argument sendSms, then reused by containTemplate
     * and by the pattern matcher.
     */
    private TemplateReadThread templateReadThread = null;
    private Map<String, Map<String, String>> yuyin_map = new HashMap<>();

    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");

        // The null check keeps a single reader per instance; later requests still use the one
        // built from the first request's channel id.
        if (templateReadThread == null){
            log.info(channelId+",haobai templateReadThreadStart");
            templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
        }

        send_url += "/message/sendmsg";

        return sendSms(send_url, sendRequest, "UTF-8");
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

    /**
     * 用于处理body
     * @param sendRequest
     * @return
     */
    public JSONObject createRequestJson(SendRequest sendRequest) {
        log.info("sendRequest:"+ JSONObject.toJSONString(sendRequest));
        //外层Json对象
        JSONObject param_json = new JSONObject();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            // CRLF is replaced before lone CR and LF, so a Windows line break becomes one form
            // feed rather than two; "a\r\nb" becomes "a\fb".
            content = content.replace("\r\n", "\f").replace("\r","\f").replace("\n","\f");
            String callMdn = sendRequest.getCallMdn();
            String spId = sendRequest.getSpId();
            // Only one trailing comma is dropped, so "13800000000," becomes "13800000000".
            if (mdn.endsWith(",")){
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix)){
                if (callMdn.length()>prefix.length()){
                    srcId = callMdn.substring(prefix.length());
                }
            }

            long begin = System.currentTimeMillis();
            // Exact match against the loaded list; element 0 is the template id, and this path
            // sends no variables.
            String[] templates = containTemplate(content);
            String templateId = "";
            String characters = "";
            // audit之后 已经保证了 smsContent 与 第二个下标一致 直接取第一个下标为模板id。
            if (templates != null){
                templateId = templates[0];
                log.info(channelId+",taskId:"+sendRequest.getTaskId()+
                        ",mdn:"+sendRequest.getMdn()+
                        "第一个if中的templateId为："+templateId+",t:"+(System.currentTimeMillis()-begin)+"ms");
            }
            //第一个if 找不到 进入第二个if 规则过滤 得到 模板ID 和 变量
            else {
                long begin2 = System.currentTimeMillis();
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
                // Fallback for content that is not a template verbatim; a null result makes this
                // method return null, which sendSms records as "param null" with status "2".
                templates = templateStringUtilV2.matcheTemplatePattern(content);
                if (templates == null){
                    return null;
                }
                log.info(channelId+",taskId:"+sendRequest.getTaskId()+
                        ",mdn:"+sendRequest.getMdn()+
                        "进入第二个if,t:"+(System.currentTimeMillis()-begin2)+"ms");

                // Element 2 is the pattern that getVarAndKey uses to split out the variable
                // values.
                String template_str = templates[2];

                //（key，data）对
                Map<String, String> su = templateStringUtilV2.getVarAndKey(content,template_str);
                log.info("su:"+su);
                templateId = templates[0];

                // Keys are read as v1, v2, … up to the map size and joined with commas, so
                // {v1=Tom, v2=10} gives "Tom,10". A comma is added only after a non-empty prefix,
                // so an empty v1 followed by v2=x gives "x".
                for(int i=0;i<su.size();i++) {
                    int index = i+1;
                    String value = su.get("v"+index);
                    if (!StringUtil.isNullOrEmpty(characters)){
                        characters = characters +",";
                    }
                    characters = characters+value;
                }
            }
            String sendNumber = param.getString("sendNumber");
            String productCode = param.getString("productCode");

            JSONObject params = new JSONObject();
            params.put("cellPhone", mdn);
            params.put("msgTemplateId", templateId);
            params.put("messageType", "B");
            params.put("productCode", productCode);
            // Optional fields are left out of the body rather than sent empty.
            if (!StringUtil.isNullOrEmpty(sendNumber)) {
                params.put("sendNumber", sendNumber);
            }
            if (!StringUtil.isNullOrEmpty(characters)) {
                params.put("characters", characters);
            }

            String channel = param.getString("channel");
            String secretkey = param.getString("secretkey");

            long t = System.currentTimeMillis();
            // The signed plaintext is the channel plus the same millisecond value sent in
            // "timestamp", upper-cased; channel "ab" with t 1700000000000 gives
            // "AB-1700000000000".
            String plaintext = (channel + "-" + t).toUpperCase();
            //签名令牌加密
            String token = encrypt(plaintext, secretkey).toUpperCase();

            param_json.put("channel", channel);
            param_json.put("timestamp", t + "");
            param_json.put("sign", token);

            //body加密
            param_json.put("resultBody", encrypt(params.toJSONString(), secretkey));

            log.info(channelId+",taskId:"+sendRequest.getTaskId()+
                    ",mdn:"+sendRequest.getMdn()+
                    "未加密param："+params.toJSONString());
        } catch (Exception e) {
            // On any exception the partly filled object is returned, possibly empty, and sendSms
            // then records "param null".
            log.error(channelId+",taskId:"+sendRequest.getTaskId()+
                    ",mdn:"+sendRequest.getMdn()+
                    ",error:"+e.getMessage(),e);
        }
        return param_json;
    }

    public String processResponse(SendRequest sendRequest,String resp) {
        return null;
    }
    /**
     * 响应
     * @param sendRequest
     * @param resp
     * @return
     */
    public String processResponse(SendRequest sendRequest, String resp, String mdn) {
        //1：失败 0：成功
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            // With no reply the defaults stand: result "1", desc "conn:fail", smsId "0".
            if (resp != null) {
                // {"code":0,"msg":"success","data":"000c0b6a3df511eb82b1ecf4bbe06f670702"}
                JSONObject res = JSONObject.parseObject(resp);

                Integer code = res.getInteger("code");
                // Code 0 means success, and data becomes the message id. Any other code is
                // returned as the result string, with msg as the description; code 1001 yields
                // "1001". A reply without a code keeps "1".
                if (code != null && 0 == code) {
                    result = "0";
                    smsId = res.getString("data");
                }
                else{
                    if (code != null){
                        result = code + "";
                    }
                    desc = res.getString("msg");
                }
            }
            // The outcome is recorded here once parsing succeeds; a parse failure jumps to the
            // catch, which records "resp null" instead.
            writerSubmitWithoutMdn(sendRequest,result,desc, smsId,false);
        } catch (Exception e) {
            writerSubmit(sendRequest,result,"resp null", smsId,false);
            log.error(smsId+"_"+e.getMessage(), e);
        }
        return result;
    }

    private void bufferMdn(String smsId, String mdn) {
        try {
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String key = channelId + "_" + smsId;

            JedisUtil.set(key, mdn);
            JedisUtil.expire(key, 4 * 24 * 3600);

            log.info(channelId+",haobai bufferMdn topic:" + key + ",mdn:" + mdn);
        } catch (Exception e) {
            log.error("haobai bufferMdn error!" + e.getMessage(), e);
        }
    }

    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        //1：失败 0：成功
        String result = "1";

        String mdn = sendRequest.getMdn();

        long begin = System.currentTimeMillis();

        //转化为JSON格式
        JSONObject param_json = createRequestJson(sendRequest);

        // The body is built before this check, so a request without a number still goes through
        // template lookup; returning here writes no submit record.
        if ("".equals(mdn) || mdn == null) {
            //没有手机号 不执行任何逻辑 直接退出 此条日记不写
            return result;
        }
        //获取的Json为空
        if (param_json == null || param_json.size() <= 0) {
            writerSubmit(sendRequest, "2", "param null", "0", false);
            return result;
        }

        // Default reply if the post throws: it has no "code" field, so processResponse keeps the
        // result "1" and takes the null msg as the description.
        String resp ="{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
        // 控制发送速度
        Integer speed = param.getInteger("speed");
        // A positive configured speed goes to controlSpeed; a missing or non-positive one leads to
        // getSpeed with the same parameters.
        if (speed != null && speed > 0) {
            this.speedUtil.controlSpeed(speed, param);
        } else {
            this.speedUtil.getSpeed(param);
        }
        //记录log日志
        long begin2 = System.currentTimeMillis();
        try {
            //执行请求发送
            resp = HttpClientUtil.post(send_url, param_json, charset);

            long end = System.currentTimeMillis();

            // t1 covers body building, throttling and the post; t2 covers only the HTTP post.
            long t1 = end - begin;
            long t2 = end - begin2;
            log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_json + ",resp:" + resp + " t1:" + t1 + "ms,t2:" + t2 + "ms");

        } catch (Exception e) {
            long end = System.currentTimeMillis();

            long t1 = end - begin;
            long t2 = end - begin2;
            log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_json + ",resp:" + resp + " t1:" + t1 + "ms,t2:" + t2 + "ms,error:" + e.getMessage(), e);
        }

        try {
            //resp格式样例 {"code": 0,"msg": "成功"}
            result = processResponse(sendRequest, resp,mdn);
        } catch (Exception e) {
            log.error(channelId + ":param:" + param_json + ",processResponse:" + e.getMessage(), e);
        }
        return result;
    }

    private String[] containTemplate(String smsContent){
        // Each entry is [template id, content]; the first entry whose content equals the SMS
        // exactly is returned whole.
        List<String[]> list = templateReadThread.getTemplate();
        if (list != null && list.size() > 0){
            for (int i = 0; i < list.size(); i++) {
                try {
                    //（模板id，短信内容）
                    String[] templates = list.get(i);
                    String template_id = templates[0];
                    String template_str = templates[1];

                    if (smsContent != null && smsContent.equals(template_str)){
                        log.info("<" + template_id + "><" + smsContent + ">");
                        //模板id + 短信内容
                        return templates;
                    }
                } catch (Exception e) {
                    // A malformed entry, such as one with fewer than two elements, is logged and
                    // skipped, and the scan goes on.
                    e.printStackTrace();
                    log.error("audit template:"+e);
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * 调用encrypt
     * AES 128位秘钥
     * @param source      明文内容
     * @return  加密内容
     */
    public static String encrypt(String  source, String key) {
        try {
            // Characters 8 to 23 of the secret's MD5 string become the key. If those 16 characters
            // are single-byte in UTF-8, they give a 128-bit AES key, and the same bytes serve as
            // the IV.
            key = MD5Util.getMD5(key).substring(8, 24);
            //字符串根据UTF-8转换为字节
            IvParameterSpec zeroIv  = new IvParameterSpec(key.getBytes("UTF-8"));
            //转化密钥对象
            SecretKeySpec sks = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            //采用AES/CBC/PKCS5Padding加密模式
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            //设置为加密模式
            cipher.init(Cipher.ENCRYPT_MODE, sks, zeroIv );
            //进行加密
            byte[] encryptedData = cipher.doFinal(source.getBytes("UTF-8"));
            //转化为Base64字符串
            return Base64.getEncoder().encodeToString(encryptedData);
        } catch (Exception e) {
            // On failure this returns "", and callers put that into the request unchanged.
            log.info("haobai encrypt error!"+e.getMessage(), e);
            return "";
        }
    }


    /**
     * 调用decrypt
     * AES 128位秘钥
     * @param encrypted   加密内容
     * @return  解密内容
     */
    public static String decrypt(String encrypted, String key) {
        try {
            // Derives key and IV the same way as encrypt, so it reverses encrypt for the same
            // secret.
            key = MD5Util.getMD5(key).substring(8, 24);
            //通过BASE64进行解码
            byte[] byteMi = Base64.getDecoder().decode(encrypted);
            // 需要一个 16 字节（128 位）的初始化向量
            IvParameterSpec zeroIv = new IvParameterSpec(key.getBytes("UTF-8"));
            //转化密钥对象
            SecretKeySpec sks = new SecretKeySpec(key.getBytes(), "AES");
            //AES 的加密模式
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sks, zeroIv);
            byte[] decryptedData = cipher.doFinal(byteMi);
            //转换为字符串并返回
            return new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            log.info("haobai decrypt error!"+e.getMessage(), e);
            return "";
        }
    }
}
