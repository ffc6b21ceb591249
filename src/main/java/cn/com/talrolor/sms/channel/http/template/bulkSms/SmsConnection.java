/*
 * Sends one SMS through an HTTP template endpoint and records the result. sendSms reads the
 * connection settings from param, starts the template reader on first use and applies the speed
 * setting. It then hands off to sendSmsJson, which builds the body with createRequestmap, adds
 * auth headers from getToken and posts. processResponse turns the reply into a result code,
 * records it with writerSubmit and, on success, pushes "msgId&&mdn&&time" onto the Redis list
 * bulk_sms for SmsRPTService to poll. Auth headers are cached in Redis for one day under
 * "bulkSms_" + username, the same key the other two classes build.
 */
package cn.com.talrolor.sms.channel.http.template.bulkSms;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat fast2 = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static FastDateFormat fastd = FastDateFormat.getInstance("yyyyMMdd");

    private SpeedControlUtil  speedUtil = new SpeedControlUtil();
    /**
     * Created on the first sendSms call with that request's channel id, and reused for every later
     * request whatever its channel id; containTemplate reads templates from it.
     */
    private TemplateReadThread templateReadThread=null;
    private Long timestamp;
    /**
     * Filled once on the first sendSms call and never recomputed, so a later change of the
     * username setting does not change which Redis entry getToken reads.
     */
    private String token_key = "";
    
    public String sendSms(SendRequest sendRequest) {
        String  send_url =param.getString("sendurl");
        String username = param.getString("username");
        String password = param.getString("password");
        
    	if(StringUtil.isNullOrEmpty(token_key)) {
    		token_key = "bulkSms_" + username;
    	}
        
        if(templateReadThread==null){
            log.info("templateReadThreadStart");
            templateReadThread=new TemplateReadThread(sendRequest.getChannelId());
        }
        // A positive speed goes to controlSpeed; a missing, zero or negative value takes the
        // getSpeed path instead.
        Integer speed=param.getInteger("speed");
        if(speed!=null&&speed>0){
            speedUtil.controlSpeed(speed, param);
        }else{
            speedUtil.getSpeed(param);
        }

        // The endpoint path is appended to the configured base sendurl on every call, so sendurl
        // must not already contain it.
        send_url = send_url+"/api/transactions/sms-request-create";//请求地址，带模版
        return sendSmsJson(send_url, sendRequest, "UTF-8");
    }

    /**
     * Returns a map with templateId and paramvalue, both put only at the end. Any exception
     * earlier leaves the map empty, and sendSmsJson then treats the request as having no template.
     * A null templateId is also stored when nothing matched, with the same effect.
     */
    public Map<String,String> createRequestmap(SendRequest sendRequest){
        log.info("sendRequest:" + JSONObject.toJSONString(sendRequest));
        Map<String,String> param_map = new HashMap<String,String>();
        try{
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            // Drops one trailing comma, e.g. "111,222," becomes "111,222"; commas inside the list
            // stay.
            if(mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String prefix = param.getString("prefix");
            // srcId is the caller number minus the prefix's length, e.g. prefix "10" and callMdn
            // "10888" give "888". With a prefix set, a null callMdn throws here and the catch
            // leaves the map empty.
            if (prefix != null && !"".equals(prefix) && callMdn.length() > prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }

            JSONObject templateParam = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            String templateId = null;
            // An exact text match gives the template id at index 0 and no variables, so the body
            // then carries only msisdn.
            String[] templates = containTemplate(content);
            if(templates != null){
                templateId = templates[0];
                log.info("第一个if中的templateId为："+templateId);
            }else{
                TemplateStringUtilV2 templateStringUtilV2 = new TemplateStringUtilV2(templateReadThread);
                // Fallback match: index 2 of the matched array is the template text used to pull
                // out variables, and index 0 is the id.
                templates = templateStringUtilV2.matcheTemplate(content);
                log.info("templates:"+JSONArray.toJSONString(templates));

                if(templates!=null){
                    String template_str = templates[2];
                    Map<String,String> su = templateStringUtilV2.getVarAndKey(content,template_str);
                    log.info("su:"+su);
                    templateId = templates[0];
                    if(su!=null&&su.size()>0){
                        Iterator<String> it = su.keySet().iterator();
                        while(it.hasNext()){
                            String key = it.next();
                            String value = su.get(key);
                            // Each variable name becomes a key of the single parameter object next
                            // to msisdn.
                            templateParam.put(key,value);
                        }
                    }
                }
            }

            // A leading "00" is removed, e.g. "0062812" becomes "62812".
            if(mdn.startsWith("00")){
                mdn = mdn.substring(2);
            }
            // Added after the template variables, so a variable named msisdn would be replaced by
            // the number.
            templateParam.put("msisdn", mdn);
            jsonArray.add(templateParam);
            param_map.put("templateId", templateId);//模版id
            // paramvalue is a one-element JSON array, e.g. [{"code":"1234","msisdn":"62812"}].
            param_map.put("paramvalue", jsonArray.toJSONString());//参数

        } catch (Exception e) {
            log.error("md5 password fail_"+e.getMessage(),e);
        }

        return param_map;
    }

    public String processResponse(SendRequest sendRequest, String resp) {
        return null;
    }

    @Override
    public  String sendSmsJson(String send_url,SendRequest sendRequest,String charset){
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        Map<String, String> param_map = createRequestmap(sendRequest);
        String templateId = param_map.get("templateId");
        if(StringUtil.isNullOrEmpty(templateId)) {
        	writerSubmit(sendRequest, "5", "no template", "0", true);
        	return result;
        }
        // An empty or null mdn skips both the post and writerSubmit.
        if(!("".equals(mdn)) && mdn!=null && param_map!=null) {
            // If the post or getToken throws, resp stays "1". processResponse then sees a non-JSON
            // reply and records the failure with desc "conn:fail".
            String resp = "1";
            try {
            	Map<String, String> headerMap = getToken();
                resp = HttpClientUtil.post(send_url,param_map,charset,headerMap);
                long duration = (System.currentTimeMillis() - begin);
                log.info(channelId+","+Thread.currentThread().getName()+",sendUrl:"+send_url+",param:"+param_map+",resp:"+resp+" ("+duration+"ms)");
            }catch(Exception e){
                long  duration = (System.currentTimeMillis() - begin);
                log.error(channelId+","+Thread.currentThread().getName()+",sendUrl:"+  send_url+",param:"+param_map+",resp:"+e.getMessage()+" ("+duration+"ms)",e);
            }
            try{
                result = processResponse(sendRequest, resp,mdn);
            }catch(Exception e){
                long  duration = (System.currentTimeMillis() - begin);
                log.error(channelId+","+Thread.currentThread().getName()+":param:"+param_map+",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
            }
        }
        return result;
    }

    /**
     * Result codes: "0" for code 200, "3" for the restricted-number 400 reply, "4" for any other
     * JSON reply, and "1" for a null or non-JSON reply. writerSubmit runs with whatever result,
     * desc and msgId have been set so far, and runs again from the catch if anything throws.
     */
    public  String processResponse(SendRequest sendRequest,String resp,String mdn) {
        String result = "1";
        String msgId = "0";
        String desc = "conn:fail";
        try {
        	if(resp!=null) {
        		if(resp.startsWith("{")||resp.startsWith("[")) {
        			//{"code":"200","message":"OK","requestId":1664448563099,"data":{"MessageId":1664448563099,"status":"Sending"}}
        			JSONObject res = JSONObject.parseObject(resp);
            		// requestId becomes msgId, which SmsRPTService later uses to look up the
            		// receipt.
            		msgId = res.getString("requestId");
        			desc = res.getString("message");
            		if("200".equals(res.getString("code"))) {
            			// t has the 14-digit yyyyMMddHHmmss form and becomes the third field of
            			// the queue entry; SmsRPTService parses it with the same pattern to apply
            			// its age limit.
            			String t = fast.format(new Date());
            			result ="0";
            			//msgId，mdn，ST
            			JedisUtil.lpush("bulk_sms", new String[]{msgId+ "&&" +mdn+ "&&" +t});
            			log.info("topic:bulk_sms,value:"+ msgId+ "&&" +mdn+ "&&" +t);
            		//fail：{"code":"400","errors":[{"request":"only telkomsel number is allowed to this endpoint."}],"message":"error","requestId":1664439451370}
            		}else if("400".equals(res.getString("code"))&&String.valueOf(res.get("errors")).contains("only telkomsel")){
            			result="3";
            			desc=  "only telkomsel";
            		}else{
            			result="4";
            			desc= res.getString("message");
            		}
        		}else {
        			// A non-JSON reply is only logged; result stays "1" and desc stays
        			// "conn:fail".
        			log.error(msgId+"_"+resp+",mdn:"+mdn);
        		}
        	}
        	writerSubmit(sendRequest, result, desc, msgId, true);
        } catch (Exception e) {
        	writerSubmit(sendRequest, result, desc, msgId, true);
        	e.printStackTrace();
            log.error(msgId+"_"+e.getMessage(),e);
        }
        return result;
    }
    
    /**
     * Encodes the UTF-8 bytes of st as standard Base64 and returns "" if the encoding is
     * unsupported; a null st throws.
     */
    public String Base64(String st) {
    	String base = "";
    	try {
			base = Base64.getEncoder().encodeToString(st.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base;
	}
    
	/**
	 * Returns the cached header map if the Redis key exists. Otherwise it authenticates and builds
	 * UID plus "Authorization: Bearer <token>". The map is stored for one day only when the reply
	 * code is "200"; on any other code an empty map is returned and the next call authenticates
	 * again.
	 */
	private Map<String,String> getToken() throws Exception {
		Map<String,String> result = new HashMap<String,String>();
		if(JedisUtil.exists(token_key)) {
			String token = JedisUtil.get(token_key);
			result = JSON.parseObject(token, new TypeReference<Map<String,String>>() {});
			log.info("get redis key:"+token_key);
			return result;
		}else {
			String username = param.getString("username");
	        String password = param.getString("password");
	        String sendUrl =param.getString("sendurl");
	        sendUrl = sendUrl+"/api/v1/authenticate";
	        Map<String,String> param = new HashMap<String,String>();
	        param.put("username", username);
	        param.put("password", password);
	        String resp = HttpClientUtil.post(sendUrl, param);
	        log.info("get token ,sendurl:"+sendUrl+",username:"+username);
	        JSONObject jsonObject = JSONObject.parseObject(resp);
	        String code = jsonObject.getString("code");
	        if("200".equals(code)) {
	        	result.put("UID", jsonObject.getString("uid"));
	        	result.put("Authorization", "Bearer " + jsonObject.getString("token"));
	        }
	        if(result.size()>0) {
	        	JedisUtil.set(token_key, JSONObject.toJSONString(result), 1L, TimeUnit.DAYS);
	        }
		}
        return result;
	}
	
    /**
     * Linear scan that returns the first loaded template whose text at index 1 equals the content
     * exactly. It returns null for an empty list, a null content or no match, and skips any entry
     * that throws.
     */
    public String[] containTemplate(String smsContent){
        List<String[]> list = templateReadThread.getTemplate();
        if(list!=null &&list.size()>0){
            for(int i =0;i<list.size();i++){
                try{
                    String[] templates = list.get(i);
                    String template_str = templates[1];
                    if(smsContent!=null && smsContent.equals(template_str)){
                        return templates;
                    }
                }catch (Exception e){e.printStackTrace();log.error("audit template:"+e);}
            }
        }else {
            return null;
        }
        return null;
    }

    /**
     * Counts message parts by UTF-8 bytes: up to 160 is one part, beyond that 154 bytes per part.
     * For example, 161 bytes gives 160/154+1 = 2, 308 gives 2 and 309 gives 3. On error it returns
     * 1.
     */
    public int get160byteLen(String smsContent){
        int length = 1;
        try{
            int byte_len = smsContent.getBytes("utf-8").length;
            if(byte_len<=160){
                length = 1;
            }else{
                length =(byte_len-1)/154+1;
            }
        }catch(Exception e){
            log.error("get160byteLen error:"+e.getMessage(),e);
        }
        return length ;

    }
}
