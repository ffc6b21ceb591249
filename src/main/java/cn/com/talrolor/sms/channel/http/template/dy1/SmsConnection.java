/*
 * Sends an SMS over HTTP for one channel configuration. sendSms applies a rate limit from the
 * "speed" setting, then passes the configured "sendurl" to the inherited two-argument send path.
 * The overridden createRequestmap builds the form fields, and the overridden processResponse turns
 * the JSON reply into a submit record through writerSubmit. Both read settings from the inherited
 * param object.
 */
package cn.com.talrolor.sms.channel.http.template.dy1;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.util.ReplaceSignUtil;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SmsConnection extends AbstractBaseConnection {
    private SpeedControlUtil speedUtil = new SpeedControlUtil();

    public String sendSms(SendRequest sendRequest) {

        String send_url = param.getString("sendurl");
        Integer speed=param.getInteger("speed");
        // A positive speed goes to controlSpeed; a missing, zero or negative value falls back to
        // getSpeed.
        if (speed != null && speed>0 ) {
            //控制速度
            speedUtil.controlSpeed(speed, param);
        }else{
            speedUtil.getSpeed(param);
        }
        return super.sendSms(send_url, sendRequest);
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest sendRequest) {
        Map<String, String> param_map = new HashMap<String, String>();
        String mdn = sendRequest.getMdn();
        String content = sendRequest.getContent();
        // Drops one trailing comma from the number list, e.g. "a,b," becomes "a,b".
        if(mdn.endsWith(",")){
            mdn = mdn.substring(0, mdn.lastIndexOf(","));
        }

        String username=param.getString("username");
        String password=param.getString("password");
        param_map.put("accesskey",username);
        param_map.put("secret",password);

        String sign= ReplaceSignUtil.getContainsSign(content);
        param_map.put("sign", sign);
        param_map.put("mobile", mdn);
        param_map.put("templateId","");//模板id
        // The sign found by ReplaceSignUtil is removed from the content, so it travels only in the
        // "sign" field.
        param_map.put("content",content.replace(sign,""));
        return param_map;
    }

    @Override
    public String processResponse(SendRequest sendRequest, String resp) {
        // A null reply is recorded as result "1", msgId "0" and desc "connection:fail". Code "0"
        // gives "0" with batchId as msgId; any other code becomes the desc.
        String result = "1";
        String msgId = "0";
        String desc = "connection:fail";
        if (resp != null) {
            JSONObject json = JSONObject.parseObject(resp);
            if (json.getString("code").equals("0")) {
                result = "0";
                msgId = json.getString("batchId");
                desc = "success";
            }else{
               desc = json.getString("code");
            }
        }
        writerSubmit(sendRequest, result, desc, msgId,false);
        return result;

    }
}
