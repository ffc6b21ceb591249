/*
 * Connection for this channel whose three overrides of AbstractBaseConnection each return null, so
 * sending, request-map building and response processing all yield null here.
 */
package cn.com.talrolor.sms.channel.http.template.chuanglanAim;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;

import java.util.Map;

public class SmsConnection extends AbstractBaseConnection {
    @Override
    public String sendSms(SendRequest req) {
        return null;
    }

    @Override
    public Map<String, String> createRequestmap(SendRequest req) {
        return null;
    }

    @Override
    public String processResponse(SendRequest req, String respData) {
        return null;
    }

}
