/*
 * Sends one SMS request to an HTTP JSON gateway and records the submit outcome, using loaded
 * templates to turn the message text into a template body, a signature and variables. sendSms
 * creates the template reader on first use, applies the channel rate limit and calls sendSmsJSON.
 * sendSmsJSON builds the body with createRequestJsonStr, posts it and passes the reply to
 * processResponse, which calls writerSubmit. Settings and the URL come from the inherited param
 * object. The template reader exists only after sendSms has run, so template matching needs
 * sendSms to run first on an instance.
 */
package cn.com.talrolor.sms.channel.http.template.junyudx;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.http.template.aitaoydwd.MD5Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    /**
     * Null until the first sendSms call creates it; after that, containTemplate and
     * TemplateStringUtilV2 share it, and the lock on the inherited channelId stops concurrent
     * senders from creating a second one.
     */
    private TemplateReadThread templateReadThread=null;

    public String sendSms(SendRequest sendRequest) {

        synchronized (channelId) {
            if (templateReadThread == null) {
                templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
            }
        }
        Integer speed = param.getInteger("speed");//通道 最大提交 条数
        if (speed != null && speed > 0) {//通道是否有 提交速率限制
            speedUtil.controlSpeed(speed, param);//控制 速率  保证 每秒 speed 条
        } else {
            speedUtil.getSpeed(param);//获取速率
        }
        String send_url = param.getString("sendurl");
        String send_url1 = send_url;
        // Posts the body as UTF-8 JSON with content type application/json and no Base64 encoding;
        // the returned string is 0 on success and 1 otherwise.
        String resp3 = sendSmsJSON(send_url1+"", sendRequest, "UTF-8", true, false, "application/json");
        return resp3;
    }

    /**
     * Builds the JSON body, and the TreeMap keeps the keys in sorted order in the output. If the
     * outer block throws, the error is logged and the fields added so far are still serialized, so
     * a body can go out with keys missing. Only a failed signature returns null.
     */
    @Override
    public String createRequestJsonStr(SendRequest sendRequest) {
        Map<String, Object> map = new TreeMap<>();
        try {
            String accountid = param.getString("accountid");
            String appId = param.getString("appid");
            String apikey = param.getString("apikey");
            String callback=param.getString("callback");
            param.getString("upside");

            Long timestamp = System.currentTimeMillis() / 1000;
            String prefix=param.getString("prefix"); //截取前缀长度
            String srcId="";
            String callInNumber=sendRequest.getCallMdn();
            // Only the prefix length matters: with a four-character prefix and caller number
            // 10691234, extra becomes 1234. An empty or missing prefix, or a caller number no
            // longer than the prefix, leaves extra empty.
            if(!(prefix==null||"".equals(prefix))&&callInNumber.length()>prefix.length()){
                srcId=callInNumber.substring(prefix.length());
            }

                String sign= "";
                try {
                    // MD5 of account id, app id, API key and the seconds timestamp, joined in that
                    // order; the same timestamp is sent as timeline, and returning null makes
                    // sendSmsJSON skip the post.
                    sign = MD5Util.getMD5(accountid+appId+apikey+timestamp);
                } catch (Exception e) {
                    log.error("君语科技 Error getting md5 signature");
                    return null;
                }

            String content=sendRequest.getContent();
            String mdn="";
            mdn=sendRequest.getMdn();
            // Drops one trailing comma from the recipient list, so a,b, becomes a,b.
            if (mdn.endsWith(",")) {
            mdn = mdn.substring(0, mdn.lastIndexOf(","));
             }

            String newContent  = content;
             // An exact text match wins: element 0 of the match replaces the content, and no param
             // field is sent.
             String[] templates = containTemplate(content);
         if (templates != null) {
            newContent  = templates[0];
             log.info("第一个if中的newContent为：" + newContent);
            } else {
            // Otherwise TemplateStringUtilV2 matches the text against the templates. Element 2 of
            // a match is used to pull out the variable values by name, which go out as a JSON
            // string in param, and element 0 replaces the content.
            TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
            templates = templateStringUtilV2.matcheTemplate(content);
            log.info("template为空"+templates);
             if (templates != null) {
                 log.info("进入第二个if");
                 String template_str = templates[2];
                 Map<String,String> su = templateStringUtilV2.getVarAndKey(content,template_str);
                newContent = templates[0];
                if(su!= null && su.size() > 0) {
                    String vars = JSONObject.toJSONString(su);
                   log.info("获取到的vars为" + vars);
                   map.put("param", vars.toString());
                }
            }
            }

            // The chosen text holds the template part and the signature separated by #, so 123#Sig
            // gives template 123 and signature Sig. Without a #, reading element 1 throws, the
            // catch logs it, and the body goes out without a signature.
            String[] newContents=newContent.split("#");

            map.put("accountid", accountid);
            // appid must be numeric; otherwise Integer.valueOf throws, and the body keeps only the
            // fields added before this point.
            map.put("appid", Integer.valueOf(appId));
            map.put("timeline", timestamp);
            map.put("sign", sign);
            map.put("mobile", mdn);
            map.put("template", newContents[0]);
            map.put("extra", srcId);
            map.put("callback", callback);
            map.put("signature",newContents[1]);

        }catch(Exception e){
            log.error("模板id没有签名:"+sendRequest.getContent());

        }
        return JSON.toJSONString(map);
    }
 @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        return null;
    }

