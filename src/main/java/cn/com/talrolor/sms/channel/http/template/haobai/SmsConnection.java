/*
 * Submits SMS through an HTTP gateway that accepts only registered templates, and can place a
 * voice call alongside. sendSms(SendRequest) starts one TemplateReadThread per instance and
 * appends the path. The three-argument sendSms builds an encrypted JSON request with
 * createRequestJson, which finds a template by exact text through containTemplate or by pattern
 * through TemplateStringUtilV2. It then paces the call, optionally calls sendYuyin, posts, and
 * records the reply with processResponse. The request is signed and its body encrypted with
 * encrypt, an AES-CBC scheme keyed from secretkey, which decrypt reverses.
 */
package cn.com.talrolor.sms.channel.http.template.haobai;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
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

/**
 * 提交类
 */
public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    //fastdate
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");
    private SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Created on the first sendSms and reused afterwards; containTemplate and TemplateStringUtilV2
     * read templates from it, so both need sendSms to have run first.
     */
    private TemplateReadThread templateReadThread=null;
    /**
     * Maps each bracketed signature to a voice template id; sendYuyin rebuilds it from
     * yuyin_template.
     */
    private Map<String,String> yuyin_map = new HashMap<>();

    public SmsConnection() {
    }

    @Override
    public String sendSms(SendRequest sendRequest) {
        String send_url = param.getString("sendurl");
        // The thread is keyed by the first request's channel id; later requests reuse it whatever
        // their own channel id.
        if(templateReadThread==null) {
            log.info(channelId + ",haobai templateReadThreadStart");
            templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
        }
        // The configured sendurl is the base, and the SMS path is appended to it on every call.
        send_url = send_url+"/message/sendmsg";

        return sendSms(send_url, sendRequest, "UTF-8");
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }


    /**
     * Returns null when no template matches, an empty object when an exception occurs before any
     * field is set, and otherwise channel, timestamp, sign and the encrypted resultBody.
     */
    public JSONObject createRequestJson(SendRequest sendRequest) {
        log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
        JSONObject param_json = new JSONObject();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            // CRLF is replaced before lone CR and LF so that it becomes one form feed, not two;
            // template matching below sees the content in this form.
            content = content.replace("\r\n","\f").replace("\r","\f").replace("\n","\f");
            String callMdn = sendRequest.getCallMdn();
            sendRequest.getSpId();//客户id
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            String prefix = param.getString("prefix");
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }
            long begin = System.currentTimeMillis();
            String[] templates = containTemplate(content);
            String templateId="";
            String characters = "";
            // An exact match on the template text carries no variables, so characters stays empty.
            if (templates != null) {
                templateId = templates[0];
                log.info(channelId+",taskId:"+sendRequest.getTaskId()+",mdn:"+sendRequest.getMdn()+"第一个if中的templateId为：" + templateId + ",t:" + (System.currentTimeMillis()-begin)+"ms");
            } else {
                long begin2 = System.currentTimeMillis();
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
                templates = templateStringUtilV2.matcheTemplatePattern(content);
                // No template matched either way; the null makes sendSms record param null with
                // result 2.
                if (templates == null) {
                    return null;
                }
                log.info(channelId+",taskId:"+sendRequest.getTaskId()+",mdn:"+sendRequest.getMdn()+"进入第二个if,t:" + (System.currentTimeMillis()-begin2)+"ms");
                String template_str = templates[2];
                // templates[2] is the pattern text; getVarAndKey returns the variable values keyed
                // v1, v2 and so on.
                Map<String, String> su = templateStringUtilV2.getVarAndKey(content, template_str);
                log.info("su:" + su);
                templateId = templates[0];
                //var
                for (int i = 0; i < su.size(); i++) {
                    String value = su.get("v" + (i + 1));
                    if (!StringUtil.isNullOrEmpty(characters)) {
                        characters += ",";
                    }
                    characters += value;
                }
            }
            String sendNumber = param.getString("sendNumber");//主叫号码
            String productCode = param.getString("productCode");//产品类型
            JSONObject body = new JSONObject();
            body.put("cellPhone", mdn);
            body.put("msgTemplateId", templateId);
            body.put("messageType","B");
            body.put("productCode", productCode);
            // sendNumber and characters are sent only when present; msgTemplateId, messageType B
            // and productCode are always sent.
            if (!StringUtil.isNullOrEmpty(sendNumber)) body.put("sendNumber", sendNumber);
            if (!StringUtil.isNullOrEmpty(characters)) body.put("characters", characters);


            //加密
            String channel = param.getString("channel");
            String secretkey = param.getString("secretkey");
            long t = System.currentTimeMillis();
            // The sign plaintext is channel-timestamp in upper case. The same t goes out as
            // timestamp, so both must come from this one reading of the clock.
            String plaintext = (channel + "-" + t).toUpperCase();
            // The Base64 ciphertext is upper-cased for the sign, while resultBody keeps its
            // original case.
            String token = encrypt(plaintext, secretkey).toUpperCase();
            param_json.put("channel", channel);
            param_json.put("timestamp", t + "");
            param_json.put("sign", token);
            param_json.put("resultBody", encrypt(body.toJSONString(),secretkey));

            log.info(channelId+",taskId:"+sendRequest.getTaskId()+",mdn:"+sendRequest.getMdn()+"未加密param："+body.toJSONString());

        } catch (Exception e) {
            // An exception leaves param_json with whatever was set, often nothing; sendSms treats
            // an empty object like null.
            log.error(channelId+",taskId:"+sendRequest.getTaskId()+",mdn:"+sendRequest.getMdn()+",error:" + e.getMessage(), e);
        }
        return param_json;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        return null;
    }

    /**
     * Code 0 means accepted, and data holds the message id. Any other code becomes the result
     * itself, e.g. code 1001 gives result 1001 with msg as desc. A missing code keeps result 1,
     * which is how the TIMEOUT placeholder is recorded.
     */
    public String processResponse(SendRequest sendRequest, String resp, String mdn) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                Integer code = res.getInteger("code");
                if (code!=null&&0==code) {
                    result = "0";
                    smsId = res.getString("data");
                } else {
                    if (code != null) {
                        result = code + "";
                    }
                    desc = res.getString("msg");
                }
            }
            // The normal path records through writerSubmitWithoutMdn, while the exception path
            // uses writerSubmit with desc resp null.
            writerSubmitWithoutMdn(sendRequest, result, desc, smsId, false);
        } catch (Exception e) {
            writerSubmit(sendRequest, result, "resp null", smsId, false);
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Stores the recipient list under channelId_smsId through JedisUtil after dropping one
     * trailing comma. The expiry is 3600*24*4 = 345600. Errors are logged and not rethrown.
     */
    private void bufferMdn(String smsId,String mdn){
        try {
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String key = channelId+"_"+smsId;
            JedisUtil.set(key, mdn);
            JedisUtil.expire(key,3600*24*4);//缓存4天
            log.info(channelId+",haobai bufferMdn topic:"+key+",mdn:"+mdn);
        } catch (Exception e) {
            log.error("haobai bufferMdn error!" + e.getMessage(), e);
        }
    }

    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();

        JSONObject param_json = createRequestJson(sendRequest);
        // A null or empty mdn returns 1 with no record; createRequestJson has already run by then.
        if (!"".equals(mdn) && mdn != null) {
            // Pacing, the voice call and the post happen only for a usable request, so a template
            // miss is never paced.
            if (param_json != null && param_json.size() > 0) {
                String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
                Integer speed = param.getInteger("speed");
                if (speed != null && speed > 0) {
                    speedUtil.controlSpeed(speed, param);
                } else {
                    speedUtil.getSpeed(param);
                }
                //语音
                String yuyin_template = param.getString("yuyin_template");
                // The voice call goes out before the SMS post, and its failures are caught inside
                // sendYuyin, so they never stop the SMS.
                if(!StringUtil.isNullOrEmpty(yuyin_template)){
                    sendYuyin(sendRequest);//发送语音
                }


                long begin2 = System.currentTimeMillis();
                try {
                    resp = HttpClientUtil.post(send_url, param_json, charset);
                    long end = System.currentTimeMillis();
                    long t1 = end-begin;
                    long t2 = end-begin2;
                    log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_json + ",resp:" + resp +" t1:"+t1+"ms,t2:"+t2+"ms");
                } catch (Exception e) {
                    long end = System.currentTimeMillis();
                    long t1 = end-begin;
                    long t2 = end-begin2;
                    log.error("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_json + ",resp:" + resp + " t1:"+t1+"ms,t2:"+t2+"ms,error:"+e.getMessage(),e);
                }
                try {
                    result = processResponse(sendRequest, resp, mdn);
                } catch (Exception e) {
                    log.error(channelId + ":param:" + param_json + ",processResponse:" + e.getMessage(), e);
                }
            }else{
                // The record carries result 2, while the method itself still returns 1.
                writerSubmit(sendRequest, "2", "param null", "0", false);
            }
        }
        return result;
    }

    /**
     * Places one voice call when the signature that ReplaceSignUtil.hasSign finds in the content
     * maps to a voice template. The call is only logged, and no submit record is written for it.
     */
    private void sendYuyin(SendRequest sendRequest) {
        log.info(channelId+",haobai sendYuyin!"+sendRequest);
        try {
            String content = sendRequest.getContent();
            String sign = ReplaceSignUtil.hasSign(content);
            if(StringUtil.isNullOrEmpty(sign)){
                log.info(channelId+",haobai sendYuyin ,sign is null!");
                return;
            }
            String yuyin_template = this.param.getString("yuyin_template");
            // yuyin_template holds sign:templateId pairs separated by semicolons, and each sign is
            // wrapped in 【 】 where missing. Example: Abc:101;【Xyz】:102 gives 【Abc】=101 and
            // 【Xyz】=102. Entries without a colon are skipped.
            String[] group = yuyin_template.split(";");
            // The map is rebuilt only when its size differs from the number of groups. An edit
            // that keeps the count keeps the old ids, and skipped or duplicate entries cause a
            // rebuild on every call.
            if(yuyin_map.size()!=group.length){
                Map<String,String> tmpMap=new HashMap<>();
                for(String s:group){
                    String[] tmp = s.split(":");
                    if(tmp.length>=2){
                        String sign1 = tmp[0];
                        if(!sign1.startsWith("【")){
                            sign1 = "【"+sign1;
                        }
                        if(!sign1.endsWith("】")){
                            sign1 = sign1+"】";
                        }
                        String templateId = tmp[1];
                        tmpMap.put(sign1,templateId);
                    }
                }
                // An edit that yields no valid pairs keeps the previous map.
                if(tmpMap.size()>0){
                    yuyin_map = tmpMap;
                }
                log.info("更新 yuyin_map，"+yuyin_map);
            }

            String templateId = yuyin_map.get(sign);
            if(templateId==null){
                log.info(channelId+",haobai sendYuyin ,templateInfo is null!");
                return;
            }
            String businessId = this.param.getString("businessId");
            String communityId = this.param.getString("communityId");
            String yuyin_url = this.param.getString("yuyin_url");

            String mdn = sendRequest.getMdn();
            // One trailing comma is dropped; the rest of mdn goes out as a single phoneNo.
            if (mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }
            //语音外呼
            JSONObject param = new JSONObject();
            param.put("businessId", businessId);
            param.put("templateId", templateId);
            param.put("communityId", communityId);
            JSONArray mdns = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("phoneNo", mdn);
            mdns.add(item);
            param.put("infoList", mdns);
            String resp = HttpClientUtil.post(yuyin_url,param,"utf-8");
            log.info(channelId+",号百外呼,url:"+yuyin_url+",param:"+param+",resp:"+resp);
        } catch (Exception e) {
            log.error(channelId+",haobai sendYuyin error!"+e.getMessage(),e);
        }
    }


    /**
     * Returns the first cached template whose text at index 1 equals the content exactly; its id
     * is at index 0. Returns null when the list is empty or nothing matches. An entry that throws
     * is logged and skipped.
     */
    private String[] containTemplate(String smsContent) {
        List<String[]> list = templateReadThread.getTemplate();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    String templates[] = list.get(i);
                    String template_str = templates[1];
                    if (smsContent == null || !smsContent.equals(template_str)) {
                        continue;
                    }
                    log.info("<" + templates[0] + "><" + smsContent + ">");
                    return templates;
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("audit template:" + e);
                }
            }
        } else {
            return null;
        }
        return null;
    }

    public static String encrypt(String source, String key) {
        try {
            // The 32-character MD5 hex of the key is cut to characters 8 to 23, giving 16 ASCII
            // bytes and so AES-128. The same bytes serve as key and IV, so decrypt must derive
            // them the same way.
            key = MD5Util.getMD5(key).substring(8, 24);

            IvParameterSpec zeroIv = new IvParameterSpec(key.getBytes("UTF-8"));
            SecretKeySpec sks = new SecretKeySpec(
                    key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sks, zeroIv);
            byte[] encryptedData = cipher.doFinal(source.getBytes("UTF-8"));
            // Returns Base64 text, or an empty string on any failure, which then goes out as the
            // sign or body.
            return Base64.getEncoder().encodeToString(encryptedData);
        }catch (Exception e){
            log.info("haobai encrypt error!"+e.getMessage(),e);
            return "";
        }
    }

    /**
     * Reverses encrypt with the same derived key and IV; returns an empty string when decoding or
     * decryption fails.
     */
    public static String decrypt(String encrypted, String key) {
        try {
            key = MD5Util.getMD5(key).substring(8, 24);
            byte[] byteMi = Base64.getDecoder().decode(encrypted);
            IvParameterSpec zeroIv = new IvParameterSpec(key.getBytes("UTF-8"));
            SecretKeySpec sks = new SecretKeySpec(key.getBytes(),
                    "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sks, zeroIv);
            byte[] decryptedData = cipher.doFinal(byteMi);
            return new String(decryptedData, "UTF-8");
        }catch (Exception e){
            log.info("haobai decrypt error!"+e.getMessage(),e);
            return "";
        }
    }
}
