/*
 * Sends template text messages over HTTP and records each submit result. sendSms throttles by the
 * configured speed, creates a TemplateReadThread for the request's channel on first use, and
 * passes the configured send URL to the base class's three-argument sendSms. createRequestmap and
 * containTemplate read that TemplateReadThread, so sendSms must have run once on this instance
 * before either is called. createRequestmap turns the message into a template id: first by an
 * exact match against the cached template list, then by pattern matching with
 * TemplateStringUtilV2, which also yields the variable values. processResponse reads the JSON
 * reply and records the outcome through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglan253;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyy-MM-dd");
    private TemplateReadThread templateReadThread = null;
      /**
       * Static, so one throttling helper is shared by every instance of this connection class.
       */
      private static SpeedControlUtil speedUtil = new SpeedControlUtil();
    public SmsConnection() {
    	
    }
    
    
    @Override
    public String sendSms(SendRequest sendRequest) {
    	
    	// Built from the first request's channel id and kept for the life of this instance; later
    	// requests reuse it whatever their channel id.
    	if(templateReadThread == null)templateReadThread = new TemplateReadThread(sendRequest.getChannelId());
    	
        // A positive speed goes to controlSpeed; a missing, zero or negative speed goes to
        // getSpeed instead.
        Integer speed = param.getInteger("speed");
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }
        String send_url = param.getString("sendurl");
        return sendSms(send_url, sendRequest, "UTF-8");
    }

    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<String, String>();
        try {
            String content = sendRequest.getContent();
            String time = fastd.format(new Date());
            String srcId = "";
            String appId = param.getString("appId");
            String appKey = param.getString("appKey");
            String billUrl =  param.getString("billUrl");
            String mobile = sendRequest.getMdn();
            String callInNumber = sendRequest.getCallMdn();
            long timestamp = System.currentTimeMillis()/1000;
            String prefix = param.getString("prefix");
            String vars = "";
            // CRLF is replaced first so it becomes one form feed rather than two; for example
            // "a\r\nb" becomes "a\fb". Content then compares against stored template text whatever
            // line breaks it used.
            content = content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
            // In each template array, element 0 is sent as the template id, element 1 is compared
            // for an exact match, and element 2 is the pattern given to the matcher.
            String[] templates = containTemplate(content);
            String newContent = content;
            if(templates!=null){
                newContent = templates[0];
                log.info("第一个if中的newContent为："+newContent);
            }else{
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
                // Reached only when no template text equals the content exactly; an exact hit
                // sends no "param" entry.
                templates = templateStringUtilV2.matcheTemplate(content);
                log.info("template为空"+templates);
                if(templates!=null){
                    log.info("进入第二个if");
                    String template_str = templates[2];
                    Map<String, String> su = templateStringUtilV2.getVarAndValMap(content, template_str);
                    newContent = templates[0];
                    String varParm = "";
                    if(su != null && su.size() >0){
                        Iterator<String> it = su.keySet().iterator();
                        while(it.hasNext()){
                            String key = it.next();
                            // Commas inside a value become full-width commas so they cannot split
                            // the comma-joined list; values "1,2" and "x" give "1，2,x", in the
                            // order the returned map iterates.
                            String value = su.get(key).replaceAll(",", "，")+",";
                            vars = vars + value;
                        }
                        // The map has at least one entry here, so vars ends with a comma and this
                        // drops only that last one.
                        vars = vars.substring(0, vars.length() -1);
                        log.info("获取到的vars为"+vars);
                        param_map.put("param",vars.toString());
                    }
                }
            }
            // Strips the configured prefix from the calling number, so prefix "1000" and number
            // "100088" give "88"; a null calling number with a non-empty prefix throws and ends
            // the build early.
            if ((prefix != null)&&(!"".equals(prefix))&&(callInNumber.length() > prefix.length())) {
                srcId = callInNumber.substring(prefix.length());
            }
            // Without any template match, the raw normalised content itself is sent as the
            // template id.
            param_map.put("templateId",newContent);
            param_map.put("appId", appId);
            param_map.put("appKey",appKey);
            param_map.put("billUrl",billUrl);
            param_map.put("mobile",mobile);
        } catch (Exception e) {
            log.error("fail_" + e.getMessage(), e);
        }
        return param_map;
    }

    /**
     * Scans the cached list in order and returns the first array whose element 1 equals the
     * content exactly. An entry that throws is logged and skipped. Null content, an empty list or
     * a null list gives null.
     */
    public  String[] containTemplate(String smsContent){
    	List<String[]> list = templateReadThread.getTemplate();
        if(list != null && list.size()> 0){
            for(int i=0;i<list.size();i++){
                try{
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    log.info("<"+template_str+"><"+smsContent+">");
                    if(smsContent!=null && smsContent.equals(template_str))
                        return templates;
                }catch (Exception e) {
                    e.printStackTrace();
                    log.error("audit template:"+e);
                }
            }
            return null;
        }else{
            return null;
        }

    }

    /**
     * Starts from result "1", id "0" and desc "conn:fail", which a null reply records unchanged.
     * Code "200000" gives result "0" and takes the id from data.callId. Any other code becomes the
     * result, with the message cut to 10 characters as desc. If parsing fails partway, the catch
     * records whatever values were already set.
     */
    public String processResponse(SendRequest sendRequest, String resp) {
        String result = "1";
        String msgId = "0";
        String desc = "conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                if ("200000".equals(res.getString("code"))) {
                    result = "0";
                    String data = res.getString("data");
                    // The data field is read as a string and parsed a second time to reach callId.
                    JSONObject dataJson = JSONObject.parseObject(data);
                    msgId = dataJson.getString("callId");
                }else {
                    String errorMsg = res.getString("message");
                    result = res.getString("code");
                    // A null message throws here, so the catch records the error code with desc
                    // still "conn:fail".
                    if(errorMsg.length()>10){
                        desc = errorMsg.substring(0,10);
                    }else{
                        desc = errorMsg;
                    }

                }
            }
            writerSubmit(sendRequest, result, desc, msgId, false);
        } catch (Exception e) {
            writerSubmit(sendRequest, result, desc, msgId, false);
            e.printStackTrace();
            log.error(msgId + "_" + e.getMessage(), e);
        }
        return result;
    }
}