/**
 * Parses the gateway reply and writes a submit record. Code 1 gives result 0, with data.orderid as
 * the message id. Any other code gives result 1 and the reply msg. A null reply keeps conn:fail
 * and id 0. If parsing throws, the catch writes the record with the values reached so far.
 */
@Override
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String smsId = "0";
        String desc = "conn:fail";

        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                desc = res.getString("msg");
                // getString renders the code as text, so a numeric 1 and a string "1" both count
                // as success.
                if("1".equals(res.getString("code"))) {
                    result = "0";
                    JSONObject jsonData = JSONObject.parseObject(res.getString("data"));
                    smsId=jsonData.getString("orderid");
                    log.debug("junyukedx：处理完成");
                }else{
                    desc = res.getString("msg");
                }
            }
            writerSubmit(sendRequest, result, desc, smsId, false);

        } catch (Exception e) {
            writerSubmit(sendRequest, result, desc, smsId, false);
            e.printStackTrace();
            log.error(smsId + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns 1 without posting or writing a submit record when the recipient is null or empty, or
     * when the body builder returned null.
     */
    public String sendSmsJSON(String send_url, SendRequest sendRequest, String charset, boolean isJson, boolean isBase64, String contentType) {
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        String jsonStr = createRequestJsonStr(sendRequest);
        if (!"".equals(mdn) && mdn != null && jsonStr != null) {
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + jsonStr);
            // Kept when the post throws, so processResponse sees a code other than 1 and records a
            // failure with msg TIMEOUT.
            String resp = "{\"code\":\"99\",\"msg\":\"TIMEOUT\"}";/*请求失败时的默认响应*/
            try {
                if (isJson) {
                    resp = HttpClientUtil.post(send_url, jsonStr, charset, isBase64, contentType);
                } else {
                    resp = HttpClientUtil.post(send_url, jsonStr, charset);
                }

                log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + send_url + ":param_map:" + jsonStr + ",resp:"
                        + e.getMessage() + " (" + duration + "ms)", e);
            }
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - begin;
                log.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + jsonStr + ",processResponse:"
                        + e.getMessage() + " (" + duration + "ms)", e);
            }
            long duration = System.currentTimeMillis() - begin;
            log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + jsonStr + ",resp:" + resp + " (" + duration + "ms)");


        }
        return result;
    }
    /* 按短信内容精确匹配已配置的模板
     * @param smsContent
     * @return
     */
    public String[] containTemplate(String smsContent) {
        // Scans the loaded templates in order and returns the first whose element 1 equals the
        // content exactly, or null if none does. An entry that throws, such as one with fewer than
        // two elements, is logged and skipped.
        List<String[]> list = templateReadThread.getTemplate();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    if (smsContent != null && smsContent.equals(template_str)) {
                        return templates;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("audit template:"+e);
                }
            }
        }
        return null;
    }

       /**
        * Runs processResponse on a fixed sample reply with an empty SendRequest.
        */
       public static void  main(String[] args){
           String response="{\"code\":1,\"msg\":\"请求成功\",\"time\":1678350947,\"data\":[{\"mobile\":\"13800000000\",\"code\":1,\"callid\":\"710539658450309120-80075-1-010292\",\"msg\":\"OK\"}]}";
          SmsConnection smsConnection =new  SmsConnection();
          smsConnection.processResponse(new SendRequest(),response);
       }
}
