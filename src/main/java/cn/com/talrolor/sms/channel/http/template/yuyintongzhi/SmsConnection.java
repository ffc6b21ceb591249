/*
 * Sends voice-notification tasks over HTTP for one channel. sendSms first applies speed control
 * and lazily builds the template reader and matcher. On a send for a channel with no token yet, it
 * logs in and starts one GetToken refresher. It then posts the JSON from createRequestJSON to
 * sendurl plus /task/create. createRequestJSON chooses the template in three steps: an exact match
 * against the channel's templates, then a custom template match with extracted variables, then the
 * request's channel template id with caller-supplied vars. processResponse turns the reply into a
 * result code and message id and records them through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.yuyintongzhi;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    //日志
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Template reader for this connection's channel, created on the first send. Both
     * containTemplate and the tsu matcher read from it.
     */
    private TemplateReadThread t2 = null;
    private TemplateStringUtilV2 tsu = null;

    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    // Channels whose token refresher thread has already been started.
    private static final Set<String> refresherChannels = new HashSet<String>();

    @Override
    public String sendSms(SendRequest sendRequest) {
        // A positive configured speed is enforced here. Otherwise the helper's getSpeed is called
        // with the same parameters.
        Integer speed = param.getInteger("speed");
        if(speed!=null && speed>0){
            //逻辑里面控制速度
            speedUtil.controlSpeed(speed,param);
        }else{
            speedUtil.getSpeed(param);
        }

        // Double-checked creation lets concurrent first sends share one TemplateReadThread. tsu
        // below is built from it without the lock.
        if(t2 == null){
            synchronized (this){
                if(t2 == null){
                    t2 = new TemplateReadThread(sendRequest.getChannelId());
                }
            }
        }
        if(tsu == null){
            tsu = new TemplateStringUtilV2(t2);
        }

        //初始化短信续签token
        if(null == GetToken.tokens.get(channelId) || "".equals(GetToken.tokens.get(channelId))){
          // The empty-token check outside is unlocked. The class-wide lock plus refresherChannels
          // ensure only one refresher starts per channel, even when several connections see the
          // missing token at once. The channel is recorded only after login and start succeed, so
          // a failed login lets a later send try again.
          synchronized (SmsConnection.class) {
            if(!refresherChannels.contains(channelId)){
            try {
                String accessKeyId = param.getString("accessKeyId");
                String accessKeySecret = param.getString("accessKeySecret");
                // The token endpoint is the configured base url plus /api/token. The task post
                // below uses /task/create on the same base.
                String send_url = param.getString("sendurl") + "/api/token";
                GetToken getToken = new GetToken(accessKeyId, accessKeySecret, send_url,channelId);
                // Calling login before start fills tokens synchronously, so the request built just
                // after already carries the token.
                getToken.login();
                getToken.start();
                refresherChannels.add(channelId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            }
          }
        }

        String send_url = param.getString("sendurl") + "/task/create";
        return sendSms(send_url, sendRequest, "UTF-8");
    }

    /**
     * Builds the task body. Any exception is logged, and the object is returned as filled so far.
     * It is empty if the failure comes before the final puts.
     */
    public JSONObject createRequestJSON(SendRequest sendRequest) {
        JSONObject param_map = new JSONObject();
        try {
            String channelId = sendRequest.getChannelId();
            //token
            String token = GetToken.tokens.get(channelId);
            //内容
            String content = sendRequest.getContent();
            // Every line-break style becomes a form feed before template matching. For example,
            // "a\r\nb" becomes "a\fb".
            content = content.replace("\r\n","\f").replace("\r","\f").replace("\n","\f");

            String srcId = "";
            String mdn = sendRequest.getMdn();
            String callInNumber = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");

            // Case 1: the content equals a stored template text. The contact then carries only the
            // phone, and templates[0] is sent as templateSn.
            String[] templates = containTemplate(content);

            //报备模板
            String newContent = content;
            JSONArray contactsList= new JSONArray();//多个模板参数

            if(templates != null){
                JSONObject contacts = new JSONObject();
                contacts.put("phone",mdn);
                newContent = templates[0];
                contactsList.add(contacts);
            }else{
                //自定义模板
                templates = tsu.matcheTemplate(content);
                // Case 2: matcheTemplate found a custom template. templates[2] is its text, and
                // the variable names and values found in the content go into the contact's params.
                if(templates != null){
                    JSONObject contacts = new JSONObject();
                    contacts.put("phone",mdn);

                    String template_str = templates[2];
                    Map<String,String> su = tsu.getVarAndValMap(content, template_str);
                    newContent = templates[0];
                    if(su!=null && su.size()>0){
                        JSONObject params = new JSONObject();
                        Iterator<String> it = su.keySet().iterator();
                        while(it.hasNext()){
                            String key = it.next();
                            String value = su.get(key);
                            params.put(key,value);
                        }
                        contacts.put("params",params);
                    }

                    contactsList.add(contacts);
                }else{
                    //尝试走传参，校验模板
                    newContent = sendRequest.getChannelTemplateId(); //将模板ID放到内容
                    // Case 3: the channel template id is sent as templateSn. Numbers are
                    // comma-separated, and the i-th vars object holds v1, v2, ... for the i-th
                    // number. For example, mdn "a,b" with vars [{"v1":"x"},{"v1":"y"}] gives two
                    // contacts.
                    String[] mobiles = mdn.split(",");
                    if(sendRequest.getVars()!=null && !"".equals(sendRequest.getVars())){
                        JSONArray vars = JSONArray.parseArray(sendRequest.getVars());
                        //请注意：新模板该处需要配置成循环调用或者根据接口文档修改为批量调用。
                        StringBuffer varsSb = new StringBuffer();
                        for (int i = 0; i < vars.size(); i++) {
                            JSONObject var = vars.getJSONObject(i);
                            String phone = mobiles[i];

                            JSONObject contacts = new JSONObject();
                            contacts.put("phone",phone);

                            JSONObject params = new JSONObject();
                            // Reads the keys v1 to vN, where N is the object's size, so the keys
                            // are expected to be numbered consecutively from v1.
                            for (int j = 0; j < var.size(); j++) {
                                int paramIndex = j + 1;
                                params.put("v"+paramIndex, var.get("v"+paramIndex));
                            }
                            contacts.put("params",params);
                            contactsList.add(contacts);
                        }

                    }else{
                        JSONObject contacts = new JSONObject();
                        contacts.put("phone", mdn);
                        contactsList.add(contacts);
                    }

                }
            }
            // srcId keeps the calling number after the configured prefix. For example, prefix "95"
            // and caller "95123" give "123". A caller no longer than the prefix leaves srcId
            // empty.
            if(prefix !=null && !"".equals(prefix)){
                if(callInNumber.length()>prefix.length()){
                    srcId = callInNumber.substring(prefix.length());
                }
            }

            String timestamp = fast2.format(new Date());
            // The name is the timestamp digits in yyyyMMddHHmmss order, followed by a random
            // number from 0 to 999998.
            String name = timestamp.replace("-","").replace(" ","").replace(":","");
            name = name + new Random().nextInt(999999);
            param_map.put("token", token);
            param_map.put("taskType", "notice");
            param_map.put("templateSn", newContent);
            param_map.put("name", name);
            param_map.put("contactsList", contactsList);
            param_map.put("caller", callInNumber);



        } catch (Exception e) {
            log.error("fail_" + e.getMessage(), e);
        }

        return param_map;
    }
    /**
     * Defaults to failure with "conn:fail", and a null reply keeps those values. Code "0" means
     * the task was accepted. The message id is callUUID, or task_sn when callUUID is absent or
     * empty. Otherwise the reply's msg becomes the description. Both the normal path and the
     * exception path call writerSubmit.
     */
    public String processResponse(SendRequest sendRequest,String resp) {
        String result = "1";
        String msgId = "0";
        String desc = "conn:fail";
        try {
            if(resp!=null ){
                JSONObject res = JSONObject.parseObject(resp);
                if("0".equals(res.getString("code"))){
                    JSONObject data = res.getJSONObject("data");
                    result = "0";
                    msgId = data.getString("callUUID");
                    if(msgId==null || "".equals(msgId)){
                        msgId = data.getString("task_sn");
                    }
                    //{"code":"0","data":{"task_sn":"u2up03hs757b94f7f13gz"}}
                }else{
                    desc = res.getString("msg");
                }
            }
            log.info("响应的信息为"+resp);
            writerSubmit(sendRequest,result,desc,msgId,false);
        } catch (Exception e) {
            writerSubmit(sendRequest,result,desc,msgId,false);
            e.printStackTrace();
            log.error(msgId + "_" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns the first template whose element 1 equals the content exactly. It returns null when
     * the list is empty, the content is null or nothing matches. A malformed entry is logged and
     * skipped.
     */
    public String[] containTemplate(String smsContent){
        List<String[]> list = t2.getTemplate();

        if(list == null || list.size() <= 0){
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            try {
                String[] templates = list.get(i);
                String template_str = templates[1];// 模板
                if(smsContent == null ||  ! smsContent.equals(template_str)){
                    continue;
                }
                return templates;
            } catch (Exception e) {
                e.printStackTrace();
                log.error("audit template:" + e);
            }
        }
        return null;
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        // This connection builds its body as JSON through createRequestJSON and returns null here.
        return null;
    }

    //提交请求并处理响应
    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        // Stays "1" when mdn is empty or null, or when response processing throws.
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        JSONObject param_map = createRequestJSON(sendRequest);
        if (!"".equals(mdn) && mdn != null) {
            if (param_map != null) {
                log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
                // Fallback body used when the post throws. It has no code field, so
                // processResponse records a failure.
                String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
                try {
                    resp = HttpClientUtil.post(send_url, param_map, charset);
                    log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
                } catch (Exception e) {
                    long duration = System.currentTimeMillis() - begin;
                    log.error(channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:" + param_map
                            + ",resp:" + e.getMessage() + " (" + (duration) + "ms)", e);
                }
                try {
                    result = processResponse(sendRequest,resp);
                } catch (Exception e) {
                    long duration = System.currentTimeMillis() - begin;
                    log.error(
                            channelId + "," + Thread.currentThread().getName() + ",sendurl:" + send_url + ":param_map:" + param_map
                                    + ",processResponse:" + e.getMessage() + " (" + (duration) + "ms)",
                            e);
                }
                long duration = System.currentTimeMillis() - begin;
                log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map + ",resp:" + resp + " (" + (duration) + "ms)");
            }
        }
        return result;
    }
}
