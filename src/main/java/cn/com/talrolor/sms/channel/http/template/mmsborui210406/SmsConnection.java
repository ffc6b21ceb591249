/*
 * Sends template messages for one channel over HTTP. The one-argument sendSms makes sure a token
 * exists, applies speed control and builds the send URL. The three-argument overload builds a
 * signed JSON body and posts it with the channel's token as the Authorization header. It then
 * hands the reply to processResponse, which records the outcome through writerSubmit; "0" means
 * accepted and "1" means failure.
 */
package cn.com.talrolor.sms.channel.http.template.mmsborui210406;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {

    private final Logger logger = LoggerFactory.getLogger(SmsConnection.class);
    private final SpeedControlUtil speedUtil = new SpeedControlUtil();

    private static final String SEND_API_PATH = "/api/sdk/v1/sendVsms";


    @Override
    public String sendSms(SendRequest sendRequest) {

        // A positive speed goes to controlSpeed, while null, zero or negative values take the
        // getSpeed branch.
        Integer speed = param.getInteger("speed");
        //初始化token容器
        MySignUtil.Instance.initTokenContainer(channelId,param);
        //用于限流控制
        if (speed != null && speed > 0) {
            speedUtil.controlSpeed(speed, param);
        } else {
            speedUtil.getSpeed(param);
        }

        // sendurl is the base address shared with the auth and add-template endpoints; only the
        // path differs.
        String sendFUllUrl = param.getString("sendurl") + SEND_API_PATH;

        return sendSms(sendFUllUrl, sendRequest, "UTF-8");

    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        // Returns null; this connection builds its body in createRequestByEntity instead.
        return null;
    }

    private JSONObject createRequestByEntity(SendRequest sendRequest){
        ConnectionParams connectionParams = new ConnectionParams();
        try {
            connectionParams.setVsmsId(sendRequest.getChannelTemplateId());
            connectionParams.setNotifyUrl(param.getString("sendNotifyUrl"));
            String mdn = sendRequest.getMdn();
            JSONArray phoneArray = new JSONArray();
            // A comma-separated mdn becomes one array entry per number, so "138,139" gives
            // ["138","139"]; a single number gives a one-element array.
            if (mdn.contains(",")){
                List<String> stringList = Arrays.asList(mdn.split(","));
                phoneArray.addAll(stringList);
            }else {
                phoneArray.add(mdn);
            }
            connectionParams.setPhones(phoneArray);
            connectionParams.setTaskType(1);
            connectionParams.setTs(System.currentTimeMillis() / 1000);
            // Signing comes last because it hashes the values present at that moment; a field set
            // afterwards would not be covered.
            MySignUtil.sign(connectionParams);
        } catch (Exception e) {
            logger.error("SmsConnection:: CreateRequestMap => 获取参数签名异常:{}",e.getMessage(),e);
        }
        // Even when filling or signing threw, the partly filled object is still serialized and
        // returned.
        return  JSONObject.parseObject(JSONObject.toJSONString(connectionParams));
    }

    @Override
    public String sendSms(String send_url, SendRequest sendRequest, String charset) {
        // The default "1" is what the caller gets when the body is missing or the number is empty.
        String result = "1";
        String mdn = sendRequest.getMdn();
        long begin = System.currentTimeMillis();
        sendRequest.getSize();
        String channelId = sendRequest.getChannelId();

        JSONObject json = createRequestByEntity(sendRequest);

        if ("".equals(mdn) || mdn == null || json == null) {
            return result;
        }

        logger.info(channelId + "," + Thread.currentThread().getName() + ":param:" + json);

        // If the post throws, resp stays "{}". processResponse reads that as a reply without ret
        // and records a failure.
        String resp = "{}";
        try {
            Map<String,String> headerMap = new HashMap<>();
            String token = GetToken.tokens.get(channelId);
            headerMap.put( "Authorization",token);
            resp = HttpClientUtil.post(send_url,json,"utf-8",false,headerMap);
            logger.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
        } catch (Exception e) {
            long end = System.currentTimeMillis();
            logger.error(channelId + "," + Thread.currentThread().getName() + ":param:" + json + ",resp:" + e.getMessage() + " (" + (end-begin) + "ms)", e);
        }
        try {
            result = processResponse(sendRequest, resp);
        } catch (Exception e1) {
            long end = System.currentTimeMillis();
            logger.error(channelId + "," + Thread.currentThread().getName() + ":param_map:" + json + ",processResponse:" + e1.getMessage() + " (" + (end-begin) + "ms)", e1);
        }
        long end = System.currentTimeMillis();
        logger.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + json + ",resp:" + resp + " (" + (end-begin) + "ms)");
        return result;
    }


    @Override
    public String processResponse(SendRequest sendRequest, String s) {
        logger.info("接收到的响应参数为:{}",s);
        String result = "1";

        String smsId = "0";
        String msg = "send error";

        if(MySignUtil.Instance.isNotNull(s)){
            JSONObject responseMsg = JSONObject.parseObject(s);
            String retCode = responseMsg.getString("ret");
            if("0".equals(retCode)){
                String taskId = responseMsg.getString("taskId");
                result = "0";
                msg = responseMsg.getString("msg");
                smsId = taskId;
            }
        }

        writerSubmit(sendRequest,result, msg, smsId,false);
        return result;
    }
}
