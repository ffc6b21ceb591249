/*
 * Sends MMS template messages to an HTTP gateway and records each outcome. sendSms(SendRequest)
 * picks the single or batch submit endpoint and applies rate control, then calls the
 * three-argument sendSms. That method builds the JSON body with createRequestParamJson, posts it,
 * and passes the reply to processResponse, which writes the submit record through writerSubmit.
 * Settings such as sendurl, speed, prefix, userid and pwd come from the inherited param object.
 * Batch sends also read frame labels for the template from JedisUtil under channelId_templateId.
 */
package cn.com.talrolor.sms.channel.http.template.lingduMMS;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection{

    private static Logger log = LoggerFactory.getLogger(SmsConnection.class);
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * One rate controller per connection instance, used before every post made through
     * sendSms(SendRequest).
     */
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    @Override
    public String sendSms(SendRequest sendRequest) {

        // The single-send endpoint is the default, and non-empty vars switch to the batch
        // endpoint. The URL choice and the body built in createRequestParamJson therefore both
        // hinge on the same vars field.
        String send_url = param.getString("sendurl");
        send_url += "/do_mms/mmsSubmit.do";

        if(!StringUtil.isNullOrEmpty(sendRequest.getVars())){
            //批量
            send_url = param.getString("sendurl");
            send_url += "/do_mms/mmsBatchSubmit.do";
        }

        // A positive speed goes to controlSpeed; a null, zero or negative value goes to getSpeed
        // instead.
        Integer speed = param.getInteger("speed");
        if(speed != null && speed > 0){
            speedUtil.controlSpeed(speed, param);
        }else{
            speedUtil.getSpeed(param);
        }
        log.info("send_url:"+send_url);

        return sendSms(send_url,sendRequest,"utf-8");
    }

    @Override
    public String sendSms(String send_url, SendRequest sendRequest,String charset) {
        // Starts as "1" (failure) and stays so when mdn is null or empty, so such requests are
        // neither posted nor recorded. createRequestParamJson never returns null.
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        JSONObject param_json = createRequestParamJson(sendRequest);
        if(!"".equals(mdn) && mdn != null && param_json != null){
            // copy for logging without the password
            JSONObject log_json = (JSONObject) param_json.clone();
            log_json.put("pwd", "***");
            // This is the reply used when the post throws. It parses but has no "status" or
            // "statusMsg", so processResponse records a failure with a null description.
            String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
            try {
                resp = HttpClientUtil.post(send_url, param_json, charset);
                long duration = System.currentTimeMillis()-begin;
                log.info("sendurl:" + send_url + ",channelId:"+ channelId+",param:"+log_json +",resp:"+ resp+" (" + duration +"ms)");
            } catch (Exception e) {
                long duration = System.currentTimeMillis()-begin;
                log.error("sendurl:" + send_url + ",channelId:"+ channelId+",param:"+log_json +",resp:"+ resp+" (" + duration +"ms)");
            }
            // Runs even after a failed post, so every attempted send gets a submit record.
            try {
                result = processResponse(sendRequest, resp);
            } catch (Exception e) {
                long duration = System.currentTimeMillis()-begin;
                log.error(channelId+":"+"param:"+log_json +",processResponse:"+e.getMessage()+" ("+duration+"ms)",e);
            }
        }
        return result;
    }

    public JSONObject createRequestParamJson(SendRequest sendRequest) {

        JSONObject param_json = new JSONObject();
        try {
            String srcId = "";
            String mdn = sendRequest.getMdn();
            String content = sendRequest.getContent();
            String callMdn = sendRequest.getCallMdn();
            String tid = sendRequest.getChannelTemplateId();
            // With prefix "106" and callMdn "10612345", srcId becomes "12345". A callMdn no longer
            // than the prefix leaves srcId empty.
            String prefix = param.getString("prefix");
            if(prefix != null && !"".equals(prefix)
                    && callMdn.length()>prefix.length()) {
                srcId = callMdn.substring(prefix.length());
            }
            // Only one trailing comma is dropped, so "a,b," becomes "a,b" before it is split or
            // sent.
            if(mdn.endsWith(",")) {
                mdn = mdn.substring(0, mdn.lastIndexOf(","));
            }

            String userid = param.getString("userid");
            String pwd = param.getString("pwd");
            // The gateway gets the uppercased MD5 digest of the configured password, not the plain
            // value.
            pwd = MD5Util.getMD5(pwd).toUpperCase();
            param_json.put("userid",userid);
            param_json.put("pwd", pwd);
            param_json.put("templateid", tid);

            if(sendRequest.getVars()!=null && !"".equals(sendRequest.getVars())) {
                //批量
                String [] mobiles = mdn.split(",");
                JSONArray batchContent = new JSONArray();
                // Batch items pair the i-th vars object with the i-th mobile, so both lists must
                // be in the same order and of matching length.
                String rk = channelId+"_"+tid;
                String frames = JedisUtil.get(rk);
                log.info("rk:"+rk+",frames:"+frames);
                JSONObject template_frame = null;
                // Without stored frame data, each param entry carries only a Param and no Frame.
                if(!StringUtil.isNullOrEmpty(frames)){
                    template_frame = JSONObject.parseObject(frames);
                }
                JSONArray vs = JSONArray.parseArray(sendRequest.getVars());
                for(int i= 0;i<vs.size();i++) {
                    JSONObject item = new JSONObject();
                    JSONObject var = vs.getJSONObject(i);
                    String mobile = mobiles[i];
                    item.put("mobile", mobile);
                    //param
                    JSONArray item_params = new JSONArray();
                    item.put("param", item_params);
                    // Each variable becomes its own param entry. For example, var {"name":"Li"}
                    // with stored frames {"name":"1-1"} yields
                    // {"Frame":"1-1","Param":{"name":"Li"}}.
                    for (String key : var.keySet()) {
                        JSONObject item_param = new JSONObject();
                        if(template_frame!=null){
                            String frame = template_frame.getString(key);
                            item_param.put("Frame", frame);
                        }
                        JSONObject temp = new JSONObject();
                        temp.put(key, var.getString(key));
                        item_param.put("Param", temp);
                        item_params.add(item_param);
                    }
                    batchContent.add(item);
                }
                param_json.put("batchContent", batchContent);
            }else{
                //单发
                param_json.put("mobile", mdn);
            }
        } catch (Exception e) {
            log.error(" fail_" + e.getMessage(), e);
        }
        return param_json;
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {

        // This connection posts a JSON body rather than a form map, so no map is built.
        return null;
    }

    @Override
    public String processResponse(SendRequest sendRequest,String resp) {

        // The defaults mean failure: a null or empty resp is recorded with result "1", smsId "0"
        // and desc "connection:fail".
        String result = "1";
        String smsId = "0";
        String desc = "connection:fail";
        try{
            if(resp!=null && !"".equals(resp) && resp != null){

                JSONObject respJson = null;
                try {
                    respJson = JSONObject.parseObject(resp);
                } catch (Exception e) {
                    log.error(resp + "_" + e.getMessage(), e);
                }
                String status = respJson == null ? null : respJson.getString("status");
                // Only status "0" counts as success. Its msgid becomes the smsId in the submit
                // record, and desc stays "connection:fail" in that case.
                if("0".equals(status)) {
                    smsId = respJson.getString("msgid");
                    result = "0";
                }else if(respJson != null){
                    desc = respJson.getString("statusMsg");
                }
            }
            // Written for success and failure alike. A resp that fails to parse is recorded as a
            // failure.
            writerSubmit(sendRequest, result, desc, smsId, false);
        }catch(Exception e){
            log.error(resp + "_" + e.getMessage(), e);
        }
        return result;
    }
}
