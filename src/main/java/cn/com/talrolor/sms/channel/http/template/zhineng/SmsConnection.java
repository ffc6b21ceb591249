/*
 * Sends voice notification tasks over an HTTP API. sendSms applies the speed setting and builds
 * the template helpers on first use. It then makes sure the channel has a token, logging in and
 * starting one GetToken refresh thread per channel. Next it picks the single or batch endpoint and
 * hands off to the base class's sendSms, which uses createRequestmap for the form fields and
 * processResponse for the reply. createRequestmap resolves the template id and packs variable
 * values into the contacts string, and processResponse records the submit result.
 */
package cn.com.talrolor.sms.channel.http.template.zhineng;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    // Channels whose token refresh thread has been started.
    private static final Set<String> tokenThreads = ConcurrentHashMap.newKeySet();
    public static FastDateFormat fast=FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd=FastDateFormat.getInstance("yyyy-MM-dd");
    private TemplateReadThread templateReadThread=null;
    private TemplateStringUtilV2 templateStringUtilV2=null;
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    @Override
    public String sendSms(SendRequest sendRequest) {
        Integer speed = param.getInteger("speed");
        //控制短信发送速度
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        }else {
        	speedUtil.getSpeed(param);
        }
        // Both template helpers are built once per connection, from the channel id of the first
        // request sent, and are reused for every later request.
        if(templateReadThread==null){
            templateReadThread=new TemplateReadThread(sendRequest.getChannelId());
        }
        if(templateStringUtilV2==null){
            templateStringUtilV2=new TemplateStringUtilV2(templateReadThread);
        }
        // A missing or empty token triggers a login before sending, in the calling thread, so the
        // first request already carries a token. If the login fails, the stack trace is printed
        // and the send still goes ahead with whatever the map holds for the channel.
        if(null==GetToken.tokens.get(channelId)||"".equals(GetToken.tokens.get(channelId))) {
        	try {
        		String accessKeyId=param.getString("accessKeyId");
        		String accessKeySecret=param.getString("accessKeySecret");
        		String  send_url = param.getString("sendurl") + "/api/token";//发送web地址
        		GetToken getToken = new GetToken(accessKeyId, accessKeySecret, send_url, channelId);
        		getToken.login();
        		// A second connection for the same channel still logs in here, but add returns
        		// false for it, so it does not start another thread.
        		if (tokenThreads.add(channelId)) getToken.start();
        	}catch (Exception e) {
				e.printStackTrace();
			}
        }
        String send_url = param.getString("sendurl") + "/api/task_one/";//发送web地址
        // A comma means several numbers: "a,b" splits into 2 parts and goes to /api/task_batch/. A
        // single number uses /api/task_one/. A lone trailing comma does not count, because split
        // drops trailing empty strings.
        if (sendRequest.getMdn().split(",").length > 1) 
        	send_url= param.getString("sendurl") + "/api/task_batch/";
        return sendSms(send_url, sendRequest, "UTF-8");

    }

    
    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<>();
        try {
            String channelId = sendRequest.getChannelId();
            String token = GetToken.tokens.get(channelId);
            String content = sendRequest.getContent();
            //把换行符替换为\f
            content=content.replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
            String srcId = "";
            String contacts = sendRequest.getMdn();
            String callInNumber = sendRequest.getCallMdn();
            String prefix = param.getString("prefix");
            // An exact text match against the local templates wins first. Pattern matching comes
            // next, and the request's channel template id is the last resort.
            String[] templates = containTemplate(content);
            String newContent=content;
            //参数化
            if(templates!=null){
                newContent=templates[0];
            }else{
                templates = templateStringUtilV2.matcheTemplate(content);
                if(templates!=null){
                    String template_str=templates[2];
                    Map<String,String> su= templateStringUtilV2.getVarAndValMap(content,template_str);
                    newContent = templates[0];//模板
                    if(su!=null&&su.size()>0){
                        // Values are appended after the whole contacts string in the map's
                        // iteration order. For example, contacts "m" with values x and y gives
                        // "m|x|y".
                        Iterator<String> it = su.keySet().iterator();
                        while(it.hasNext()) {
                            String key = it.next(); 
                            String value=su.get(key);
                            contacts +="|"+value;
                        }                     
                     }
                }else{
                    /****新变量参数方式结构****
                     [{"v1":"12345","v2":"wwwww"},{"v1":"aaa","v2":"bbb"}]
                     *******************/
                    newContent = sendRequest.getChannelTemplateId();
                    // vars holds one object per number, in the same order as the numbers. For
                    // example, "m1,m2" with [{"v1":"a"},{"v1":"b"}] gives "m1|a,m2|b". More
                    // objects than numbers throws an index exception, and the catch logs it. The
                    // returned map is then empty, because the puts come after this point.
                    String mobiles[]=contacts.split(",");
                    if(sendRequest.getVars() != null && !"".equals(sendRequest.getVars())){
                        JSONArray vars=JSONArray.parseArray(sendRequest.getVars());
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < vars.size(); i++) {
                            JSONObject var = vars.getJSONObject(i);
                            String phone=mobiles[i];
                            if(i==0){
                                sb.append(phone);
                            }else{
                                sb.append(",");
                                sb.append(phone);
                            }
                            // Keys v1 to vN are read, where N is the object's key count. Values
                            // therefore go out in numbered order whatever the JSON key order, and
                            // a missing vK appends "null".
                            for (int j = 0; j < var.size(); j++) {
                                int varNum = j + 1;
                                sb.append("|");
                                sb.append(var.get("v"+varNum));
                            }
                        }
                        contacts = sb.toString();
                    }

                }
            }

            log.info("mdn:"+contacts+",template_sn:"+newContent);

            /**********去掉前缀后的号码********/
            if(prefix != null && !"".equals(prefix) && callInNumber.length() > prefix.length()){
                srcId = callInNumber.substring(prefix.length());
            }
            // One trailing comma is removed, so "m1,m2," becomes "m1,m2".
            if(contacts.endsWith(","))
                contacts=contacts.substring(0,contacts.lastIndexOf(","));
            
            param_map.put("token",token);
            param_map.put("template_sn",newContent);
            param_map.put("contacts",contacts);
        }
        catch (Exception e) {
            log.error("fail_"+e.getMessage(),e);
        }
        return param_map;
    }


    /**
     * The defaults "1", "0" and "conn:fail" are what gets recorded for a null response. On code
     * "0" the result is "0", and the id is callUUID, or task_sn when callUUID is empty. Any other
     * code keeps result "1" and takes desc from msg. A parse error still reaches writerSubmit from
     * the catch, with the values set up to that point.
     */
    public String processResponse(SendRequest sendRequest, String resp){
        String result="1";
        String msgId="0";
        String desc="conn:fail";
        try {
            if (resp != null) {
                JSONObject res = JSONObject.parseObject(resp);
                if("0".equals(res.getString("code"))){
                    JSONObject data = res.getJSONObject("data");
                    result = "0";
                    msgId =data.getString("callUUID");
                    if(msgId == null || "".equals(msgId)){
                    	msgId = data.getString("task_sn");
                    }
                }else{
                    desc=res.getString("msg");
                }
            }
            log.info("响应的信息为"+resp);
            writerSubmit(sendRequest,result,desc,msgId,false);
        } catch (Exception e) {
            writerSubmit(sendRequest,result,desc,msgId,false);
            e.printStackTrace();
            log.error(msgId+"_"+e.getMessage(),e);
        }
        return result;
    }


    /****模板匹配******/
    public String[] containTemplate(String smsContent){
        // Each entry's element 1 is compared with the content for exact equality, and the first
        // equal entry is returned. An entry that throws is logged and skipped. The method returns
        // null for an empty list or when nothing matches.
        List<String[]> list = templateReadThread.getTemplate();
        if(list != null && list.size() > 0){
            for(int i =0;i <list.size() ; i++){
                try {
                    String[] templates = list.get(i);
                    String template_str= templates[1];
                    if (smsContent != null && smsContent.equals(template_str)) {
                        return templates;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    log.error("audit template:"+e);
                }
            }
        }
        return null;
    }
    
    /**
     * Shows replace against replaceFirst on a text with two bracketed parts. The first line turns
     * every 】 into | and drops every 【; the second changes only the first of each.
     */
    public static void main(String[] args) {
    	String content="【示例金融】尊敬的联通客户，您领取的专属权益【示例金融30天免息券】已到账，请前往联通手机营业厅APP-沃信用分-借现金查看使用。回TD退订 ";
    	System.out.println(content.replace("】", "|").replace("【", ""));
    	System.out.println(content.replaceFirst("】", "|").replaceFirst("【", ""));
        
    }
}
